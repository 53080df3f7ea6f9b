/*
 * Keeps the V2rayFragment it is built with; onAdFailedToLoad and both onAdLoaded overloads have
 * empty bodies, so no load outcome changes any state.
 */
package com.obdelix.lionvpn.fragments;

import androidx.annotation.NonNull;

import m0.k_2;

import y0.a_2;

class V2rayFragment$2 extends G0.d_2 {
    final V2rayFragment fragment;

    public V2rayFragment$2(V2rayFragment v2rayFragment) {
        this.fragment = v2rayFragment;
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
