/*
 * Stand-in for the ad service's AdView: no ad is fetched. It shows a plain placeholder, and a
 * load reports to the listener after loadAd has returned, as a real load would.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	private AdListener ad_listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.parseColor("#ECEFF1"));
		setTextColor(Color.parseColor("#37474F"));
	}

	public void loadAd(AdRequest request) {
		setText("Реклама");
		post(new Runnable() {
			public void run() {
				if (ad_listener != null) {
					ad_listener.onAdLoaded();
				}
			}
		});
	}

	public void setAdListener(AdListener listener) {
		ad_listener = listener;
	}
}
