/*
 * Drives the app's screens end to end in Robolectric against the stub server, using helpers
 * inherited from AppHost such as launch, rows, idle and text. Each test acts by clicking real
 * views or calling menu and back handlers. It then checks what the shadows captured: the next
 * started Intent, the latest toast, the shown dialogs, the clipboard, StubServer's request log or
 * the recorded analytics hits. Review and exchange tests seed the launch counter with launchCount
 * before launch(), so the dialogs appear on a known launch. Tests that stop the server to reach an
 * error screen start it again on stubs/data before tapping retry.
 */
package com.zallevel.statuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.google.analytics.tracking.android.GoogleAnalytics;

import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/** Share, profile, help, widget, review, exchange and analytics, each from the start as a user drives it. */
public class ScreensTest extends AppHost {

	/**
	 * Exact titles that shown() matches: the review prompt, and the exchange dialog that offers
	 * the citations app.
	 */
	static final String REVIEW = "Поделитесь впечатлением";
	static final String CITATIONS = "Цитаты великих людей";

	/** Taps the first post's text, then the share dialog's provider; gives what the app started. */
	Intent share(String provider) {
		// The first row's text opens the share dialog; the provider row's id is looked up by the
		// name share_<provider>_layout, so provider must be one of those suffixes.
		rows().get(0).findViewById(R.id.post_content).performClick();
		ShadowDialog.getLatestDialog().findViewById(Statuser.getResId("share_" + provider + "_layout", R.id.class)).performClick();
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call sees only
		// what its own tap started; a provider that starts nothing, such as copy, gives null.
		return shadowOf(activity).getNextStartedActivity();
	}

