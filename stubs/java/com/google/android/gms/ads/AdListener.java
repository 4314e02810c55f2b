/*
 * Stand-in for the ad service's AdListener (see AdView).
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
