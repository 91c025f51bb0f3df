// Stand-in for the Vungle ad SDK: no ad service exists here, so these lifecycle calls do nothing.
package com.vungle.sdk;

public class VunglePub {

	public static void onResume() {
	}

	public static void onPause() {
	}
}
