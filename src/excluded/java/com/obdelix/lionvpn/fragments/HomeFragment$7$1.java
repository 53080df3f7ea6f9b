/*
 * Empty full-screen ad callback owned by a HomeFragment$7 instance; click, dismissal, show-failure
 * and show events all run empty bodies and change nothing.
 */
package com.obdelix.lionvpn.fragments;

import m0.a_2;
import m0.j_2;

class HomeFragment$7$1 extends j_2 {
	final HomeFragment$7 outer;
	public HomeFragment$7$1(HomeFragment$7 outer) {
		this.outer = outer;
	}
	@Override
	public void onAdClicked() {
	}
	@Override
	public void onAdDismissedFullScreenContent() {
	}
	@Override
	public void onAdFailedToShowFullScreenContent(a_2 adError) {
	}
	@Override
	public void onAdShowedFullScreenContent() {
	}
}
