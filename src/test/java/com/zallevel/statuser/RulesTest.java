/*
 * Checks the app's model classes directly, mostly on an activity that is built but not started:
 * bookmark storage and paging, remembered category positions, matching queries to categories, the
 * parameters each kind of post list sends, the API's URL building and the category model's order.
 * Requests go to the stub server, and lastRequest reads the URL it received most recently. Failure
 * paths are tested by stopping the server partway through a test.
 */
package com.zallevel.statuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stub.StubServer;

/** The rules the feed's jobs rest on. */
public class RulesTest extends AppHost {

	PostActivity unstarted() {
		// The activity is built but never created; here it only serves as the context and the
		// holder of preferences.
		return Robolectric.buildActivity(PostActivity.class).get();
	}

	String lastRequest() {
		List<String> requests = StubServer.requests();
		return requests.get(requests.size() - 1);
	}

	@Test
	public void favoritesToggleStoreAndPage() {
		PostActivity activity = unstarted();
		Favorites favorites = new Favorites(activity);
		for (int id = 1; id <= 5; id++) {
			// Each new id goes to the front, so after 3 is removed the stored string reads
			// 5,4,2,1.
			assertEquals("added", favorites.toggle(id));
		}
		assertEquals("removed", favorites.toggle(3));
		assertEquals("5,4,2,1", activity.getPreferences(0).getString("favorite_items", ""));
		// A second Favorites over the same activity reads the stored string back, which shows that
		// the toggles were saved.
		assertEquals(4, new Favorites(activity).getCount());

		assertEquals("5,4", favorites.getIdsString(0, 2));
		assertEquals("5,4,2,1", favorites.getIdsString(0, 25));
		// a page from an id starts after it and holds up to the limit
		assertEquals("2,1", favorites.getIdsString(4, 2));
		// From id 2 only 1 follows; from id 1, the last, the page is empty.
		assertEquals("1", favorites.getIdsString(2, 25));
		assertEquals("", favorites.getIdsString(1, 25));
	}

	@Test
	public void categoryPositionsKeepOnlySetOnes() {
		CategoryPosition positions = new CategoryPosition(unstarted());
		assertNull(positions.get(4));
		positions.set(4, 0);
		// Setting position 0 stores nothing, so get still gives null; a negative category id gives
		// null too.
		assertNull(positions.get(4));
		positions.set(4, 57);
		assertEquals(Integer.valueOf(57), positions.get(4));
		assertNull(positions.get(-1));
	}

	@Test
	public void offerCategoryMatchesKeywordsOnly() {
		OfferCategory offer = new OfferCategory();
		// Case and surrounding spaces are ignored. A query that holds a category's keyword maps to
		// that category, while one that holds words of two categories maps to none, and null gives
		// null.
		assertEquals(Integer.valueOf(1), offer.getId("  ЛЮБОВЬ "));
		assertEquals(Integer.valueOf(4), offer.getId("про друзей"));
		assertNull(offer.getId("любовь и дружба"));
		assertNull(offer.getId(null));
	}

	@Test
	public void postModelParamsPerKind() {
		// A positive id requests a category's posts, -1 a list by ids and -2 a search.
		PostModel category = new PostModel(5);
		category.setAfterId(30);
		category.setBeforeId(60);
		category.getRequest();
		assertTrue(lastRequest().contains("method=getPostsByCategory"));
		assertTrue(lastRequest().contains("data[category]=5"));
		assertTrue(lastRequest().contains("data[after_id]=30"));
		// With both ids set, only after_id is sent.
		assertFalse(lastRequest().contains("before_id"));
		assertEquals(5, category.get().length());
		// the ids are cleared after a request, the category kept
		category.setBeforeId(60);
		category.getRequest();
		assertTrue(lastRequest().contains("data[before_id]=60"));
		assertFalse(lastRequest().contains("after_id"));

		PostModel ids = new PostModel(-1);
		ids.setIds("12,7");
		ids.getRequest();
		assertTrue(lastRequest().contains("method=getPostsByIds"));
		assertTrue(lastRequest().contains("data[ids]=12,7"));
		// A request by ids sends no limit.
		assertFalse(lastRequest().contains("data[limit]"));

		PostModel search = new PostModel(-2);
		assertEquals(6, search.getQueryCount("счастье"));
		search.setQuery("счастье");
		search.getRequest();
		assertTrue(lastRequest().contains("method=getPostsByQuery"));
		assertTrue(lastRequest().contains("data[query]=счастье"));
		assertEquals(6, search.get().length());

		StubServer.stop();
		search.getRequest();
		assertNull(search.get());
		// haveSomeError reports a failure once: the first call after it gives true, the next gives
		// false.
		assertTrue(search.haveSomeError());
		assertFalse(search.haveSomeError());
		assertEquals(-1, search.getQueryCount("счастье"));
	}

	@Test
	public void apiUrlCarriesRegularAndDataParamsOnce() {
		// Statuser.api is one shared instance, so the method and params set here go into the next
		// URL built from it.
		Api api = Statuser.api;
		api.setMethod("getCounters");
		api.setParam("limit", 5);
		api.setParam("query", "a b");
		String url = api.getRequestUrl();
		// Data params go out as data[name] with the brackets and spaces percent-encoded: limit 5
		// becomes data%5Blimit%5D=5, and a b becomes a%20b.
		assertTrue(url.startsWith("http://api-host.example/api/?method=getCounters&"));
		assertTrue(url.contains("version=1"));
		assertTrue(url.contains("key=statuser"));
		assertTrue(url.contains("data%5Blimit%5D=5"));
		assertTrue(url.contains("data%5Bquery%5D=a%20b"));
		// Building a URL clears the method and the data params, so a second call carries neither.
		String next = api.getRequestUrl();
		assertFalse(next.contains("data%5B"));
		assertFalse(next.contains("getCounters"));
	}

	@Test
	public void categoriesKeyedByIdAndSortedByPosition() throws Exception {
		CategoryModel model = new CategoryModel();
		// The model loads in its constructor, so haveSomeError can be checked right after new.
		assertFalse(model.haveSomeError());
		assertEquals("Юмор", model.getCategoryById(3).getString("name"));
		// getCategories is ordered by position, not by id; getSlidingListPositionById gives the
		// menu index, here 1 for id 1, and -1 for an unknown id.
		SparseArray<JSONObject> sorted = model.getCategories();
		assertEquals("Жизнь", sorted.valueAt(0).getString("name"));
		assertEquals("Любовь", sorted.valueAt(1).getString("name"));
		assertEquals(1, model.getSlidingListPositionById(1));
		assertEquals(-1, model.getSlidingListPositionById(9));

		StubServer.stop();
		CategoryModel failed = new CategoryModel();
		assertTrue(failed.haveSomeError());
		// With the server down, both models report an error and stay empty: no categories and a
		// zero total count.
		assertEquals(0, failed.getCount());
		CounterModel counters = new CounterModel();
		assertTrue(counters.haveSomeError());
		assertEquals(0, counters.counters_total);
	}
}
