/*
 * Decides when to ask the user for a store review and builds that dialog, keeping its state in the
 * hosting activity's private preferences. isTimeToShow combines a forever-disabled flag, a minimum
 * launch count, a stored checkpoint launch and connectivity. getDialog's buttons either set the
 * flag or move the checkpoint.
 */
package common;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.zallevel.statuser.R;

public class ReviewManager {

	private final String REVIEW_CHECKPOINT_PK = "review_checkpoint";
	private final String REVIEW_DISABLED_FOREVER_PK = "review_disabled_forever";
	/**
	 * Used twice: as the minimum launch count before any prompt, and as the delay added after a
	 * declined prompt.
	 */
	private final int REVIEW_REMINDER_INTERVAL = 10;
	/**
	 * Read once at construction, so a checkpoint saved by the cancel button only takes effect for
	 * a new instance.
	 */
	private final int reviewCheckpoint;
	private SharedPreferences sPref;

	ReviewManager() {
		sPref = ((BaseActivity) BaseActivity.c)
				.getPreferences(Context.MODE_PRIVATE);
		reviewCheckpoint = sPref.getInt(REVIEW_CHECKPOINT_PK, 0);
	}

	public final boolean isTimeToShow() {
		// Example with no checkpoint stored: launch 10 fails (10 > 10 is false) and launch 11
		// passes if online; with checkpoint 23, launches 11 to 22 fail and 23 passes.
		return (!sPref.getBoolean(REVIEW_DISABLED_FOREVER_PK, false))
				&& (BaseActivity.launch_count > REVIEW_REMINDER_INTERVAL)
				&& ((reviewCheckpoint == 0)
						|| (reviewCheckpoint <= BaseActivity.launch_count))
				&& BaseActivity.isOnline();
	}

	final AlertDialog.Builder getDialog() {

		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		LinearLayout linearLayout = new LinearLayout(BaseActivity.c);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setLayoutParams(linearLayoutParams);
		linearLayout.setPadding(10, 0, 10, 0);

		LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// The checkbox is only consulted by the cancel button; the review button ignores it.
		final CheckBox checkBox = new CheckBox(BaseActivity.c);
		checkBox.setText("Не показывать больше");
		checkBox.setLayoutParams(checkBoxParams);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			checkBox.setTextColor(Color.BLACK);
		}
		else {
			checkBox.setTextColor(Color.WHITE);
		}
		linearLayout.addView(checkBox);

		AlertDialog.Builder ad = new AlertDialog.Builder(BaseActivity.c);

		ad.setIcon(R.drawable.google_play)
				.setView(linearLayout)
				.setTitle("Поделитесь впечатлением")
				.setMessage(
						"Мы вложили немало усилий и средств, чтобы Вы бесплатно наслаждались качественным приложением.\n"
								+ "\n"
								+ "Лучший способ отблагодарить нас - оставить свой отзыв, это не займет у Вас много времени.")
				.setPositiveButton(
						"Оставить отзыв",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Pressing the review button disables the prompt for good,
								// whatever the checkbox says.
								sPref.edit().putBoolean(
										REVIEW_DISABLED_FOREVER_PK, true)
										.commit();
								Intent intent = new Intent(
										Intent.ACTION_VIEW);
								intent.setData(Uri
										.parse("market://details?id="
												+ BaseActivity.c
														.getApplicationContext()
														.getPackageName()));
								// Without a store app, the web store page opens instead.
								try {
									BaseActivity.c.startActivity(intent);
								} catch (ActivityNotFoundException e) {
									BaseActivity.c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
											+ BaseActivity.c.getApplicationContext().getPackageName())));
								}
							}
						})
				.setNegativeButton(
						"Отмена", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Checked means never ask again; unchecked postpones the prompt.
								if (checkBox.isChecked()) {
									sPref.edit()
											.putBoolean(
													REVIEW_DISABLED_FOREVER_PK,
													true).commit();
								} else {
									// The next prompt waits REVIEW_REMINDER_INTERVAL + 1 launches:
									// declined at launch 12 gives checkpoint 23, so it shows again
									// from launch 23.
									int newReviewCheckpoint = BaseActivity.launch_count
											+ 1 + REVIEW_REMINDER_INTERVAL;
									sPref.edit()
											.putInt(REVIEW_CHECKPOINT_PK,
													newReviewCheckpoint)
											.commit();
								}
							}
						}).setCancelable(false);

		return ad;

	}

}
