/*
 * Shows a dialog that promotes another app chosen by a remote service, and reports what the user
 * did with it. build() reads the screen size and fetches a package list. It sends back which of
 * those packages are installed, along with the stored last-viewed and disabled packages. It then
 * fills the static received_package map from the returned object and prepares the inflated dialog
 * view. getDialog() may only be called after build() returns true, because it reads that map and
 * view. A button press stores the launch count and the shown package and position, may disable the
 * package, sends a report on a background task, and finishes the hosting activity.
 */
package common;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevel.statuser.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeManager {

	// Keys for the request
	final static String ORIGIN_PACKAGE_RKEY = "origin_package";
	final static String API_VERSION_RKEY = "api_version";
	final static String SCREEN_RESOLUTION_RKEY = "screen_resolution";
	final static String ANDROID_VERSION_RKEY = "android_version";

	final static String ARLEADY_INSTALLED_RKEY = "arleady_installed";
	final static String LAST_VIEWED_PACKAGE_RKEY = "last_package";
	final static String LAST_VIEWED_POSITION_RKEY = "last_position";
	final static String DISABLED_PACKAGES_RKEY = "disabled_packages";

	final static String FINAL_PACKAGE_RKEY = "final_package";
	final static String IS_INSTALLED_RKEY = "is_installed";
	final static String NOT_SHOW_RKEY = "not_show";

	// Keys of responded data
	final static String RESP_APP_ICON_KEY = "app_icon";
	final static String RESP_APP_RATING_KEY = "app_rating";
	final static String RESP_PACKAGE_NAME_KEY = "package_name";
	final static String RESP_DIALOG_TEXT_KEY = "dialog_text";
	final static String RESP_DIALOG_TITLE_KEY = "dialog_title";
	final static String RESP_POSITION_KEY = "position";
	final static String RESP_DIALOG_TEXT_SIZE_KEY = "dialog_text_size";

	// API Constants
	static final int API_VERSION = 1;
	static final String API_BASE_URL = "https://apps.example/api/exchange/";
	static final String API_METHOD_LIST_NAME = "getAllPackages";
	static final String API_METHOD_GET_NAME = "getCurrentPackage";
	static final String API_METHOD_REPORT_NAME = "createReport";
	static final int APP_ICON_MAX_SIZE = 192;

	// Local storage
	static final String LAST_SHOW_AT_LAUNCH_SPKEY = "exchange_last_shot_at_launch";
	static final String LAST_VIEWED_PACKAGE_SPKEY = "exchange_last_package";
	static final String LAST_VIEWED_POSITION_SPKEY = "exchange_last_position";
	static final String DISABLED_PACKAGES_SPKEY = "exchange_disabled_packages";

	// Filled from the server response
	static Map<String, String> received_package;
	static View dialog_view;
	static AlertDialog.Builder dialog;

	// To determine if appropriate for current screen
	static int SCREEN_WIDTH;
	static int SCREEN_HEIGHT;

	/**
	 * Number of launches that must pass after the last shown dialog before isTimeToShow allows
	 * another.
	 */
	static int EXCHANGE_SHOW_INTERVAL = 15;
	static int icon_max_size;

	// To manage views and local storage
	static SharedPreferences sPref;
	/**
	 * Cleared by getJsonArray and getJsonObject when a response is missing, non-200 or
	 * unparseable; an empty body leaves it true.
	 */
	static boolean LATEST_REQUEST_STATE;

	/**
	 * Initialize exchange
	 */
	ExchangeManager() {
		// The shared context must be a BaseActivity or this cast throws; both fields are static,
		// so a new instance replaces the ones other instances use.
		sPref = ((BaseActivity) BaseActivity.c).getPreferences(Context.MODE_PRIVATE);
		dialog = new AlertDialog.Builder(BaseActivity.c);
	}

	/**
	 * Setup AlertDialog builder
	 */
	public AlertDialog.Builder getDialog() {

		// Looked up on the view made by the latest substitutionView call, so build() must have
		// succeeded first; the listeners read its state only when a button is pressed.
		final CheckBox never_show = (CheckBox) dialog_view
				.findViewById(R.id.never_show);

		// The dialog is made non-cancelable below, so back cannot dismiss it and leaving goes
		// through the buttons, each of which calls dialogButtonHandler. The same static builder is
		// reconfigured on every call.
		dialog.setIcon(R.drawable.google_play)
				.setTitle(received_package.get(RESP_DIALOG_TITLE_KEY))
				.setView(dialog_view)
				.setPositiveButton(
						"Установить", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(
										Intent.ACTION_VIEW);
								intent.setData(Uri
										.parse("market://details?id="
												+ received_package
														.get(RESP_PACKAGE_NAME_KEY)));
								// Without a store app, the web store page opens instead.
								try {
									BaseActivity.c.startActivity(intent);
								} catch (ActivityNotFoundException e) {
									BaseActivity.c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
											+ received_package.get(RESP_PACKAGE_NAME_KEY))));
								}
								// Runs after the store intent is started; the flag means the
								// install button was pressed, not that an installation happened.
								dialogButtonHandler(true,
										never_show.isChecked());
							}
						})
				.setNegativeButton(
						"Отмена", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialogButtonHandler(false, never_show.isChecked());
							}
						}).setCancelable(false);

		return dialog;
	}

	/**
	 * Handle dialog events
	 */
	private void dialogButtonHandler(boolean is_installed, boolean never_show) {
		// Records the current launch so isTimeToShow waits another EXCHANGE_SHOW_INTERVAL
		// launches.
		setLastShowAtLaunch(BaseActivity.launch_count);

		if (never_show) {
			disablePackage(received_package.get(RESP_PACKAGE_NAME_KEY));
		}

		setLastViewedPackage(received_package.get(RESP_PACKAGE_NAME_KEY));
		// The server's position must be an integer string, otherwise parseInt throws here before
		// the report is sent.
		setLastViewedPosition(Integer.parseInt(received_package
				.get(RESP_POSITION_KEY)));

		SendReportAsyncTask send_report = new SendReportAsyncTask();
		// Flags go as "1" or "0" strings in the order the task reads them: params[0] is install
		// pressed, params[1] is never show.
		send_report.execute(is_installed ? "1" : "0", never_show ? "1" : "0");

		((BaseActivity) BaseActivity.c).finish();

	}

	/**
	 * Build dialog components
	 */
	boolean build() {
		// Reset before the two fetches; either fetch may clear it, and build() stops right after
		// the fetch that did.
		LATEST_REQUEST_STATE = true;

		DisplayMetrics metrics = new DisplayMetrics();

		((BaseActivity) BaseActivity.c).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		SCREEN_WIDTH = metrics.widthPixels;
		SCREEN_HEIGHT = metrics.heightPixels;

		JSONArray all_packages = getJsonArray(API_METHOD_LIST_NAME, null);

		// An empty body for the list is not a failure: all_packages stays null and the installed
		// list is sent empty.
		if (LATEST_REQUEST_STATE == false) return false;

		ArrayList<String> arleady_installed = new ArrayList<String>();

		if (all_packages != null) {
			for (int i = 0; i < all_packages.length(); i++) {
				String package_name;

				try {
					// Any JSONException here abandons the whole build.
					package_name = all_packages.getString(i);
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}

				if (package_name != null) {
					// isPackageExists rescans the installed application list for each name, so
					// this costs one full scan per listed package.
					if (isPackageExists(package_name)) {
						arleady_installed.add(package_name);
					}
				}
			}
		}

		Map<String, String> params = new HashMap<String, String>();
		// Installed names are joined with commas, so [a.b, c.d] becomes "a.b,c.d"; with none
		// installed the value is empty.
		params.put(
				ARLEADY_INSTALLED_RKEY,
				(arleady_installed.size() > 0) ? TextUtils.join(",",
						arleady_installed) : "");

		params.put(LAST_VIEWED_PACKAGE_RKEY,
				sPref.getString(LAST_VIEWED_PACKAGE_SPKEY, ""));
		// Stored defaults on a first run are an empty package, position 0 and no disabled
		// packages.
		params.put(LAST_VIEWED_POSITION_RKEY,
				String.valueOf(sPref.getInt(LAST_VIEWED_POSITION_SPKEY, 0)));
		params.put(DISABLED_PACKAGES_RKEY,
				sPref.getString(DISABLED_PACKAGES_SPKEY, ""));

		JSONObject package_object = getJsonObject(API_METHOD_GET_NAME, params);

		if (LATEST_REQUEST_STATE == false) return false;

		if (package_object != null) {
			try {
				// All seven fields are required; a missing key throws and build() returns false,
				// leaving the new, partly filled map in place.
				received_package = new HashMap<String, String>();
				received_package.put(RESP_PACKAGE_NAME_KEY,
						package_object.getString(RESP_PACKAGE_NAME_KEY));
				received_package.put(RESP_APP_ICON_KEY,
						package_object.getString(RESP_APP_ICON_KEY));
				received_package.put(RESP_DIALOG_TITLE_KEY,
						package_object.getString(RESP_DIALOG_TITLE_KEY));
				received_package.put(RESP_DIALOG_TEXT_KEY,
						package_object.getString(RESP_DIALOG_TEXT_KEY));
				received_package.put(RESP_DIALOG_TEXT_SIZE_KEY,
						package_object.getString(RESP_DIALOG_TEXT_SIZE_KEY));
				received_package.put(RESP_APP_RATING_KEY,
						package_object.getString(RESP_APP_RATING_KEY));
				received_package.put(RESP_POSITION_KEY,
						package_object.getString(RESP_POSITION_KEY));
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}

		// Depends on SCREEN_WIDTH having been set at the top of build().
		icon_max_size = getIconMaxSize();

		// build()'s result is this result; false means the icon, rating or text setup threw.
		return substitutionView();
	}

	/**
	 * Substitute view elements
	 */
	private boolean substitutionView() {

		// Inflated anew on each call; getDialog finds the checkbox on this instance.
		dialog_view = ((BaseActivity) BaseActivity.c).getLayoutInflater()
				.inflate(R.layout.exchange_dialog, null);

		TextView text_view = (TextView) dialog_view
				.findViewById(R.id.dialog_text);
		ImageView app_icon_view = (ImageView) dialog_view
				.findViewById(R.id.app_icon);
		CheckBox disable_package_view = (CheckBox) dialog_view
				.findViewById(R.id.never_show);
		ImageView rating_view = (ImageView) dialog_view
				.findViewById(R.id.rating);

		try {
			// Downloaded on the calling thread; a failed download gives null and the icon view is
			// simply left empty.
			Bitmap remote_app_icon = getBitmapByUrl(received_package
					.get(RESP_APP_ICON_KEY));
			app_icon_view.setImageBitmap(remote_app_icon);
			app_icon_view.setMaxHeight(icon_max_size);
			app_icon_view.setMaxWidth(icon_max_size);

			// "disabled" hides the rating view, and any other value is drawn as stars; a missing
			// rating throws here and the catch returns false.
			if (!received_package.get(RESP_APP_RATING_KEY).equals("disabled")) {
				rating_view.setImageBitmap(comboRatingImage(received_package
						.get(RESP_APP_RATING_KEY)));
			}
			else {
				rating_view.setVisibility(View.GONE);
			}

			text_view.setText(received_package.get(RESP_DIALOG_TEXT_KEY));
			text_view.setMovementMethod(new ScrollingMovementMethod());
			// dialog_text_size is used as a style resource id for setTextAppearance, so it must be
			// an integer string; a non-number makes parseInt throw and the method return false.
			text_view.setTextAppearance(BaseActivity.c, Integer.parseInt(received_package.get(RESP_DIALOG_TEXT_SIZE_KEY)));

			// Text colour depends only on the platform version: black from Ice Cream Sandwich on,
			// white before.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				disable_package_view.setTextColor(Color.BLACK);
				text_view.setTextColor(Color.BLACK);
			}
			else {
				disable_package_view.setTextColor(Color.WHITE);
				text_view.setTextColor(Color.WHITE);
			}
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Whether enough launches have passed since the last exchange dialog
	 */
	boolean isTimeToShow() {
		int last_show_at_launch = sPref.getInt(LAST_SHOW_AT_LAUNCH_SPKEY, 0);
		// Example: last shown at launch 10 with interval 15 gives false up to launch 25 and true
		// from launch 26, if online; with nothing stored the base is 0, so the first dialog can
		// appear from launch 16.
		return (BaseActivity.launch_count > last_show_at_launch + EXCHANGE_SHOW_INTERVAL)
				&& BaseActivity.isOnline();
	}

	/**
	 * Draw the rating stars ("on", "half", otherwise off, separated by ':') into one bitmap
	 */
	private Bitmap comboRatingImage(String rating) {
		int BITMAP_WIDTH;
		int STAR_MARGIN_LEFT = 3;

		// The star strip is as wide as the icon, capped at 132 pixels.
		if (icon_max_size > 132) BITMAP_WIDTH = 132;
		else BITMAP_WIDTH = icon_max_size;

		// Five stars with four 3-pixel gaps fill the width: for 132, (132 - 12) / 5 = 24, and
		// stars start at 0, 27, 54, 81 and 108, the last ending at 132. A width of 12 or less
		// gives no positive size, so createBitmap throws and null is returned.
		int STAR_SIZE = (BITMAP_WIDTH - STAR_MARGIN_LEFT*4) / 5;

		Bitmap output = null;
		Bitmap on_star, half_star, off_star;

		try {
			output = Bitmap.createBitmap(BITMAP_WIDTH, STAR_SIZE,
					Bitmap.Config.ARGB_8888);
			on_star = Bitmap.createScaledBitmap(
					BitmapFactory.decodeResource(
							BaseActivity.c.getResources(), R.drawable.exchange_on_star),
					STAR_SIZE, STAR_SIZE, false);
			half_star = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
					BaseActivity.c.getResources(),
					R.drawable.exchange_half_star), STAR_SIZE, STAR_SIZE, false);
			off_star = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
					BaseActivity.c.getResources(),
					R.drawable.exchange_off_star), STAR_SIZE, STAR_SIZE, false);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		Canvas mCanvas = new Canvas(output);

		int numStar = 0;
		// Each ':'-separated token takes the next slot, so "on:on:half:off:off" draws two full,
		// one half and two empty stars; tokens past the fifth fall beyond the bitmap width and are
		// not visible.
		for (String starState : rating.split(":")) {
			try {
				int left = numStar * (STAR_SIZE + STAR_MARGIN_LEFT);
				if (starState.equals("on")) {
					mCanvas.drawBitmap(on_star, left, 0, null);
				} else if (starState.equals("half")) {
					mCanvas.drawBitmap(half_star, left, 0, null);
				} else {
					mCanvas.drawBitmap(off_star, left, 0, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			numStar++;
		}

		return output;
	}

	/**
	 * Calculate max image size
	 */
	private static final int getIconMaxSize() {
		// The icon size is a fifth of the screen width, capped at APP_ICON_MAX_SIZE: a width of
		// 720 gives 144, and 1080 gives 216, which is capped to 192.
		int calculate_max_size = SCREEN_WIDTH / 5;

		int image_max_size;

		if (calculate_max_size < APP_ICON_MAX_SIZE) {
			image_max_size = calculate_max_size;
		} else {
			image_max_size = APP_ICON_MAX_SIZE;
		}

		return image_max_size;

	}

	/**
	 * Get JSON Array by url
	 */
	private JSONArray getJsonArray(String method_name,
			Map<String, String> params) {

		String response_string = getResponseByUrl(buildRequestUrl(method_name,
				params));
		// There are three outcomes: a null response marks failure, an empty body returns null
		// without marking failure, and an unparseable body marks failure and returns null.
		if (response_string == null) LATEST_REQUEST_STATE = false;
		else {
			if (response_string.length() > 0) {
				try {
					return new JSONArray(response_string);
				} catch (JSONException e) {
					LATEST_REQUEST_STATE = false;
					e.printStackTrace();
				}
			}
		}

		return null;

	}

	/**
	 * Get JSON Object by url
	 */
	private JSONObject getJsonObject(String method_name,
			Map<String, String> params) {

		String response_string = getResponseByUrl(buildRequestUrl(method_name,
				params));
		// Same three outcomes as getJsonArray, but parsed as a single object.
		if (response_string == null) LATEST_REQUEST_STATE = false;
		else {
			if (response_string.length() > 0) {
				try {
					return new JSONObject(response_string);
				} catch (JSONException e) {
					LATEST_REQUEST_STATE = false;
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private void setLastViewedPackage(String package_name) {
		sPref.edit().putString(LAST_VIEWED_PACKAGE_SPKEY, package_name)
				.commit();
	}

	private void setLastViewedPosition(int position) {
		sPref.edit().putInt(LAST_VIEWED_POSITION_SPKEY, position).commit();
	}

	private void setLastShowAtLaunch(int launch) {
		sPref.edit().putInt(LAST_SHOW_AT_LAUNCH_SPKEY, launch).commit();
	}

	private boolean isPackageExists(String package_name) {
		PackageManager pm = BaseActivity.c.getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages) {
			// Exact, case-sensitive match against every installed application's package name.
			if (packageInfo.packageName.equals(package_name))
				return true;
		}
		return false;
	}

	private void disablePackage(String package_name) {
		ArrayList<String> disabled_packages = new ArrayList<String>();
		// The new name goes first and stored names follow without removing repeats, so stored
		// "a,b" plus c becomes "c,a,b".
		disabled_packages.add(package_name);
		String current_disabled = sPref.getString(DISABLED_PACKAGES_SPKEY,
				null);
		if (current_disabled != null) {
			for (String package_disabled : current_disabled.split(",")) {
				disabled_packages.add(package_disabled);
			}
		}

		sPref.edit()
				.putString(DISABLED_PACKAGES_SPKEY,
						TextUtils.join(",", disabled_packages)).commit();

	}

	/**
	 * Create request url and fill with params
	 */
	private String buildRequestUrl(String method,
			Map<String, String> method_params) {

		Map<String, String> params = new HashMap<String, String>();

		params.put(ORIGIN_PACKAGE_RKEY, BaseActivity.c.getApplicationContext()
				.getPackageName());
		params.put(API_VERSION_RKEY, String.valueOf(API_VERSION));
		params.put(SCREEN_RESOLUTION_RKEY,
				new StringBuilder().append(String.valueOf(SCREEN_WIDTH))
						.append("x").append(String.valueOf(SCREEN_HEIGHT))
						.toString());
		params.put(ANDROID_VERSION_RKEY, String.valueOf(Build.VERSION.SDK_INT));

		// Method params are added last, so a key equal to a common key replaces the common value.
		if (method_params != null) params.putAll(method_params);

		// The path is the base URL plus the method plus "/". Query values are encoded by
		// appendQueryParameter and follow HashMap iteration order, not insertion order.
		Uri.Builder b = Uri.parse(
				new StringBuilder().append(API_BASE_URL).append(method)
						.append("/").toString())
				.buildUpon();

		Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();
			b.appendQueryParameter(pairs.getKey(), pairs.getValue());
		}

		return b.build().toString();
	}

	/**
	 * Get picture by url and return it as Bitmap
	 */
	private Bitmap getBitmapByUrl(String url) {
		Bitmap bitmap = null;

		URL image_url;
		try {
			// Any failure (bad URL, I/O) is caught and yields null; data that BitmapFactory cannot
			// decode also gives null.
			image_url = new URL(url);
			InputStream in = image_url.openStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Get response by url
	 */
	private String getResponseByUrl(String url) {
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Only status 200 yields a body; other codes and any protocol or I/O error give null,
			// which the JSON helpers treat as a failed request.
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are joined without separators, so newlines in the body are dropped;
					// JSON parsing does not need them.
					builder.append(line);
				}
				return builder.toString();
			} else {
				return null;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the returns above, releasing this client's
			// connections.
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	// Send final report
	private class SendReportAsyncTask extends AsyncTask<String, Integer, Void> {
		@Override
		protected Void doInBackground(String... params) {
			// Reads the static received_package, which dialogButtonHandler leaves in place when it
			// finishes the activity.
			Map<String, String> report_params = new HashMap<String, String>();
			report_params.put(FINAL_PACKAGE_RKEY,
					received_package.get(RESP_PACKAGE_NAME_KEY));
			report_params.put(IS_INSTALLED_RKEY, params[0]);
			report_params.put(NOT_SHOW_RKEY, params[1]);
			String request_url = buildRequestUrl(API_METHOD_REPORT_NAME,
					report_params);

			// The response is never read, and any error only ends the task; the client is closed
			// in finally on every path.
			AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
			try {
				HttpGet get = new HttpGet(request_url);
				client.execute(get);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				client.close();
			}
			return null;
		}
	}

}
