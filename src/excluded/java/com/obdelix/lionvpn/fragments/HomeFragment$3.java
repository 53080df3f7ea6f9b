/*
 * Ad load callback that holds its HomeFragment; both the load-failure and loaded overrides are
 * empty, so every load outcome is dropped.
 */
package com.obdelix.lionvpn.fragments;

import androidx.annotation.NonNull;

import m0.k_2;

import y0.a_2;

class HomeFragment$3 extends G0.d_2 {
	final HomeFragment homeFragment;
	public HomeFragment$3(HomeFragment homeFragment) {
		this.homeFragment = homeFragment;
	}
	@Override
	public void onAdFailedToLoad(@NonNull k_2 loadAdError) {
	}
	@Override
	public void onAdLoaded(a_2 ad) {
	}
}
