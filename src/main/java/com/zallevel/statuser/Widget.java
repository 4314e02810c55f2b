/*
 * Home-screen widget that shows status texts taken from a server, one per refresh, with a rotating
 * background. An update broadcast starts WidgetService, which builds the RemoteViews, wires the
 * copy and refresh click actions, and starts UpdateStatus. That task shows the next queued status
 * at once if there is one, refills the queue in the background when fewer than six remain, and
 * otherwise shows the first fetched status or a no-connection message. The static queue,
 * current_content and drawable_num are shared across every update and every instance of the
 * widget. Tapping the text copies the last shown status.
 */
package com.zallevel.statuser;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import common.BaseWidget;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

public class Widget extends BaseWidget {
	static final String API_METHOD_NAME = "getWidgetPosts";
	
	/**
	 * drawable_num cycles from 1 through drawable_max_num, choosing the widget_list_N background.
	 */
	static final int drawable_max_num = 5;
	static int drawable_num = 0;
	
	static final String APPWIDGET_COPY = "actionCopy";
	
	/**
	 * FIFO queue of fetched status texts; getCurrentStatus takes from the head.
	 */
	static ArrayList<String> contents;
	
	/**
	 * Last status shown; it is kept after the queue runs empty, and it is what the copy action
	 * puts on the clipboard.
	 */
	static String current_content;
	
	boolean asyns_update_state = false;
	
	public static class WidgetService extends Service {
		RemoteViews remoteViews;
		ComponentName widgetComponent;
		
		Context context;

		/**
		 * Pushes the built views to every instance of the Widget provider at once.
		 */
		public void onStart(Intent intent, int startId) {
			RemoteViews updateViews = buildUpdate(this);
			AppWidgetManager wm = AppWidgetManager.getInstance(this);
			ComponentName widget = new ComponentName(this, Widget.class);
			wm.updateAppWidget(widget, updateViews);
		}

		/**
		 * Stores the context that UpdateStatus uses later. Note that execute() runs onPreExecute
		 * on this thread before the click intents below are attached.
		 */
		public RemoteViews buildUpdate(Context app_context) {
			this.context = app_context;
			
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
			widgetComponent = new ComponentName(context, Widget.class);
			
			new UpdateStatus().execute();

			// ----------------------------------------------------------
			// set update action
			Intent active = new Intent(context, Widget.class);
			active.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

			// Both PendingIntents use request code 0, but their actions differ, so the system
			// keeps them as separate intents.
			PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);

			// ---------------------------------------------------------------
			// set copy action
			Intent copyIntent = new Intent(context, Widget.class);
			copyIntent.setAction(APPWIDGET_COPY);
			PendingIntent copyPendingIntent = PendingIntent.getBroadcast(context, 0, copyIntent, 0);

			// ---------------------------------------------------------------
			// attach the on-click actions to the widget layouts

			remoteViews.setOnClickPendingIntent(R.id.widget_content_layout, copyPendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.widget_update_layout, actionPendingIntent);

			return remoteViews;
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
		
		/**
		 * arleady_update makes sure each run of the task pops at most one status from the queue.
		 */
		private class UpdateStatus extends AsyncTask<Object, Object, Object> {
			
			boolean arleady_update = false;
			
			public UpdateStatus() {
				if (contents == null) {
					contents = new ArrayList<String>();
				}
			}
			
