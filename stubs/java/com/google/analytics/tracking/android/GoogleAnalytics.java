/*
 * Stand-in for Google Analytics v3 (see Tracker): holds the app's opt-out.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	static boolean app_opt_out = false;

	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public void setAppOptOut(boolean opt_out) {
		app_opt_out = opt_out;
	}
}
