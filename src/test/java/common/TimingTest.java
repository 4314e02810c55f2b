/*
 * Asks ReviewManager and ExchangeManager directly whether their dialogs are due at chosen launch
 * counts, with no screen started. Between calls the test writes preferences or cuts the network to
 * change the answer.
 */
package common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.zallevel.statuser.HostRunner;
import com.zallevel.statuser.PostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** When the review prompt and the exchange dialog are due. */
@RunWith(HostRunner.class)
public class TimingTest {

	SharedPreferences preferences;

	@Before
	public void activity() {
		// The managers find the activity through BaseActivity.c, so it must be set before any
		// manager is made; a built but not set-up activity suffices for its preferences.
		BaseActivity.c = Robolectric.buildActivity(PostActivity.class).get();
		preferences = ((BaseActivity) BaseActivity.c).getPreferences(Context.MODE_PRIVATE);
	}

	boolean reviewDue(int launch) {
		BaseActivity.launch_count = launch;
		return new ReviewManager().isTimeToShow();
	}

	boolean exchangeDue(int launch) {
		BaseActivity.launch_count = launch;
		return new ExchangeManager().isTimeToShow();
	}

	void offline() {
		shadowOf((ConnectivityManager) BaseActivity.c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void reviewAfterTenLaunchesUntilCheckpointOnline() {
		// With no checkpoint saved, the prompt is due only past ten launches.
		assertFalse(reviewDue(10));
		assertTrue(reviewDue(11));
		preferences.edit().putInt("review_checkpoint", 22).commit();
		assertFalse(reviewDue(21));
		assertTrue(reviewDue(22));
		// With no active network nothing is due, even at a count that was due just before.
		offline();
		assertFalse(reviewDue(22));
		preferences.edit().putBoolean("review_disabled_forever", true).commit();
		assertFalse(reviewDue(40));
	}

	@Test
	public void exchangeFifteenLaunchesAfterLastShow() {
		assertFalse(exchangeDue(15));
		assertTrue(exchangeDue(16));
		// Shown at 16, the dialog is next due 16 launches on: 31 is too early and 32 is due.
		preferences.edit().putInt("exchange_last_shot_at_launch", 16).commit();
		assertFalse(exchangeDue(31));
		assertTrue(exchangeDue(32));
		offline();
		assertFalse(exchangeDue(32));
	}
}
