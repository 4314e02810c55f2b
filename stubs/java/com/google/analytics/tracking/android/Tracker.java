/*
 * Stand-in for Google Analytics v3, an analytics service: no hit leaves the device. Each hit is
 * recorded in the log under the tag "GAv3"; while the app has opted out, hits are dropped.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

	public void send(Map<String, String> params) {
		if (!GoogleAnalytics.app_opt_out) {
			Log.i("GAv3", new TreeMap<String, String>(params).toString());
		}
	}
}
