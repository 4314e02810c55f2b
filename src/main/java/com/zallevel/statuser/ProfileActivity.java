/*
 * Shows one user's profile. onCreate calls beforeExecute, which reads the profile id from the
 * launching intent and starts a LoadProfile task. That task fetches the JSON through ProfileModel
 * into the shared profile field off the UI thread. Its onPostExecute then either builds the screen
 * through afterExecute or shows an error, and the error's refresh view calls beforeExecute again.
 * The id, profile and profile_icons_layout fields carry state between these steps.
 * profile_icons_layout is set only once afterExecute has inflated the layout, and orientation
 * changes read it to place the social icons.
 */
package com.zallevel.statuser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends MainActivity {
	/**
	 * Profile id read from the launching intent under PROFILE_EXTRA_KEY; it is 0 when the extra is
	 * absent and is passed to the model as is.
	 */
	private int id = 0;
	ProfileModel profile_model;
	/**
	 * Written by LoadProfile on its background thread, then read on the UI thread by afterExecute
	 * and by the link click handlers, so a click uses whatever the latest load stored.
	 */
	private JSONObject profile;
	ImageLoader flag_image_loader;
	LinearLayout profile_icons_layout;
	Intent intent;


	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		beforeExecute();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super.onBackPressed so the closing animation pair replaces the default
		// transition for this activity's exit.
		overridePendingTransition(R.anim.profile_close_first, R.anim.profile_close_second);
		
	}
	/**
	 * Entry point for the first load and for each retry from the error view; a new LoadProfile is
	 * built each time because an AsyncTask instance can be executed only once.
	 */
	void beforeExecute(){
		setActionBarData("Пользователь", true);
		id = getIntent().getIntExtra(PROFILE_EXTRA_KEY, 0);
		new LoadProfile().execute();
	}
	
	//  приходится делать так из-за того, что в разных ориентациях действуют разные гравитиции
	void updateProfileSocialGravity(){
		// Portrait pushes the icons to the right, and any other orientation value pushes them to
		// the left.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			profile_icons_layout.setGravity(Gravity.RIGHT);
		} else {
			profile_icons_layout.setGravity(Gravity.LEFT);
		}
		
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// profile_icons_layout stays null until afterExecute has inflated the profile layout, so a
		// rotation during loading or after an error is skipped here and the gravity is set when
		// the layout is built.
		if(profile_icons_layout != null){
			updateProfileSocialGravity();
		}
	}
	/**
	 * Called only from onPostExecute when profile holds a non-empty object; it swaps in the
	 * profile layout between contentFadeOut and contentFadeIn, then fills each view from profile.
	 */
	void afterExecute(){
		contentFadeOut();
		setupLayout(R.layout.profile);
		profile_icons_layout = (LinearLayout) findViewById(R.id.profile_icons_layout);
		updateProfileSocialGravity();
		// Colour used to grey out a field whose value is empty, leaving the layout's own text in
		// that view.
		String info_not_found = "#DAE5E8";
		ImageView profile_photo = (ImageView) findViewById(R.id.profile_photo);
		TextView profile_login = (TextView) findViewById(R.id.profile_login);
		profile_login.setTypeface(Statuser.getRoboto("bold"));
		TextView profile_time_after_registration = (TextView) findViewById(R.id.profile_time_after_registration);
		profile_time_after_registration.setTypeface(Statuser.getRoboto("regular"));
		TextView profile_posts_count = (TextView) findViewById(R.id.profile_posts_count);
		profile_posts_count.setTypeface(Statuser.getRoboto("bold"));
		TextView profile_name = (TextView) findViewById(R.id.profile_name);
		TextView profile_location = (TextView) findViewById(R.id.profile_location);
		ImageView profile_location_icon = (ImageView) findViewById(R.id.profile_location_icon);
		TextView profile_birth_year = (TextView) findViewById(R.id.profile_birth_year);
		TextView profile_sex = (TextView) findViewById(R.id.profile_sex);
		profile_name.setTypeface(Statuser.getRoboto("regular"));
		profile_location.setTypeface(Statuser.getRoboto("regular"));
		profile_birth_year.setTypeface(Statuser.getRoboto("regular"));
		profile_sex.setTypeface(Statuser.getRoboto("regular"));
		((TextView) findViewById(R.id.profile_name_title)).setTypeface(Statuser.getRoboto("regular"));
		((TextView) findViewById(R.id.profile_location_title)).setTypeface(Statuser.getRoboto("regular"));
		((TextView) findViewById(R.id.profile_birth_year_title)).setTypeface(Statuser.getRoboto("regular"));
		((TextView) findViewById(R.id.profile_sex_title)).setTypeface(Statuser.getRoboto("regular"));
		((TextView) findViewById(R.id.profile_about_title)).setTypeface(Statuser.getRoboto("regular"));
		TextView profile_about = (TextView) findViewById(R.id.profile_about);
		profile_about.setTypeface(Statuser.getRoboto("regular"));
		ImageView vk_profile_icon = (ImageView) findViewById(R.id.vk_profile_icon);
		ImageView odnoklassniki_profile_icon = (ImageView) findViewById(R.id.odnoklassniki_profile_icon);
		ImageView facebook_profile_icon = (ImageView) findViewById(R.id.facebook_profile_icon);
		// Each getString throws JSONException when its key is absent, which skips every later
		// field in this block; contentFadeIn still runs after the catch.
		try {
			// A photo value of the text "null" means no photo, and then a bundled image with
			// corners rounded to 7 pixels is shown instead.
			if(!profile.getString("photo").equals("null")){
				photo_image_loader.DisplayImage(profile.getString("photo"), profile_photo);
			} else {
				profile_photo.setImageBitmap(getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_no_profile_photo), 7));
			}
			profile_login.setText(profile.getString("login"));
			profile_time_after_registration.setText(profile.getString("time_after_registration"));
			profile_posts_count.setText(profile.getString("posts_count"));
			if(profile.getString("name").length() > 0){
				profile_name.setText(profile.getString("name"));
			} else {
				profile_name.setTextColor(Color.parseColor(info_not_found));
			}
			if(profile.getString("location").length() > 0){
				profile_location.setText(profile.getString("location"));
			} else {
				profile_location.setTextColor(Color.parseColor(info_not_found));
			}
			if(profile.getString("birth_year").length() > 0){
				profile_birth_year.setText(profile.getString("birth_year"));
			} else {
				profile_birth_year.setTextColor(Color.parseColor(info_not_found));
			}
			// "0" greys the field; "2" picks the first label, and any other value, for example
			// "1", picks the second.
			if(!profile.getString("sex").equals("0")){
				if(profile.getString("sex").equals("2")){
					profile_sex.setText("мужской");
				} else {
					profile_sex.setText("женский");
				}
			} else {
				profile_sex.setTextColor(Color.parseColor(info_not_found));
			}
			// When a flag image address is present it is loaded with its own ImageLoader, and the
			// location text gets 9 pixels of left padding to leave a gap after the now visible
			// icon.
			if(profile.getString("location_icon").length() > 0){
				flag_image_loader = new ImageLoader(this);
				flag_image_loader.DisplayImage(profile.getString("location_icon"), profile_location_icon);
				profile_location.setPadding(9, 0, 0, 0);
				profile_location_icon.setVisibility(View.VISIBLE);
			}
			if(profile.getString("is_online").equals("yes")) {
		    	TextView profile_is_online = (TextView) findViewById(R.id.profile_is_online);
		    	profile_is_online.setVisibility(View.VISIBLE);
		    }
			
			// Each social icon stays hidden unless its link is non-empty, and its click handler
			// reads the link from profile again at tap time.
			if(profile.getString("vk_link").length() > 0) {
				vk_profile_icon.setVisibility(View.VISIBLE);
				vk_profile_icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							openSocialLink(profile.getString("vk_link"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
			if(profile.getString("odnoklassniki_link").length() > 0) {
				odnoklassniki_profile_icon.setVisibility(View.VISIBLE);
				odnoklassniki_profile_icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							openSocialLink(profile.getString("odnoklassniki_link"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
			
			if(profile.getString("facebook_link").length() > 0) {
				facebook_profile_icon.setVisibility(View.VISIBLE);
				facebook_profile_icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							openSocialLink(profile.getString("facebook_link"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
			
			// The lighter colour is applied only when there is text, so an empty about field keeps
			// the layout's default look.
			if(profile.getString("about").length() > 0) {
				profile_about.setTextColor(Color.parseColor("#B6CBD1"));
				profile_about.setText(profile.getString("about"));
			}
			
			Statuser.sendScreenView("Пользователь №" + profile.getString("id") + " (" + profile.getString("login") + ")");
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		contentFadeIn();
	}
	
	/**
	 * Opens url in any app handling ACTION_VIEW; the return in the catch means the hint about
	 * going back is shown only after an app has actually started.
	 */
	private void openSocialLink(String url){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// A link that no app on the phone opens is left unopened.
		try {
			startActivity(browserIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			return;
		}
		Toast.makeText(this, "Для возвращения в приложение просто вернитесь назад", Toast.LENGTH_LONG).show();
	}

	/**
	 * Runs ProfileModel.get off the UI thread, while onPreExecute and onPostExecute run on the UI
	 * thread around it, so views are touched only in those two.
	 */
	class LoadProfile extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			onInit(false, false);
			
			profile_model = new ProfileModel();
			profile_model.setId(id);
			// A null or empty result here is treated as a failed load in onPostExecute.
			profile = profile_model.get();
			
		    return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			beforeInit(false);
			if(profile != null && profile.length() != 0){
				afterExecute();
			} else {
				// The message depends on connectivity: with a network it asks to retry later, and
				// without one it names the missing internet connection.
				if(isNetworkConnected()){
					showError("Не удалось загрузить профайл, повторите попытку позже.");
				} else {
					showError("Невозможно загрузить профайл, отсутствует подключение к интернету.");
				}
				// Tapping the retry view calls beforeExecute, which starts a fresh LoadProfile
				// with the same id.
				TextView error_refresh = (TextView) findViewById(R.id.error_refresh);
				error_refresh.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						beforeExecute();
					}
				});
				clearActionBarData();	
			}
			// Runs on both the success and the error path.
			hideLoading();
		}
	}
	/**
	 * Returns a new bitmap the size of the input with its corners cut to a radius of px pixels. An
	 * opaque rounded rectangle is drawn first, then SRC_IN draws the source only where that shape
	 * already has alpha, so pixels outside it stay transparent. For example, px 7 on a 100x100
	 * image keeps the whole square except arcs of radius 7 at the four corners; ARGB_8888 is what
	 * lets those corners hold transparency.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int px) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
		bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		
		// Only this colour's full alpha matters, since SRC_IN replaces its RGB with the source
		// pixels.
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = px;

		paint.setAntiAlias(true);
		// Clears the canvas to fully transparent so that everything outside the rounded shape ends
		// with alpha 0.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
}
