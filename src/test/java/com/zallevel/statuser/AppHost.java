package com.zallevel.statuser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.StubServer;

/**
 * The host's part for the tests: a fresh stub server and a fresh process for each test, the app
 * started as Android starts it, background tasks run as they are started.
 */
@RunWith(HostRunner.class)
public abstract class AppHost {

	ActivityController<PostActivity> controller;
	PostActivity activity;

	@Before
	public void freshProcess() throws Exception {
		StubServer.stop();
		StubServer.start(Paths.get("stubs/data"));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity.categories = null;
		MainActivity.counters = null;
		MainActivity.favorites = null;
		MainActivity.offer_category = null;
		MainActivity.category_position = null;
		MainActivity.categories_activated = -1;
		Widget.contents = null;
		Widget.current_content = null;
		Widget.drawable_num = 0;
		GoogleAnalytics.getInstance(null).setAppOptOut(false);
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The UI thread draws the next frames, laying out what changed. */
	void frame() {
		idle();
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
		idle();
	}

	static void network(boolean up) {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
	}

	PostActivity launch() {
		controller = Robolectric.buildActivity(PostActivity.class).setup();
		idle();
		return activity = controller.get();
	}

	/** Hands the activity the app started last to the running PostActivity, as Android does with CLEAR_TOP|SINGLE_TOP. */
	Intent deliver() {
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		controller.newIntent(intent);
		idle();
		return intent;
	}

	String text(int id) {
		return text(activity.findViewById(id));
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	ListView feed() {
		return activity.post_listview.getRefreshableView();
	}

	/** The laid-out rows of the feed, the pull-to-refresh header left out. */
	List<View> rows() {
		frame();
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < feed().getChildCount(); i++) {
			if (feed().getChildAt(i).findViewById(R.id.post_content) != null) {
				rows.add(feed().getChildAt(i));
			}
		}
		return rows;
	}

	/** Scrolls the feed so that the post at this index is the first visible row. */
	void scrollTo(int index) {
		frame();
		for (int i = 0; i < 200 && feed().getFirstVisiblePosition() < index + 1; i++) {
			feed().scrollListBy(feed().getHeight() / 4);
		}
		frame();
	}

	/** A finger pulls the feed down from its top and lets go. */
	void pull() {
		View view = activity.post_listview;
		long t = SystemClock.uptimeMillis();
		float[] ys = {10, 40, 80, 600, 600};
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 100, ys[i], 0));
		}
		idle();
	}

	static int bitmapWidth(View image) {
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth();
	}

	/** The analytics hits recorded so far. */
	static List<String> hits() {
		List<String> hits = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv3")) {
			hits.add(item.msg);
		}
		return hits;
	}

	/** A home screen's broadcast to the widget; gives the widget as the home screen shows it after a started service's update. */
	View broadcast(String action) {
		app().sendBroadcast(new Intent(action).setComponent(new ComponentName(app(), Widget.class)));
		idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (started == null) {
			return null;
		}
		Widget.WidgetService service = Robolectric.buildService(Widget.WidgetService.class, started).create().startCommand(0, 1).get();
		idle();
		return service.remoteViews.apply(app(), new FrameLayout(app()));
	}

	int background(View widget) {
		return shadowOf(widget.findViewById(R.id.widget_bg).getBackground()).getCreatedFromResId();
	}
}
