/*
 * Stores the V2rayFragment and Activity given to its constructor in final fields; onAdFailedToLoad
 * and both onAdLoaded overloads, the Object one and the a_2 one, have empty bodies, so load
 * results change no state.
 */
package com.obdelix.lionvpn.fragments;

import android.app.Activity;

import androidx.annotation.NonNull;

import m0.k_2;

import y0.a_2;

class V2rayFragment$4 extends G0.d_2 {
    final Activity val$activity;
    final V2rayFragment this$0;

    public V2rayFragment$4(V2rayFragment v2rayFragment, Activity activity) {
        this.this$0 = v2rayFragment;
        this.val$activity = activity;
    }

    @Override
    public void onAdFailedToLoad(@NonNull k_2 loadAdError) {

    }

    @Override
    public void onAdLoaded(Object ad) {
    }

    public void onAdLoaded(@NonNull a_2 ad) {

    }
}
