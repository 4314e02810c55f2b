/*
 * Drives the feed through the launched PostActivity against the stub server and checks what a user
 * would see: titles, counters, rows, paging, pull to refresh, bookmarks, search and error texts.
 * Each test starts from the fresh process that AppHost's setup gives, so remembered positions and
 * loaded categories last only within one test. The helpers open a category as a tap on the menu
 * does, and read post ids from the activity's data array, which holds the loaded posts in feed
 * order.
 */
package com.zallevel.statuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** The feed's jobs, each from the launcher as a user drives it. */
public class FeedTest extends AppHost {

	ListView categoryList() {
		return (ListView) activity.findViewById(R.id.categories_listview);
	}

	/** Taps the category menu's row for this category id and hands the started intent on. */
	void openCategory(int category_id) {
		// The home item opens the sliding menu first, as a user's tap would, before a row is
		// clicked.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		for (int i = 0; i < categoryList().getCount(); i++) {
			// Rows are matched by the id field of their JSON item and not by index, because the
			// menu is ordered by the categories' position rather than by id.
			if (((JSONObject) categoryList().getItemAtPosition(i)).optInt("id") == category_id) {
				shadowOf(categoryList()).performItemClick(i);
			}
		}
		// The click starts an activity instead of changing this one; deliver hands that intent
		// back through newIntent, so the same PostActivity loads the category.
		deliver();
	}

	int postId(int index) {
		// An index past the end of data makes optJSONObject give null, and the optInt call on it
		// then throws NullPointerException.
		return activity.data.optJSONObject(index).optInt("id");
	}

	@Test
	public void mainFeed() {
		launch();
		assertEquals("Все статусы", text(R.id.actionbar_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.counts_layout).getVisibility());
		// 66 and +4 are the stub data's total and today counts; pullToRefresh checks that one new
		// post raises them to 67 and +5.
		assertEquals("66", text(R.id.counts_total_num));
		assertEquals("+4", text(R.id.counts_today_num));
		// A page holds 25 posts, which the paging test builds on: a second page makes 50, and a
		// third brings the remaining 16 for the total of 66.
		assertEquals(25, activity.data.length());
		View row = rows().get(0);
		assertEquals("Жизнь", text(row.findViewById(R.id.post_category_name)));
		assertEquals("Алексей_К", text(row.findViewById(R.id.post_author_login)));
		assertEquals("Счастье — это путь, а не пункт назначения.", text(row.findViewById(R.id.post_content)));
		assertTrue(text(row.findViewById(R.id.post_date)).matches("\\d\\d\\.\\d\\d\\.\\d{4} 16:18"));
		// the images from the server, not the splashes
		assertEquals(40, bitmapWidth(row.findViewById(R.id.post_category_icon)));
		assertEquals(48, bitmapWidth(row.findViewById(R.id.post_author_photo)));
	}

	@Test
	public void categoryMenu() {
		launch();
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(activity.categories_sliding.isMenuShowing());
		// A null convert view makes the adapter build a fresh row, so the check does not depend on
		// what is laid out on screen.
		View first = categoryList().getAdapter().getView(0, null, categoryList());
		assertEquals("Жизнь", text(first.findViewById(R.id.category_menu_name)));
		assertEquals("14", text(first.findViewById(R.id.category_menu_count)));
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertFalse(activity.categories_sliding.isMenuShowing());

		// Category 3 is the third row of the menu, so the checked position below is 2, counting
		// from zero.
		openCategory(3);
		assertEquals("Юмор", text(R.id.actionbar_title));
		assertEquals(13, activity.data.length());
		for (int i = 0; i < activity.data.length(); i++) {
			assertEquals(3, activity.data.optJSONObject(i).optInt("category"));
		}
		assertEquals(2, categoryList().getCheckedItemPosition());
	}

	@Test
	public void categoryMenuErrors() {
		// Stopping the server before launch makes the category load fail with the bad-server text.
		// Turning the network off then gives the bad-client text on retry, so the two texts tell a
		// dead server from a missing connection.
		StubServer.stop();
		launch();
		assertEquals(View.GONE, categoryList().getVisibility());
		assertEquals(activity.getString(R.string.categories_load_bad_server), text(R.id.categories_load_error));

		network(false);
		// The refresh button retries the load; idle lets the retried load finish before the text
		// is read.
		activity.findViewById(R.id.error_refresh).performClick();
		idle();
		assertEquals(activity.getString(R.string.categories_load_bad_client), text(R.id.categories_load_error));
	}

	@Test
	public void paging() throws Exception {
		launch();
		// Scrolling past post 20 of the 25 loaded makes the feed fetch the next page, which brings
		// the total to 50.
		scrollTo(20);
		assertEquals(50, activity.data.length());
		// The next page is asked for after the last loaded post: ids run down from 66, so the 25th
		// post has id 42, that is 66 minus 24.
		assertTrue(StubServer.requests().get(StubServer.requests().size() - 1).contains("data[after_id]=42"));
		// the list's own footer and the paging one
		assertEquals(2, feed().getFooterViewsCount());

		// With the server stopped, reaching the end again fails, and the paging footer shows its
		// error row instead of loading.
		StubServer.stop();
		scrollTo(45);
		View error = activity.endless.findViewById(R.id.post_endless_error);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(activity.getString(R.string.posts_endless_load_bad_server), text(activity.endless.findViewById(R.id.post_endless_text)));

		StubServer.start(Paths.get("stubs/data"));
		// A click on the error row retries the page. The third page brings the last 16 posts,
		// making 66, and with nothing left to load the paging footer is removed, leaving only the
		// list's own footer.
		error.performClick();
		idle();
		assertEquals(66, activity.data.length());
		assertEquals(1, feed().getFooterViewsCount());
	}

	@Test
	public void pullToRefresh() {
		launch();
		// publish adds a post to category 2 on the stub server and returns its new id, which the
		// pull must bring to the top.
		int id = StubServer.publish(2, 1, "Новый статус о жизни");
		pull();
		assertEquals(id, postId(0));
		// One new post on top of the first page's 25 makes 26, and each counter rises by one.
		assertEquals(26, activity.data.length());
		assertEquals("67", text(R.id.counts_total_num));
		assertEquals("+5", text(R.id.counts_today_num));

		StubServer.stop();
		// With the server stopped, a failed pull is reported through a toast.
		pull();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Произошла ошибка при получении нового материала"));
	}

	@Test
	public void pullToRefreshEmptyCategory() throws Exception {
		// the server's data with a sixth category that has no statuses yet
		Path data = Files.createTempDirectory("stub").resolve("data");
		Files.createDirectory(data);
		// The data folder is a fresh copy of the stub tables, while the images and tls folders
		// beside it link to the shared ones, so the appended row changes the categories for this
		// test only.
		for (String folder : new String[] {"images", "tls"}) {
			Files.createSymbolicLink(data.resolveSibling(folder), Paths.get("stubs", folder).toAbsolutePath());
		}
		for (String name : new String[] {"categories.tsv", "authors.tsv", "manual.tsv", "apps.tsv", "posts.tsv"}) {
			Files.copy(Paths.get("stubs/data", name), data.resolve(name));
		}
		Files.write(data.resolve("categories.tsv"), "6\tНовое\tНовые статусы\tnew\thttp://api-host.example/images/category_1.png\t6\tновое\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
		StubServer.stop();
		// The server is restarted on the copied folder, because the instance started in setup
		// serves the original data.
		StubServer.start(data);
		launch();
		openCategory(6);
		// The new category starts with no posts; the pull below must still bring in the post
		// published to it.
		assertEquals(0, activity.data.length());

		int id = StubServer.publish(6, 1, "Первый новый статус");
		pull();
		assertEquals(id, postId(0));
	}

	@Test
	public void positionRestore() {
		launch();
		openCategory(2);
		// The feed is left with post 5 at the top; its id is the position the category should
		// remember.
		scrollTo(5);
		int remembered = postId(5);
		// Leaving for another category and coming back makes the restore button appear for the
		// remembered position.
		openCategory(3);
		openCategory(2);
		View restore = activity.findViewById(R.id.restore);
		assertEquals(View.VISIBLE, restore.getVisibility());

		restore.performClick();
		idle();
		assertTrue(postId(0) < remembered);
		// After the restore, the first loaded post's id is exactly the remembered id minus five,
		// which is below the remembered one.
		assertEquals(remembered - 5, postId(0));
	}

	@Test
	public void bookmarks() {
		launch();
		rows().get(1).findViewById(R.id.post_favorite_layout).performClick();
		rows().get(0).findViewById(R.id.post_favorite_layout).performClick();
		// Bookmarks are stored with the last tapped first: tapping 65 and then 66 gives 66,65.
		assertEquals("66,65", activity.getPreferences(0).getString("favorite_items", ""));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite));
		// The bookmark item starts an activity; deliver passes it to the running screen, which
		// then shows the bookmarks.
		deliver();
		assertEquals("Закладки", text(R.id.actionbar_title));
		assertEquals("2", text(R.id.actionbar_count));
		assertEquals(66, postId(0));
		assertEquals(65, postId(1));

		View row = rows().get(0);
		row.findViewById(R.id.post_favorite_layout).performClick();
		// Removing a bookmark on the bookmarks screen animates its row, and the count in the
		// action bar drops at once.
		assertNotNull(row.getAnimation());
		assertEquals("1", text(R.id.actionbar_count));

		rows().get(1).findViewById(R.id.post_favorite_layout).performClick();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite));
		deliver();
		// With no bookmarks left, reopening the bookmarks shows the blank layout and a count of
		// zero.
		assertNotNull(activity.findViewById(R.id.favorite_blank_title));
		assertEquals("0", text(R.id.actionbar_count));
	}

	@Test
	public void bookmarksLastOneRemoved() {
		// 27 bookmarks, newest first: 66 down to 40
		StringBuilder ids = new StringBuilder();
		for (int id = 66; id >= 40; id--) {
			ids.append(id).append(",");
		}
		// The ids are written before launch under the preferences named PostActivity, the same
		// store that activity.getPreferences reads.
		app().getSharedPreferences("PostActivity", 0).edit().putString("favorite_items", ids.toString()).commit();
		launch();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite));
		deliver();
		// Bookmarks load in pages of 25, so the first page ends at id 42, that is 66 minus 24.
		assertEquals(25, activity.data.length());
		assertEquals(42, postId(24));

		// the first page's last row is unbookmarked, then the list scrolled to its end reloads
		feed().getAdapter().getView(24 + feed().getHeaderViewsCount(), null, feed()).findViewById(R.id.post_favorite_layout).performClick();
		// With 42 removed, loading the next page must neither repeat a row already shown nor bring
		// 42 back.
		scrollTo(20);
		Set<Integer> shown = new HashSet<Integer>();
		for (int i = 0; i < activity.data.length(); i++) {
			assertTrue(shown.add(postId(i)));
		}
		assertFalse(shown.contains(42));
		scrollTo(activity.data.length() - 5);
		// 26 is the 27 stored bookmarks less the one removed, so the whole list was reached with
		// nothing lost.
		assertEquals(26, activity.data.length());
	}

	@Test
	public void search() {
		launch();
		// A four-letter query is refused with a toast and starts no activity.
		activity.searchView.setQuery("жизн", true);
		assertEquals(activity.getString(R.string.search_query_minimum_length_toast), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A query that names a category offers to open it: the positive button opens category 1,
		// the negative one runs a plain search.
		activity.searchView.setQuery("Любовь", true);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(1, deliver().getIntExtra("category_id", 0));
		assertEquals("Любовь", text(R.id.actionbar_title));

		activity.searchView.setQuery("Любовь", true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		deliver();
		assertEquals("Поиск: Любовь", text(R.id.actionbar_title));
		assertEquals("3", text(R.id.actionbar_count));
		// The query finds three posts, and the count in the action bar matches the loaded rows.
		assertEquals(3, activity.data.length());

		// A search from the results screen again starts an activity, so its intent is delivered
		// too.
		activity.searchView.setQuery("счастье", true);
		deliver();
		assertEquals("6", text(R.id.actionbar_count));

		// A query with no matches shows the blank search layout.
		activity.searchView.setQuery("абракадабра", true);
		deliver();
		assertNotNull(activity.findViewById(R.id.search_blank_title));
	}

	@Test
	public void loadErrors() throws Exception {
		// The network and the server are switched one at a time: with no network the client text
		// shows, then with a network but no server the server text shows, and with both up the
		// first page of 25 loads.
		StubServer.stop();
		network(false);
		launch();
		assertEquals(activity.getString(R.string.posts_load_bad_client), text(R.id.error_text));

		network(true);
		activity.findViewById(R.id.error_refresh).performClick();
		idle();
		assertEquals(activity.getString(R.string.posts_load_bad_server), text(R.id.error_text));

		StubServer.start(Paths.get("stubs/data"));
		activity.findViewById(R.id.error_refresh).performClick();
		idle();
		assertEquals(25, activity.data.length());
	}
}
