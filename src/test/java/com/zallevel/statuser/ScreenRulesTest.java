/*
 * Checks the rules behind the widget, the device report, share links, the profile screen and
 * Statuser's helpers. The widget is driven by broadcasts as a home screen sends them, and
 * widgetFetches counts the widget status requests the stub server has received. Share links are
 * read from the intent each share row starts, and each profile is opened with a profile_id extra.
 */
package com.zallevel.statuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

import stub.StubServer;

/** The rules that sharing, profiles, the widget and the app's helpers rest on. */
public class ScreenRulesTest extends AppHost {

	long widgetFetches() {
		// The stub server keeps every request URL for the whole test, so this counts all widget
		// fetches made so far.
		return StubServer.requests().stream().filter(r -> r.contains("method=getWidgetPosts")).count();
	}

	@Test
	public void widgetQueueRefillsAndBackgroundsCycle() {
		View widget = null;
		// Each update shows the next status over the next widget_list background, 1 to 5 in turn,
		// each looked up by its name.
		for (int update = 1; update <= 5; update++) {
			widget = broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			assertEquals(Statuser.getResId("widget_list_" + update, R.drawable.class), background(widget));
		}
		// ten statuses were fetched; with five left the queue is filled again
		assertEquals(2, widgetFetches());
		// The sixth update wraps the background back to widget_list_1 and shows a status from the
		// refilled queue without another fetch.
		widget = broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		assertEquals(R.drawable.widget_list_1, background(widget));
		assertEquals("Когда любишь, даже ожидание становится приятным.", text(widget.findViewById(R.id.widget_content)));
		assertEquals(2, widgetFetches());
	}

	String reportedModel() {
		// Enabling the widget makes it send a report; the model is cut out of that request, up to
		// the next comma or closing brace.
		broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
		String report = StubServer.requests().get(StubServer.requests().size() - 1);
		assertTrue(report.contains("version_code=1"));
		return report.replaceAll(".*model=([^,}]*).*", "$1");
	}

	@Test
	public void widgetReportNamesTheDevice() {
		ShadowBuild.setManufacturer("acme");
		ShadowBuild.setModel("acme X1");
		// The manufacturer goes before the model unless the model already starts with it, and the
		// first letter is capitalized: acme with acme X1 gives Acme X1, acme with X1 gives Acme
		// X1, and Acme with Acme x1 stays Acme x1.
		assertEquals("Acme X1", reportedModel());
		ShadowBuild.setModel("X1");
		assertEquals("Acme X1", reportedModel());
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Acme x1");
		assertEquals("Acme x1", reportedModel());
	}

	Uri shared(String provider, String content) {
		// The post is passed as a map of strings; the share row for the provider is found by its
		// id name through getResId.
		HashMap<String, String> post = new HashMap<String, String>();
		post.put("id", "7");
		post.put("content", content);
		post.put("category_title", "Статусы про жизнь");
		post.put("category_alt_name", "life");
		ShareDialog dialog = new ShareDialog(activity);
		dialog.setPostMap(post);
		dialog.show();
		dialog.findViewById(Statuser.getResId("share_" + provider + "_layout", R.id.class)).performClick();
		// Each share row starts an activity whose data URI carries the share parameters.
		return shadowOf(activity).getNextStartedActivity().getData();
	}

	static String chars(int count) {
		return "ж".repeat(count);
	}

	@Test
	public void shareUrlsFollowContentLength() {
		launch();
		// Each service has a length limit. Up to 255 characters VK takes the content as the title;
		// past it the category title becomes the title and the content the description. Mail's
		// limit is 399, and Twitter's is 140, past which the text becomes the category title
		// followed by the post link.
		assertEquals(chars(255), shared("vk", chars(255)).getQueryParameter("title"));
		Uri vk = shared("vk", chars(256));
		assertEquals("Статусы про жизнь", vk.getQueryParameter("title"));
		assertEquals(chars(256), vk.getQueryParameter("description"));
		assertEquals("http://shared-posts.example/life/status/7/", vk.getQueryParameter("url"));

		assertEquals(chars(399), shared("mail", chars(399)).getQueryParameter("description"));
		Uri mail = shared("mail", chars(400));
		assertEquals("Статусы про жизнь", mail.getQueryParameter("description"));
		assertEquals("Статусы про жизнь", mail.getQueryParameter("title"));

		assertEquals(chars(140), shared("twitter", chars(140)).getQueryParameter("text"));
		assertEquals("Статусы про жизнь http://shared-posts.example/life/status/7/", shared("twitter", chars(141)).getQueryParameter("text"));
		assertEquals("http://shared-posts.example/user/ok/7/", shared("odnoklassniki", "Статус").getQueryParameter("st._surl="));
	}

	ProfileActivity profile(int id) {
		Intent intent = new Intent(app(), ProfileActivity.class).putExtra("profile_id", id);
		// setup takes the activity through creation to resume, and idle lets the profile load
		// finish before anything is read.
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		idle();
		return profile;
	}

	@Test
	public void profileFieldsGreyWhenEmpty() {
		launch();
		// Empty profile fields are drawn in this grey, while the location and social icons are
		// hidden instead.
		int grey = Color.parseColor("#DAE5E8");
		ProfileActivity empty = profile(2);
		assertEquals(grey, ((TextView) empty.findViewById(R.id.profile_sex)).getCurrentTextColor());
		assertEquals(grey, ((TextView) empty.findViewById(R.id.profile_name)).getCurrentTextColor());
		assertEquals(grey, ((TextView) empty.findViewById(R.id.profile_birth_year)).getCurrentTextColor());
		assertEquals(View.GONE, empty.findViewById(R.id.profile_location_icon).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.vk_profile_icon).getVisibility());
		// A width of 64 shows that a loaded bitmap has been set on the photo view.
		assertEquals(64, bitmapWidth(empty.findViewById(R.id.profile_photo)));

		ProfileActivity full = profile(1);
		assertEquals("женский", text(full.findViewById(R.id.profile_sex)));
		assertFalse(grey == ((TextView) full.findViewById(R.id.profile_name)).getCurrentTextColor());
		assertEquals(View.VISIBLE, full.findViewById(R.id.profile_is_online).getVisibility());
		assertEquals(View.VISIBLE, full.findViewById(R.id.facebook_profile_icon).getVisibility());
		full.findViewById(R.id.odnoklassniki_profile_icon).performClick();
		assertEquals("http://ok.example/marina", shadowOf(full).getNextStartedActivity().getDataString());

		// An unknown profile id gives the error text.
		assertEquals("Не удалось загрузить профайл, повторите попытку позже.", text(profile(99).findViewById(R.id.error_text)));
	}

	@Test
	public void helpers() {
		// equalsIgnoreCase treats two nulls as equal and a null and a string as unequal; it
		// ignores case in Cyrillic as well and does not trim spaces.
		assertTrue(Statuser.equalsIgnoreCase(null, null));
		assertFalse(Statuser.equalsIgnoreCase(null, "любовь"));
		assertFalse(Statuser.equalsIgnoreCase("любовь", null));
		assertTrue(Statuser.equalsIgnoreCase("ЛюбовЬ", "любовь"));
		assertFalse(Statuser.equalsIgnoreCase("любовь ", "любовь"));
		assertEquals(R.id.share_vk_layout, Statuser.getResId("share_vk_layout", R.id.class));
		// A name with no matching field gives -1.
		assertEquals(-1, Statuser.getResId("share_none_layout", R.id.class));
	}
}
