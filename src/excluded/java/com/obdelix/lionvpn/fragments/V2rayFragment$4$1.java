/*
 * Keeps the V2rayFragment$4 it is built with; both full-screen callbacks taken from j_2 have empty
 * bodies, so neither a dismissal nor a show failure changes state.
 */
package com.obdelix.lionvpn.fragments;

import androidx.annotation.NonNull;

import m0.a_2;
import m0.j_2;

class V2rayFragment$4$1 extends j_2 {
    final V2rayFragment$4 this$0;

    public V2rayFragment$4$1(V2rayFragment$4 v2rayFragment$4) {
        this.this$0 = v2rayFragment$4;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
    }

    @Override
    public void onAdFailedToShowFullScreenContent(@NonNull a_2 adError) {
    }
}
