/*
 * Prints the launched screen as plain text: the action bar title, the two counters when their
 * layout is visible, one line per category row with its count, and up to five feed rows. When the
 * category list has no adapter or the feed view is absent, the matching error text is printed
 * instead. Every read goes through text, which gives an empty string for an id the layout lacks,
 * so a partly built screen still prints.
 */
package com.zallevel.statuser;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.StubServer;

/**
 * Starts the app here: the stub server, then Robolectric as the host builds the launcher activity
 * the way Android does and the screen is printed once the feed has loaded.
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(HostRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		StubServer.start(Paths.get("stubs/data"));
		// The host runs each background task as it is started, then the UI thread's queue.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PostActivity activity = Robolectric.buildActivity(PostActivity.class).setup().get();
		// Running the main looper's queue until it is empty lets the loads' posted results reach
		// the views before anything is read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== " + text(activity.getSupportActionBar().getCustomView(), R.id.actionbar_title));
		if (activity.findViewById(R.id.counts_layout).getVisibility() == View.VISIBLE) {
			System.out.println(text(activity, R.id.counts_total_title) + text(activity, R.id.counts_total_num) + "   "
					+ text(activity, R.id.counts_today_title) + " " + text(activity, R.id.counts_today_num));
		}
		System.out.println("-- categories");
		ListAdapter categories = ((ListView) activity.findViewById(R.id.categories_listview)).getAdapter();
		// The null check in the loop condition turns the loop into a no-op when the list has no
		// adapter, which is the case the error line below prints.
		for (int i = 0; categories != null && i < categories.getCount(); i++) {
			View row = categories.getView(i, null, null);
			System.out.println(text(row, R.id.category_menu_name) + " (" + text(row, R.id.category_menu_count) + ")");
		}
		if (categories == null) {
			System.out.println(text(activity, R.id.categories_load_error));
		}
		System.out.println("-- feed");
		// post_listview wraps the real ListView; when the wrapper is null the feed section prints
		// the error text instead of rows.
		ListView feed = activity.post_listview != null ? activity.post_listview.getRefreshableView() : null;
		// The list's own adapter wraps the posts adapter with header and footer views; unwrapping
		// it keeps indexes on posts, so index 0 is the first post and not a header.
		ListAdapter posts = feed != null ? ((HeaderViewListAdapter) feed.getAdapter()).getWrappedAdapter() : null;
		// At most five rows are printed: with 25 posts loaded, Math.min(5, 25) is 5, and with 3
		// posts all 3 print.
		for (int i = 0; posts != null && i < Math.min(5, posts.getCount()); i++) {
			View row = posts.getView(i, null, feed);
			System.out.println("[" + text(row, R.id.post_category_name) + "] " + text(row, R.id.post_content) + "\n    "
					+ text(row, R.id.post_author_login) + ", " + text(row, R.id.post_date));
		}
		if (feed == null) {
			System.out.println(text(activity, R.id.error_text));
		}
		StubServer.stop();
	}

	private static String text(Object parent, int id) {
		// A View parent is searched among its children; any other object must be the PostActivity,
		// or the cast throws.
		View view = parent instanceof View ? ((View) parent).findViewById(id) : ((PostActivity) parent).findViewById(id);
		// A missing view gives an empty string, so a layout without that id prints a blank part
		// instead of throwing.
		return view != null ? String.valueOf(((TextView) view).getText()) : "";
	}
}