	String clipboard() {
		// Text of the primary clip's first item; with nothing copied yet, getPrimaryClip is null
		// and this throws.
		return ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void share() {
		launch();
		// The first row's text, which both copy and the send intent must carry unchanged.
		String content = "Счастье — это путь, а не пункт назначения.";
		assertNull(share("copy"));
		assertEquals(content, clipboard());
		assertEquals("Статус скопирован в буфер обмена", ShadowToast.getTextOfLatestToast());

		Intent send = share("android_intent");
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(content, send.getStringExtra(Intent.EXTRA_TEXT));

		// Without the VK app installed, vk goes to a web share link.
		assertTrue(share("vk").getDataString().startsWith("http://m.vk.com/share.php?noparse=true"));
		// Compared with the query cleared; a second mail share below reads its url parameter.
		assertEquals("http://connect.mail.ru/share", share("mail").getData().buildUpon().clearQuery().build().toString());
		// share() already took the mail intent off the queue, so nothing is left there.
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertNull(mail);
		// Mail and Facebook get a page link in their url and u parameters, while Twitter gets the
		// text itself.
		assertEquals("http://shared-posts.example/life/status/66/", share("mail").getData().getQueryParameter("url"));
		assertEquals("http://shared-posts.example/user/fb/66/", share("facebook").getData().getQueryParameter("u"));
		assertEquals(content, share("twitter").getData().getQueryParameter("text"));

		// with the VK app on the phone, its own share screen gets the text
		ResolveInfo vk = new ResolveInfo();
		// Registered for a text/plain ACTION_SEND, so once it resolves, the vk share must address
		// that activity by component instead of the web link.
		vk.activityInfo = new ActivityInfo();
		vk.activityInfo.name = "com.vkontakte.android.SendActivity";
		vk.activityInfo.packageName = "com.vkontakte.android";
		vk.activityInfo.applicationInfo = new ApplicationInfo();
		vk.activityInfo.applicationInfo.packageName = "com.vkontakte.android";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), vk);
		Intent app = share("vk");
		assertEquals(new ComponentName("com.vkontakte.android", "com.vkontakte.android.SendActivity"), app.getComponent());
		// The text leads, followed by a blank line and whatever the app appends.
		assertTrue(app.getStringExtra(Intent.EXTRA_TEXT).startsWith(content + "\n\n"));
	}

	@Test
	public void authorProfile() throws Exception {
		launch();
		// Tapping the author login starts the profile with the author's id, 3 here, in the
		// profile_id extra.
		rows().get(0).findViewById(R.id.post_author_login).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(3, intent.getIntExtra("profile_id", 0));
		// Built from that captured intent, so the profile gets exactly the extras the list sent.
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		idle();
		assertEquals("Алексей_К", text(profile.findViewById(R.id.profile_login)));
		// Only the prefix is checked, because the stub server counts the years and months from
		// today's date.
		assertTrue(text(profile.findViewById(R.id.profile_time_after_registration)).startsWith("на сайте "));
		assertEquals("17", text(profile.findViewById(R.id.profile_posts_count)));
		assertEquals("Алексей", text(profile.findViewById(R.id.profile_name)));
		assertEquals("Минск", text(profile.findViewById(R.id.profile_location)));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_location_icon).getVisibility());
		assertEquals("1988", text(profile.findViewById(R.id.profile_birth_year)));
		assertEquals("мужской", text(profile.findViewById(R.id.profile_sex)));
		assertEquals("Пишу о жизни и немного шучу.", text(profile.findViewById(R.id.profile_about)));
		assertEquals(View.GONE, profile.findViewById(R.id.profile_is_online).getVisibility());
		assertEquals(View.GONE, profile.findViewById(R.id.facebook_profile_icon).getVisibility());
		profile.findViewById(R.id.vk_profile_icon).performClick();
		assertEquals("http://vk.example/alexey", shadowOf(profile).getNextStartedActivity().getDataString());
		// a phone with no app for the link
		shadowOf(app()).checkActivities(true);
		profile.findViewById(R.id.vk_profile_icon).performClick();
		assertNull(shadowOf(profile).getNextStartedActivity());
		shadowOf(app()).checkActivities(false);

		// With the server down the profile shows its error text; after a restart on stubs/data,
		// retry must load the profile in the same activity.
		StubServer.stop();
		profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		idle();
		assertEquals("Не удалось загрузить профайл, повторите попытку позже.", text(profile.findViewById(R.id.error_text)));
		StubServer.start(Paths.get("stubs/data"));
		profile.findViewById(R.id.error_refresh).performClick();
		idle();
		assertEquals("Алексей_К", text(profile.findViewById(R.id.profile_login)));
	}

	@Test
	public void help() throws Exception {
		launch();
		// The manual menu item starts ManualActivity; the server is stopped before the activity is
		// built, so its first load fails.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_manual));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		StubServer.stop();
		ManualActivity manual = Robolectric.buildActivity(ManualActivity.class, intent).setup().get();
		idle();
		assertEquals("Не удалось загрузить справку, повторите попытку позже.", text(manual.findViewById(R.id.error_text)));

		StubServer.start(Paths.get("stubs/data"));
		manual.findViewById(R.id.error_refresh).performClick();
		idle();
		// StubServer.start clears the request log, so entry 0 is the retry's call; the stub picks
		// the manual rows whose version equals data[version].
		assertTrue(StubServer.requests().get(0).contains("data[version]=1.0"));
		ExpandableListView list = (ExpandableListView) manual.findViewById(R.id.manual_list_view);
		assertEquals(4, list.getExpandableListAdapter().getGroupCount());
		// Group and child views are built straight from the adapter with no convertView, not
		// through a layout pass.
		View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
		assertEquals("Как добавить статус в закладки?", text(group.findViewById(R.id.textGroup)));
		list.expandGroup(0);
		View answer = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
		assertTrue(text(answer.findViewById(R.id.textChild)).startsWith("Нажмите на значок закладки"));
	}

	@Test
	public void widget() {
		// Each update broadcast shows the next widget post with the next background: the first
		// update gives the first post and widget_list_1, the second gives the post after it and
		// widget_list_2.
		View widget = broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		assertEquals("Счастье — это путь, а не пункт назначения.", text(widget.findViewById(R.id.widget_content)));
		assertEquals(R.drawable.widget_list_1, background(widget));

		widget = broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		assertEquals("Путь в тысячу километров начинается с первого шага.", text(widget.findViewById(R.id.widget_content)));
		assertEquals(R.drawable.widget_list_2, background(widget));

		// Copy takes the post now on the widget, the second one, not the first.
		broadcast(Widget.APPWIDGET_COPY);
		assertEquals("Путь в тысячу километров начинается с первого шага.", clipboard());
		assertEquals("Статус скопирован в буфер обмена", ShadowToast.getTextOfLatestToast());

		broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
		broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		// Enable and disable each log a report, so they are the last two requests, in that order.
		// A logged line is the path, a space, then the decoded query map, hence the space in the
		// prefix.
		String enabled = StubServer.requests().get(StubServer.requests().size() - 2);
		assertTrue(enabled.startsWith("/api/widgetReport/ "));
		assertTrue(enabled.contains("method=onEnabled"));
		assertTrue(enabled.contains("package_name=com.zallevel.statuser"));
		assertTrue(enabled.contains("version_code=1"));
		assertTrue(StubServer.requests().get(StubServer.requests().size() - 1).contains("method=onDisabled"));
	}

	@Test
	public void widgetOffline() {
		StubServer.stop();
		// With the server down, an update shows the offline message where a post would be.
		assertEquals("Подключение отсутствует.", text(broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE).findViewById(R.id.widget_content)));
	}

	/** The dialog with this title shown last, or null. */
	static AlertDialog shown(String title) {
		AlertDialog found = null;
		// Every shown dialog is scanned and the last match is kept; non-alert dialogs are skipped,
		// and String.valueOf turns a missing title into "null" instead of throwing.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				found = (AlertDialog) dialog;
			}
		}
		return found;
	}

	void launchCount(int count) {
		// Seeds the counter the app keeps in the PostActivity preferences; commit writes at once,
		// so the next launch() reads it. That launch then counts one more: in exchangeDialog a
		// seed of 15 is recorded as launch 16.
		app().getSharedPreferences("PostActivity", Context.MODE_PRIVATE).edit().putInt("app_launch_count", count).commit();
	}

	@Test
	public void reviewPrompt() {
		// Seeded 9, the launch counts 10, one short of the prompt; the second launch counts 11 and
		// shows it.
		launchCount(9);
		launch();
		assertNull(shown(REVIEW));

		launch();
		AlertDialog review = shown(REVIEW);
		// Declining sets the next checkpoint at launch 22.
		review.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(22, activity.getPreferences(0).getInt("review_checkpoint", 0));

		// Seeded 21, the launch counts 22, which reaches the checkpoint, so a new dialog object
		// appears.
		launchCount(21);
		launch();
		assertNotSame(review, review = shown(REVIEW));
		review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.zallevel.statuser", shadowOf(activity).getNextStartedActivity().getDataString());
		// After accepting, a further launch shows no new prompt, so shown() still returns the
		// accepted one.
		launch();
		assertSame(review, shown(REVIEW));
	}

	@Test
	public void reviewNeverAgain() {
		launchCount(10);
		launch();
		AlertDialog review = shown(REVIEW);
		// The never-again checkbox is the first child of the dialog's custom view and is found by
		// position.
		CheckBox box = (CheckBox) ((ViewGroup) shadowOf(review).getView()).getChildAt(0);
		box.setChecked(true);
		review.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Seeded 40, far past any checkpoint, and still nothing new appears.
		launchCount(40);
		launch();
		assertSame(review, shown(REVIEW));
	}

	@Test
	public void exchangeDialog() {
		// Seeded 15, the launch counts 16, when the exchange is due. The dialog is held until back
		// is pressed, and the activity stays open while it shows.
		launchCount(15);
		launch();
		assertNull(shown(CITATIONS));
		activity.onBackPressed();
		AlertDialog exchange = shown(CITATIONS);
		assertFalse(activity.isFinishing());
		View view = shadowOf(exchange).getView();
		assertTrue(text(view.findViewById(R.id.dialog_text)).startsWith("Тысячи цитат"));
		assertEquals(96, bitmapWidth(view.findViewById(R.id.app_icon)));
		assertEquals(View.VISIBLE, view.findViewById(R.id.rating).getVisibility());

		// Accepting opens the citations app's store page and reports the choice as the last
		// request. It saves the package and the launch it was shown at, then finishes the activity
		// that the back press began to close.
		exchange.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("market://details?id=com.example.citations", shadowOf(activity).getNextStartedActivity().getDataString());
		String report = StubServer.requests().get(StubServer.requests().size() - 1);
		assertTrue(report.startsWith("/api/exchange/createReport/ "));
		assertTrue(report.contains("final_package=com.example.citations") && report.contains("is_installed=1") && report.contains("not_show=0"));
		assertEquals("com.example.citations", activity.getPreferences(0).getString("exchange_last_package", ""));
		assertEquals(16, activity.getPreferences(0).getInt("exchange_last_shot_at_launch", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exchangeNeverAgain() {
		launchCount(15);
		launch();
		activity.onBackPressed();
		AlertDialog exchange = shown(CITATIONS);
		((CheckBox) shadowOf(exchange).getView().findViewById(R.id.never_show)).setChecked(true);
		exchange.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("com.example.citations", activity.getPreferences(0).getString("exchange_disabled_packages", ""));
		assertTrue(StubServer.requests().get(StubServer.requests().size() - 1).contains("not_show=1"));

		// Seeded 31, the launch counts 32, when the exchange is due again. The request now lists
		// the disabled package, the stub skips it, and the next app is offered instead.
		launchCount(31);
		launch();
		activity.onBackPressed();
		assertTrue(StubServer.requests().stream().anyMatch(r -> r.contains("disabled_packages=com.example.citations")));
		assertNotNull(shown("Анекдоты"));
	}

	@Test
	public void storePagesWithoutStore() {
		// a phone with a browser and no store app: review and install open the store's web page
		shadowOf(app()).checkActivities(true);
		// Only the https store pages resolve, to a dummy browser; with checkActivities on, a
		// market link would throw, so both dialogs must fall back to the web page.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.name = "Browser";
		browser.activityInfo.packageName = "browser";
		for (String app : new String[] {"com.zallevel.statuser", "com.example.citations"}) {
			shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + app)), browser);
		}
		// Seeded 15, one launch counts 16, which is enough for the review prompt now and, after
		// back, the exchange dialog.
		launchCount(15);
		launch();
		shown(REVIEW).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("https://play.google.com/store/apps/details?id=com.zallevel.statuser", shadowOf(activity).getNextStartedActivity().getDataString());

		activity.onBackPressed();
		shown(CITATIONS).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("https://play.google.com/store/apps/details?id=com.example.citations", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(StubServer.requests().get(StubServer.requests().size() - 1).contains("is_installed=1"));
	}

	@Test
	public void analytics() {
		launch();
		// Each action from here to the manual should leave a screen or event hit that the asserts
		// below look for.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		activity.searchView.setQuery("счастье", true);
		deliver();
		rows().get(0).findViewById(R.id.post_content).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.share_copy_layout).performClick();
		rows().get(0).findViewById(R.id.post_favorite_layout).performClick();
		rows().get(0).findViewById(R.id.post_author_login).performClick();
		Robolectric.buildActivity(ProfileActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_manual));
		Robolectric.buildActivity(ManualActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		idle();
		// Hits are searched as one string in the Tracker stub's TreeMap form: keys are sorted, so
		// &ea comes before &ec and &el, and pairs are joined by a comma and a space.
		String hits = hits().toString();
		assertTrue(hits.contains("&ea=add, &ec=favorite"));
		assertTrue(hits.contains("&cd=Пользователь №"));
		assertTrue(hits.contains("&cd=Справка"));
		assertTrue(hits.contains("&cd=Главная"));
		assertTrue(hits.contains("&cd=Категории"));
		assertTrue(hits.contains("&cd=Поиск"));
		assertTrue(hits.contains("&ea=good, &ec=search_query, &el=счастье"));
		assertTrue(hits.contains("&ea=copy, &ec=share"));

		// With trackingPreference set, another home press must add no hit.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("trackingPreference", true).commit();
		int count = hits().size();
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(count, hits().size());

		// the opt-out stays after a restart: a new process, its analytics fresh
		GoogleAnalytics.getInstance(null).setAppOptOut(false);
		((Statuser) app()).onCreate();
		launch();
		assertEquals(count, hits().size());
	}
}