			@Override
			protected Object doInBackground(Object... params) {
				// The server is asked only when fewer than six statuses are queued. A non-200
				// reply leaves the builder empty, so parsing fails below and nothing is added.
				if (contents.size() < 6) {
					StringBuilder builder = new StringBuilder();
					HttpClient client = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(getRequestUrl(context));
					
					try {
						HttpResponse response = client.execute(httpGet);
						StatusLine statusLine = response.getStatusLine();
						int statusCode = statusLine.getStatusCode();
						
						if (statusCode == 200) {
							HttpEntity entity = response.getEntity();
							InputStream content = entity.getContent();
							
							BufferedReader reader = new BufferedReader(new InputStreamReader(content));
							String line;
							
							while((line = reader.readLine()) != null) {
								builder.append(line);
							}
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						
						return null;
					} finally {
						// Runs on success and on failure alike, so the client's connections are
						// always released.
						client.getConnectionManager().shutdown();
					}
					
					final JSONArray array_response;
					
					try {
						array_response = new JSONArray(builder.toString());
						
						if (array_response == null) {
							return null;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						
						return null;
					}
					
					// Each array element is appended as a string; if one fails, the elements added
					// before it stay in the queue.
					for (int i = 0; i < array_response.length(); i++) {
						try {
							contents.add(array_response.getString(i));
						} catch (JSONException e) {
							e.printStackTrace();

							return null;
						}
					}
				}
				
				return null;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				// When statuses are already queued, the widget is updated right away instead of
				// waiting for the network.
				tryUpdate();
				
				if (arleady_update && remoteViews != null) {
					AppWidgetManager wm = AppWidgetManager.getInstance(context);
					wm.updateAppWidget(widgetComponent, remoteViews);
				}
			}
			
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				
				// Only runs if onPreExecute found nothing to show; it then retries with the
				// freshly fetched entries.
				if (!arleady_update) {
					tryUpdate();
					
					if (!arleady_update && remoteViews != null) {
						remoteViews.setTextViewText(R.id.widget_content, "Подключение отсутствует.");
					}
					
					if (remoteViews != null) {
						AppWidgetManager wm = AppWidgetManager.getInstance(context);
						wm.updateAppWidget(widgetComponent, remoteViews);
					}
				}
			}
			
			/**
			 * Example: with the queue holding "a" and "b", this shows "a", leaves "b", and moves
			 * the background on to the next drawable.
			 */
			void tryUpdate() {
				if (!arleady_update && contents.size() != 0) {
					if (remoteViews != null) {
						remoteViews.setTextViewText(R.id.widget_content, getCurrentStatus());
						remoteViews.setInt(R.id.widget_bg, "setBackgroundResource", getCurrentDrawable(context));
						
						arleady_update = true;
					}
				}
			}
		}

	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The super call lets AppWidgetProvider dispatch its own callbacks, such as onEnabled and
		// onDisabled in BaseWidget, before the custom actions are checked.
		super.onReceive(context, intent);

		final String action = intent.getAction();
		
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			context.startService(new Intent(context, WidgetService.class));
		}
		
		if (APPWIDGET_COPY.equals(action)) {
			// Nothing is copied until at least one status has been shown.
			if (current_content != null) {
				setClipboard(current_content, context);
				
				Toast copyToast = Toast.makeText(context, "Статус скопирован в буфер обмена", Toast.LENGTH_SHORT);
				copyToast.show();
			}
		}
	}
	
	private static int getCurrentDrawable(Context context) {
		drawable_num++;

		// Example: drawable_num 5 becomes 6, wraps to 1, and the name resolves as
		// "drawable/widget_list_1"; getIdentifier returns 0 if there is no such resource.
		if (drawable_num > drawable_max_num) {
			drawable_num = 1;
		}
		
		return context.getResources().getIdentifier("drawable/widget_list_" + String.valueOf(drawable_num), null, context.getPackageName());
	}
	
	private static String getCurrentStatus() {
		// With an empty queue, the previous status is returned again, which may still be null.
		if (contents.size() > 0) {
			current_content = contents.get(0);
			contents.remove(0);
		}
		
		return current_content;
	}
	
	@SuppressLint("NewApi")
	private void setClipboard(String content, Context c) {
		// Before Honeycomb only android.text.ClipboardManager exists; later versions take a
		// labelled ClipData.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(content);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Статус", content);
			clipboard.setPrimaryClip(clip);
		}
	}
	
	private static String getRequestUrl(Context context) {
		// This changes the method on the shared Api, so the URL read on the next line is built for
		// getWidgetPosts.
		Statuser.api.setMethod(API_METHOD_NAME);
		
		return Statuser.api.getRequestUrl();
	}

}
