/*
 * Application subclass that runs once per process and keeps shared state in statics for the rest
 * of the app. onCreate stores the application context, builds the shared Api instance and sets up
 * analytics, so the static helpers that read the context or tracker must only be called after it
 * runs. Fonts are loaded lazily into a static map on first request. Analytics opt-out follows a
 * stored preference at startup and on every later change.
 */
package com.zallevel.statuser;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class Statuser extends Application {

	static Api api;
	private static Context context;
	
	private static Map<String, Typeface> roboto_fonts;
	
	private static Tracker mTracker;
	
	private static final String TRACKING_PREF_KEY = "trackingPreference";
	// The preferences hold their listeners weakly, so the opt-out listener is kept here.
	private static SharedPreferences.OnSharedPreferenceChangeListener tracking_listener;

	public void onCreate() {
		super.onCreate();
		
		// Set first because getRoboto and getVersionName read this static context.
		Statuser.context = getApplicationContext();
		
		// Widget.getRequestUrl reads this shared instance, so it must exist before any widget
		// update runs.
		Statuser.api = new Api(this);
		
		initializeGa();
	}

	/**
	 * Builds all four typefaces on the first call and reuses them after that; an unknown key such
	 * as "italic" returns null.
	 */
	public static Typeface getRoboto(String type) {
		if (roboto_fonts == null) {
			roboto_fonts = new HashMap<String, Typeface>();
			roboto_fonts.put("condensed_regular", Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Regular.ttf"));
			roboto_fonts.put("regular", Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
			roboto_fonts.put("bold", Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf"));
			roboto_fonts.put("light", Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf"));
		}

		return roboto_fonts.containsKey(type) ? roboto_fonts.get(type) : null;
	}
	
	/**
	 * Returns versionName, or null if the package lookup fails.
	 */
	public static String getVersionName() {
		String version_name = null;
		
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version_name = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version_name;
	}
	
	/**
	 * Reads a static int field by name through reflection; for a static field the object passed to
	 * getInt is ignored. A missing, non-int or non-static field throws, which is caught, and -1 is
	 * returned.
	 */
	public static int getResId(String variableName, Class<?> c) {
		int resId = -1;

	    try {
	        Field idField = c.getDeclaredField(variableName);
	        resId = idField.getInt(idField);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

	    return resId;
	}
	
	/**
	 * Compares two strings ignoring case
	 * 
	 * @param string1
	 * @param string2
	 * @return Returns true if both strings are null or equal ignoring case
	 */
	@SuppressLint("DefaultLocale")
	public static boolean equalsIgnoreCase(String string1, String string2) {
		// Both sides are lowercased with the default locale, so "ABC" and "abc" match, while null
		// and "abc" do not.
		if (string1 == null && string2 == null)
			return true;
		else
			return (string1 != null && string2 != null && string1.toLowerCase().equals(string2.toLowerCase()));
	}
	
	private void initializeGa() {
		// Kept in a static field so that sendScreenView and sendTrackEvent can reach it without a
		// context.
		mTracker = EasyTracker.getInstance(this);
		
		SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A value of true opts out: the stored value at startup, and each later change.
		GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(userPrefs.getBoolean(TRACKING_PREF_KEY, false));
		tracking_listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if (key.equals(TRACKING_PREF_KEY)) {
					GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(sharedPreferences.getBoolean(key, false));
				}
			}
		};
		userPrefs.registerOnSharedPreferenceChangeListener(tracking_listener);
		
	}
	
	/**
	 * Resolves the theme's actionBarSize and converts it to pixels for this display; returns 0
	 * when the theme does not define it.
	 */
	public static int getActionBarHeight(Context context) {
		TypedValue tv = new TypedValue();
		int actionBarHeight = 0;
		
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
		}
		
		return actionBarHeight;
	}

	public static Tracker getGaTracker() {
		return mTracker;
	}
	
	public static void sendScreenView(String screen_name) {
		Tracker t = Statuser.getGaTracker();
		// "&cd" is the screen-name parameter of the analytics hit; this needs initializeGa to have
		// run, or the tracker is null.
		t.send(MapBuilder.createAppView().set("&cd", screen_name).build());
	}
	
	public static void sendTrackEvent(String category, String action, String label) {
		Tracker t = Statuser.getGaTracker();
		// The event value is left null, so only category, action and label are sent.
		t.send(MapBuilder.createEvent(category, action, label, null).build());
	}
	
}
