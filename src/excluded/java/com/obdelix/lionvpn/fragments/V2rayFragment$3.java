/*
 * Keeps the V2rayFragment it is built with; the dismissed and failed-to-show callbacks taken from
 * j_2 have empty bodies, so neither event changes state.
 */
package com.obdelix.lionvpn.fragments;

import androidx.annotation.NonNull;

import m0.a_2;
import m0.j_2;

class V2rayFragment$3 extends j_2 {
    final V2rayFragment fragment;

    public V2rayFragment$3(V2rayFragment v2rayFragment) {
        this.fragment = v2rayFragment;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
    }

    @Override
    public void onAdFailedToShowFullScreenContent(@NonNull a_2 adError) {
    }
}
