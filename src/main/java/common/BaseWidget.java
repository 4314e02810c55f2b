/*
 * AppWidgetProvider base that reports widget lifecycle events to a remote endpoint. onEnabled
 * fires when the first instance is added and onDisabled when the last is removed, and each starts
 * a background task. That task builds a GET URL from the event name and device details as query
 * parameters, sends it, and ignores the response. Errors are only logged.
 */
package common;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;

public class BaseWidget extends AppWidgetProvider {
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
		new SendReportAsyncTask(context).execute("onEnabled");
    }
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		
		new SendReportAsyncTask(context).execute("onDisabled");
    }
	
	private class SendReportAsyncTask extends AsyncTask<String, Void, Void> {
		Context c;
		DisplayMetrics metrics;
		
		public SendReportAsyncTask(Context context) {
			this.c = context;

			// Display metrics are read in the constructor, on the thread that creates the task.
			metrics = c.getResources().getDisplayMetrics();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			// параметры отчета
			final int API_WR_VERSION = 1;

			final String API_WR_REPORT_URL = "http://api-host.example/api/";
			final String API_WR_METHOD_NAME = "widgetReport";
			final String API_WR_METHOD_NAME_RKEY = "method";

			final String API_WR_VERSION_RKEY = "api_version";
			final String API_WR_PACKAGE_RKEY = "package_name";
			final String API_WR_ANDROID_ID_RKEY = "android_id";
			final String API_WR_ANDROID_VERSION_RKEY = "android_version";
			final String API_WR_SCREEN_RESOLUTION_RKEY = "screen_resolution";
			final String API_WR_DENSITY_DPI_RKEY = "density_dpi";
			final String API_WR_MODEL_RKEY = "model";
			final String API_WR_VERSION_CODE_RKEY = "version_code";
			
			Map<String, String> url_params = new HashMap<String, String>();
			
			url_params.put(API_WR_VERSION_RKEY, String.valueOf(API_WR_VERSION));
			url_params.put(API_WR_PACKAGE_RKEY, c.getPackageName());
			// String.valueOf turns a missing ANDROID_ID into the text "null".
			url_params.put(API_WR_ANDROID_ID_RKEY, String.valueOf(Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID)));
			// The event name ("onEnabled" or "onDisabled") goes under the "method" key, while the
			// path always names widgetReport.
			url_params.put(API_WR_METHOD_NAME_RKEY, params[0]);
			
			url_params.put(API_WR_ANDROID_VERSION_RKEY, String.valueOf(android.os.Build.VERSION.SDK_INT));
			// Example: a display 1080 wide and 1920 high gives "1080x1920".
			url_params.put(API_WR_SCREEN_RESOLUTION_RKEY, new StringBuilder().append(String.valueOf(metrics.widthPixels)).append("x").append(String.valueOf(metrics.heightPixels)).toString());
			url_params.put(API_WR_DENSITY_DPI_RKEY, String.valueOf(metrics.densityDpi));
			url_params.put(API_WR_MODEL_RKEY, this.getDeviceName());
			url_params.put(API_WR_VERSION_CODE_RKEY, this.getVersionCode());
			
			//--- сборка getparams
		    Uri.Builder b = Uri.parse(API_WR_REPORT_URL + API_WR_METHOD_NAME + "/").buildUpon();
			
			// A HashMap gives no fixed order, so the order of the query parameters can vary;
			// appendQueryParameter encodes each key and value.
			for(Map.Entry<String, String> e : url_params.entrySet()) {
				b.appendQueryParameter(e.getKey(), e.getValue());
			}
			
			Uri u = b.build();
			String request_url = u.toString();
			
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
				// Releases the client whether the request succeeded or failed.
				client.close();
			}
			
			return null;
		}
		
		/**
		 * Returns the integer versionCode as a string, or "0" if the lookup fails.
		 * Statuser.getVersionName returns versionName instead.
		 */
		public String getVersionCode() {
			int version_code = 0;
			
			try {
				final String pkg = c.getPackageName();
				final PackageInfo pinfo = c.getPackageManager().getPackageInfo(pkg, 0);
				version_code = pinfo.versionCode;
			} catch (PackageManager.NameNotFoundException e1) {

			}
			
			return String.valueOf(version_code);
		}
		
		/**
		 * Example: manufacturer "foo" with model "foo 9" gives "Foo 9"; with model "bar" it gives
		 * "Foo bar".
		 */
		public String getDeviceName() {
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			if (model.startsWith(manufacturer)) {
				return capitalize(model);
			} else {
				return new StringBuilder().append(capitalize(manufacturer)).append(" ").append(model).toString(); 
			}
		}

		/**
		 * Null or empty input gives ""; only the first character is uppercased, and the rest of
		 * the string is left as it is.
		 */
		private String capitalize(String s) {
			if (s == null || s.length() == 0) {
				return "";
			}
			char first = s.charAt(0);
			if (Character.isUpperCase(first)) {
				return s;
			} else {
				return new StringBuilder().append(Character.toUpperCase(first)).append(s.substring(1)).toString();
			}
		}

	}
	
}
