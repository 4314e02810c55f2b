/*
 * Runs the main screen: a custom action bar, a panel of total and today counters, a sliding
 * category menu, and search, each of which opens PostActivity with a category id in the extras.
 * Shared data lives in static models (categories, counters, favorites, offer_category,
 * category_position), so it outlives any one activity instance; onInit creates or refreshes them
 * and beforeInit builds the sliding menu and counters panel from them, so onInit has to run first
 * for fresh data to show. The category extra carries 0 from the action bar tap, -1 for favorites,
 * -2 with a query for search, or a category's own "id" from the menu. onAppEnd drops the static
 * models except favorites.
 */
package com.zallevel.statuser;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import common.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements SearchView.OnQueryTextListener, ActionBar.OnNavigationListener, PopupMenu.OnMenuItemClickListener {
	/**
	 * SINGLE_TOP with CLEAR_TOP reuses a running PostActivity and removes activities above it
	 * rather than stacking a new copy, and NO_ANIMATION skips the transition.
	 */
	static final int     INTENT_POST_FLAGS = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
	/**
	 * The values sent under this key are 0 (action bar tap), -1 (favorites), -2 (search, with
	 * QUERY_EXTRA_KEY) or a category "id" taken from the menu row.
	 */
	static final String CATEGORY_EXTRA_KEY = "category_id"; 
	static final String    QUERY_EXTRA_KEY = "query";
	static final String PROFILE_EXTRA_KEY = "profile_id";
	/**
	 * These three keys record the tapped menu row, the first visible row index and that row's top
	 * offset in pixels, taken when a category is chosen.
	 */
	static final String SLIDING_POSITION_EXTRA_KEY = "category_sliding_position";
	static final String    SLIDING_INDEX_EXTRA_KEY = "category_sliding_index";
	static final String      SLIDING_TOP_EXTRA_KEY = "category_sliding_top";  

	View counts_layout;
	TextView counts_total;
	TextView counts_today;
	
	/**
	 * Static, so every MainActivity instance and any recreated one reads the same models; onAppEnd
	 * resets all of these except favorites.
	 */
	static CategoryModel categories;
	static CounterModel counters;
	static Favorites favorites;
	static OfferCategory offer_category;
	static CategoryPosition category_position;
	
	ImageLoader category_image_loader;
	ImageLoader photo_image_loader;

	ListView categories_listview;
	/**
	 * True only when the categories model exists and reports no error; it is set at the end of
	 * onInit.
	 */
	boolean categories_load;
	SlidingMenu categories_sliding;
	/**
	 * One-based index of the checked category, with -1 meaning none; CategoriesSliding checks list
	 * row categories_activated-1, so a value of 3 checks row 2.
	 */
	static int categories_activated = -1;

	ProgressDialog loading_progress;
	@SuppressLint("NewApi")
	void onAppStart() {
		beforeOpen();
	}
	
	MenuItem searchMenuItem;
	/**
	 * Nulls the shared models so the next launch rebuilds them, and ignores an
	 * IllegalStateException thrown by beforeClose.
	 */
	void onAppEnd() {
		categories = null;
		counters = null;
		offer_category = null;
		category_position = null;
		try {
			beforeClose();
		} catch (IllegalStateException e) { }
	}
	
	private ImageView actionbar_icon;
	private TextView actionbar_count;
	private TextView actionbar_title;
	private LinearLayout actionbar_layout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Counters may already be loaded by an earlier instance through the static model, so the
		// panel is filled right away instead of waiting for beforeInit.
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
		// counters init
		counts_layout = findViewById(R.id.counts_layout);
		counts_total = (TextView)findViewById(R.id.counts_total_num);
		counts_total.setTypeface(Statuser.getRoboto("bold"));
		counts_today = (TextView)findViewById(R.id.counts_today_num);
		counts_today.setTypeface(Statuser.getRoboto("bold"));
		((TextView)findViewById(R.id.counts_total_title)).setTypeface(Statuser.getRoboto("bold"));
		TextView counts_today_title = (TextView) findViewById(R.id.counts_today_title);
		counts_today_title.setTypeface(Statuser.getRoboto("bold"));
		// getScreenWidth returns pixels, so this fixed label replaces the layout's title text only
		// on displays 480 px wide or narrower.
		if(getScreenWidth() <= 480) {
			counts_today_title.setText("Сегодня");
		}
		if((counters != null) && (!counters.haveSomeError())) {
			counts_layout.setVisibility(View.VISIBLE);
			// The today value below gets a "+" only when it is positive, and negatives already
			// carry "-" from valueOf: 12 shows "+12", -3 shows "-3", 0 shows "0".
			counts_total.setText(String.valueOf(counters.counters_total));
			// check: plus or minus
			counts_today.setText(((counters.counters_today>0)?"+":"")+String.valueOf(counters.counters_today));
		}
		else counts_layout.setVisibility(View.GONE);
		// init action bar view
		initActionBar();
	}
	
	/**
	 * Inflates a new actionbar_view on every call but binds each field only while it is still
	 * null, then installs the inflated view as the custom action bar view with home-as-up on and
	 * the default title hidden.
	 */
	@SuppressLint("InflateParams")
	private void initActionBar() {
		// init custom action bar view
		LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.actionbar_view, null);
		// actionbar view single initialization
		if(actionbar_layout==null) {
            actionbar_layout = (LinearLayout) v.findViewById(R.id.actionbar_layout);
            // A tap on the title area first closes an open category menu and then opens
            // PostActivity with category 0.
            actionbar_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // close category menu
                    if(categories_sliding!=null && categories_sliding.isMenuShowing()) {
                        categories_sliding.toggle();
                    }
                    // go to new message layout
                    Intent intent = new Intent(MainActivity.this, PostActivity.class);
                    intent.putExtra(MainActivity.CATEGORY_EXTRA_KEY, 0);
                    intent.setFlags(INTENT_POST_FLAGS);
                    MainActivity.this.startActivity(intent);
                }
            });
        }
		if(actionbar_title==null) {
			actionbar_title = (TextView) v.findViewById(R.id.actionbar_title);
			actionbar_title.setTypeface(Statuser.getRoboto("condensed_regular"));
		}
		if(actionbar_icon==null)
			actionbar_icon = (ImageView) v.findViewById(R.id.actionbar_icon);
		if(actionbar_count==null) {
			actionbar_count = (TextView) v.findViewById(R.id.actionbar_count);
			actionbar_count.setTypeface(Statuser.getRoboto("bold"));
		}
		// set up custom action bar view
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false); // hide default title
		getSupportActionBar().setCustomView(v);
	}
	/**
	 * Requires initActionBar to have run, because every field used here must be bound; weight 1
	 * lets the title take the remaining width. The count is always hidden here, so
	 * setActionBarCount has to be called after this to show one.
	 */
	public void setActionBarData(String setText, boolean isShownIcon) {
		actionbar_title.setText(setText);
		actionbar_title.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		// Visibility is set only when it differs from the current state, which skips redundant
		// layout requests.
		if(isShownIcon && actionbar_icon.getVisibility() != View.VISIBLE)
			actionbar_icon.setVisibility(View.VISIBLE);
		else if(!isShownIcon && actionbar_icon.getVisibility() != View.GONE)
			actionbar_icon.setVisibility(View.GONE);
		if(actionbar_count.getVisibility() != View.GONE)
			actionbar_count.setVisibility(View.GONE);
	}
	/**
	 * Shows the number in the count badge and makes the badge visible; clearActionBarData or
	 * setActionBarData hide it again.
	 */
	public void setActionBarCount(int count) {
		actionbar_count.setText(String.valueOf(count));
		if(actionbar_count.getVisibility() != View.VISIBLE)
			actionbar_count.setVisibility(View.VISIBLE);
	}
	/**
	 * Hides the count and icon and empties the title, leaving the action bar blank.
	 */
	public void clearActionBarData() {
		if(actionbar_count.getVisibility() != View.GONE)
			actionbar_count.setVisibility(View.GONE);
		if(actionbar_icon.getVisibility() != View.GONE)
			actionbar_icon.setVisibility(View.GONE);
		actionbar_title.setText("");
	}
	
	/**
	 * Favorites and offer_category are static and created once per process, while the image
	 * loaders are instance fields and are created for each activity. Categories are rebuilt when
	 * missing, when errored, or on a new launch. Counters are rebuilt only when an update is
	 * requested or the previous load failed, so if they are null and is_update_counter is false
	 * they stay null.
	 */
	public void onInit(boolean is_new_launch, boolean is_update_counter) {
		// offer category
		if(offer_category==null) {
			offer_category = new OfferCategory();
		}
		// favorites
		if(favorites==null) {
			favorites = new Favorites(MainActivity.this);
		}
		// image loader for post & comment author photo
		if(photo_image_loader==null) {
			photo_image_loader = new ImageLoader(MainActivity.this);
			photo_image_loader.setBorderRadius(7);
			photo_image_loader.setSplash(R.drawable.ic_no_author_photo);
		}
		// image loader for category
		if(category_image_loader==null) {
			category_image_loader = new ImageLoader(MainActivity.this);
			category_image_loader.setSplash(R.drawable.no_category_icon);
		}		
		// category model load
		if((categories==null) || (categories!=null && categories.haveSomeError()) || is_new_launch)
			categories = new CategoryModel();
		// counters model load
		if(is_update_counter || (counters!=null && counters.haveSomeError()))
			counters = new CounterModel();
		// categories load flag
		categories_load = ((categories!=null) && !categories.haveSomeError());		
	}
	
	/**
	 * Rebuilds the sliding menu unless it already exists with a visible list; after a load error
	 * the list is GONE, so every call retries the build. Counters are redrawn when an update is
	 * forced or the panel is not yet visible, and an errored or missing model hides the panel.
	 */
	public void beforeInit(boolean is_update_counter) {			
		// categories listview init
		if((categories_sliding != null) && 
		   (categories_listview != null) && 
		   (categories_listview.getVisibility() == View.VISIBLE)) {}
		else new CategoriesSliding();
		// counts layout show
		if(is_update_counter || counts_layout.getVisibility()!=View.VISIBLE) {
			if((counters!=null) && (!counters.haveSomeError())) {
				counts_layout.setVisibility(View.VISIBLE);
				counts_total.setText(String.valueOf(counters.counters_total));
				// check: plus or minus
				counts_today.setText(((counters.counters_today>0)?"+":"")+String.valueOf(counters.counters_today));
			}
			else counts_layout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Unlike beforeInit, this never hides the panel: when counters are missing or errored, the
	 * previously shown values stay.
	 */
	public void updateCounters() {
		if(counters!=null && !counters.haveSomeError()) {
			if(counts_layout.getVisibility() != View.VISIBLE)
				counts_layout.setVisibility(View.VISIBLE);
			counts_total.	   setText(String.valueOf(counters.counters_total));
			counts_today.setText(((counters.counters_today > 0)?"+":"")+String.valueOf(counters.counters_today));
		}
	}
	
	/**
	 * Back closes an open category menu and consumes the key; otherwise, or with no menu yet, the
	 * default handling runs.
	 */
	@Override  
    public boolean onKeyUp(int keyCode, KeyEvent event) {  
		boolean event_result;
        if((categories_sliding != null) &&
           (keyCode == KeyEvent.KEYCODE_BACK) && 
           categories_sliding.isMenuShowing()) {
            categories_sliding.toggle();
            event_result = true;
        } else
            event_result = super.onKeyUp(keyCode, event);
        return event_result;
    }
	
	/**
	 * The title becomes 16 in landscape and 17 in portrait; setTextSize(float) uses scaled pixels.
	 * Other orientations leave the size as it was. The menu offset is recomputed because the
	 * screen width changes with rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// orientation mode is changed - change title size
		if(actionbar_title != null) {
			// to landscape
			if(config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				actionbar_title.setTextSize(16);
			// to portrait
			else if(config.orientation == Configuration.ORIENTATION_PORTRAIT)
				actionbar_title.setTextSize(17);
		}
		if(categories_sliding!=null)
			// re-calc sliding menu offset
			categories_sliding.setBehindOffsetResByInt(getSlidingMenuOffset());
	}	
	
	SearchView searchView;
	MenuItem favoriteMenuItem;
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		searchMenuItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		searchView.setQueryHint(getResources().getString(R.string.search_query_hint));
		searchView.setOnQueryTextListener(this);
		favoriteMenuItem = menu.findItem(R.id.action_favorite);
		AutoCompleteTextView searchText = (AutoCompleteTextView)searchView.findViewById(R.id.search_src_text);
		// The hint uses semi-transparent white and the typed text uses opaque white, so both read
		// against the action bar background.
		searchText.setHintTextColor(Color.parseColor("#55FFFFFF"));
		searchText.setTextColor(Color.parseColor("#FFFFFF"));
		searchText.setTypeface(Statuser.getRoboto("condensed_regular"));
		return true;
	}

	/**
	 * Requires onCreateOptionsMenu to have set favoriteMenuItem. An ImageView copy of the item's
	 * icon temporarily replaces the item, plays the zoom animation, and is removed when the
	 * animation ends so the normal icon comes back; the 12 dp side padding is there to match the
	 * item's space.
	 */
	public void animateFavoriteItem() {
		ImageView animated_image_view = new ImageView(MainActivity.this);
		animated_image_view.setLayoutParams(new LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		animated_image_view.setImageDrawable(favoriteMenuItem.getIcon());
		animated_image_view.setPadding(dpToPx(12), 0, dpToPx(12), 0);
		Animation rotation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.zoom_out_and_restore);
		rotation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation)  { }
			@Override public void onAnimationRepeat(Animation animation) { }
			@Override public void onAnimationEnd(Animation animation) {
				MenuItemCompat.setActionView(favoriteMenuItem, null);
			}
		});
		MenuItemCompat.setActionView(favoriteMenuItem, animated_image_view);
		animated_image_view.startAnimation(rotation);
	}

	/**
	 * Every branch ends in break, so the result always comes from super. Home toggles the menu,
	 * favorite opens PostActivity with category -1, and manual opens ManualActivity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			if(categories_sliding!=null)
				categories_sliding.toggle();
			}
		break;
		case R.id.action_favorite: {
			// dismiss category sliding menu
			if((categories_sliding != null) && categories_sliding.isMenuShowing())
				categories_sliding.toggle();
			// start intent for favorite post view
			Intent favorite_intent = new Intent(this, PostActivity.class);
			favorite_intent.putExtra(CATEGORY_EXTRA_KEY, -1);
			favorite_intent.setFlags(INTENT_POST_FLAGS);
			MainActivity.this.startActivity(favorite_intent);
			}
		break;
		case R.id.action_manual: {
			// load manual intent
			Intent manual_intent = new Intent(this, ManualActivity.class);
			// NO_HISTORY keeps ManualActivity out of the back stack once the user leaves it, and
			// NEW_TASK with CLEAR_WHEN_TASK_RESET governs the task it starts in.
			manual_intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(manual_intent);
			}
		break;
		default: 
		break;
		}
	    return super.onOptionsItemSelected(item);
	}	
	
	/**
	 * The duration is in milliseconds. Both animations are static, so they are loaded once with
	 * the first activity that asks and then shared.
	 */
	static int fade_in_content_duration = 1000; // common value for content fade in
	static Animation fade_out_content_anim = null, fade_in_content_anim = null;
	/**
	 * Everything in the content frame is removed first, so the inflated layout becomes its only
	 * content.
	 */
	public void setupLayout(int layout_id) {
		// get frame layout
		ViewGroup vg = (ViewGroup) findViewById(R.id.content); 
		vg.removeAllViews(); // and delete prev. data
		ViewGroup.inflate(this, layout_id, vg);
	}
	
	@SuppressLint("InflateParams")
	void showLoading() {
		// inflate loading progress view
		View loadingView = getLayoutInflater().inflate(R.layout.loading, null);
		// show loading dialog
		loading_progress = ProgressDialog.show(this, null, null);
		loading_progress.setContentView(loadingView);
		ProgressBar pb = (ProgressBar) loadingView.findViewById(R.id.loading_progressbar);
        Animation rotation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.loading_progress);
        rotation.setRepeatCount(Animation.INFINITE);
        pb.startAnimation(rotation);
	}
	/**
	 * Acts only on a showing dialog. Any exception from dismiss is ignored, and the field is
	 * cleared only after dismiss succeeds.
	 */
	void hideLoading() {
		if((loading_progress != null) && 
			loading_progress.isShowing()) {
			try {
				loading_progress.dismiss();
				loading_progress = null;
			} catch(Exception e) {}
		}
	}
	/**
	 * Replaces the content area with the error layout and fills in the message; the refresh view
	 * only gets a typeface here.
	 */
	void showError(String text) {
		setupLayout(R.layout.error);			
		TextView error_text = (TextView) findViewById(R.id.error_text);
		error_text.setText(text);
		error_text.setTypeface(Statuser.getRoboto("light"));
		TextView error_refresh = (TextView) findViewById(R.id.error_refresh);
		error_refresh.setTypeface(Statuser.getRoboto("bold"));
	}
	
	private static final int sliding_menu_min_margin = 60; // dp
	/**
	 * The offset is the width of content left showing beside the open menu. With density 2, the
	 * minimum is 120 px and the menu cap is 700 px. A 1080 px screen exceeds 820, so the offset is
	 * 380 and the menu is 700 px wide; on a 720 px screen the offset stays 120 and the menu is 600
	 * px.
	 */
	private  int getSlidingMenuOffset() {
		// minimal offset
		int result = dpToPx(sliding_menu_min_margin);
		// on wide screens the menu width is limited to max_menu_width_dp
		final int max_menu_width_dp = 350;
		int max_menu_width_px = dpToPx(max_menu_width_dp);
		int screen_width = getScreenWidth();
		if(screen_width > (max_menu_width_px + result))
			result = (screen_width-max_menu_width_px);
		return result;
	}	
    /**
     * The cast truncates, so fractional results round down, for example 12 dp at density 1.5 gives
     * 18.
     */
    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
    /**
     * Returns true whenever an active network entry exists, without checking that it is actually
     * connected.
     */
    boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni==null)
			return false;
		else return true;
    }
    /**
     * Looks up the platform's "up" view id; returns null when the id is missing or no such view is
     * in this window.
     */
    public ImageView getHomeAndUpIndicator() {
        ImageView up_imageview = null;
        int up_resource_id = Resources.getSystem().getIdentifier("up", "id", "android");
        if(up_resource_id > 0) up_imageview = (ImageView) findViewById(up_resource_id);
        return up_imageview;
    }
    
    @SuppressLint("NewApi")
	private int getScreenWidth() {
    	int screenWidth = 0;
		Point p = new Point();
		WindowManager w = getWindowManager();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			w.getDefaultDisplay().getSize(p);
			screenWidth = p.x;
		} else {
			Display d = w.getDefaultDisplay();
			screenWidth = d.getWidth();
		}
		return screenWidth;
    }
    @SuppressLint("NewApi")
	public int getScreenHeight() {
    	int screenHeight = 0;
		Point p = new Point();
		WindowManager w = getWindowManager();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			w.getDefaultDisplay().getSize(p);
			screenHeight = p.y;
		} else {
			Display d = w.getDefaultDisplay();
			screenHeight = d.getHeight();
		}
		return screenHeight;
    }    
    
	/**
	 * Returns null when the package lookup fails, so callers must handle null.
	 */
	String getVersionName() {
		String version = null;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
    
	/**
	 * A zero duration with fillAfter hides the content immediately and keeps it hidden, while it
	 * still takes its layout space, until contentFadeIn runs.
	 */
	void contentFadeOut() {
		View content_view = findViewById(R.id.content);
		if(fade_out_content_anim==null) {
			fade_out_content_anim = AnimationUtils.loadAnimation(this,android.R.anim.fade_out);
			fade_out_content_anim.setDuration(0); // set 0 value for immediate invisibility of content
			fade_out_content_anim.setFillAfter(true); // stop animation in last frame -> invisibility
			fade_out_content_anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) { }
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationStart(Animation animation) { }
			});
		}
		content_view.startAnimation(fade_out_content_anim);
	}
	/**
	 * Fades the content back in over fade_in_content_duration, 1000 ms, and fillAfter keeps it
	 * fully visible afterwards.
	 */
	void contentFadeIn() {
		View content_view = findViewById(R.id.content);
		if(fade_in_content_anim==null) {
			fade_in_content_anim = AnimationUtils.loadAnimation(this,android.R.anim.fade_in);
			fade_in_content_anim.setDuration(fade_in_content_duration);
			fade_in_content_anim.setFillAfter(true); // stop animation in last frame -> visibility
			fade_in_content_anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) { }
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationStart(Animation animation) { }
			});
		}
		content_view.startAnimation(fade_in_content_anim);
	}
	
	/**
	 * Returning false leaves text changes to the SearchView's default handling.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}
	/**
	 * Queries shorter than 5 characters only show a toast and send a tracking event. For longer
	 * ones, if offer_category maps the query to a category with a readable name, a dialog offers
	 * that category (yes opens it, no runs the search); with no mapped category the search starts
	 * directly. If the category is mapped but its name can't be read, neither happens.
	 */
	@Override
	public boolean onQueryTextSubmit(final String query) {
		// check minimum length
		if(query.length() >= 5) {
			// get category id for query
			final Integer offer_category_id = offer_category.getId(query);
			// check is exist category for query?
			if(offer_category_id != null) {
				JSONObject category = categories.getCategoryById(offer_category_id);
				String category_name = null;
				// try to get offer category name for view in dialog
				try {
					category_name = category.getString("name");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// build dialog window if we have needed category
				if(category_name != null) {
					AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
					adb.setTitle(getResources().getString(R.string.search_category_title))
					   .setMessage(String.format(getResources().getString(R.string.search_category_text), category_name))
					   .setCancelable(false)
					   .setPositiveButton(getResources().getString(R.string.search_category_p_btn),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// send analytics event
								Statuser.sendTrackEvent("offer_category", "true", String.valueOf(offer_category_id));
								// launch category intent
								Intent post_intent = new Intent(MainActivity.this, PostActivity.class);
								post_intent.putExtra(MainActivity.CATEGORY_EXTRA_KEY, offer_category_id);
								post_intent.setFlags(INTENT_POST_FLAGS);
								MainActivity.this.startActivity(post_intent);
							}
						})
					   .setNegativeButton(getResources().getString(R.string.search_category_n_btn),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// send analytics event
								Statuser.sendTrackEvent("offer_category", "false", String.valueOf(offer_category_id));
								// send request to server on find
								startSearchIntent(query);
							}
						});
					AlertDialog ada = adb.create();
					ada.show();
				}
			} else {
				// send request to server on find
				startSearchIntent(query);
			}
		} else {
			// send analytics event
			Statuser.sendTrackEvent("search_query", "incorrect", query);
			// show incorrect context toast
			Toast toast = Toast.makeText(MainActivity.this, getResources().getString(
					R.string.search_query_minimum_length_toast), Toast.LENGTH_LONG);
			// The toast sits 65 px below the top edge, centred horizontally.
			toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 65);
			toast.show();
		}
		return false;
	}
	
	/**
	 * Closes the menu and collapses the search view before opening PostActivity in search mode
	 * (category -2) with the raw query.
	 */
	private void startSearchIntent(String query) {
		// close sliding category menu & collapse searchview
		if(categories_sliding!=null && categories_sliding.isMenuShowing())
			categories_sliding.toggle();
		if(searchMenuItem!=null) 
			MenuItemCompat.collapseActionView(searchMenuItem);
		// goto intent
		Intent intent = new Intent(MainActivity.this, PostActivity.class);
		intent.putExtra(MainActivity.CATEGORY_EXTRA_KEY, -2);
		intent.putExtra(MainActivity.QUERY_EXTRA_KEY, query);
		intent.setFlags(INTENT_POST_FLAGS);
		MainActivity.this.startActivity(intent);
	}
	
    /**
     * All the work happens in the constructor and the instance is not kept. Its results live in
     * the activity's categories_sliding and categories_listview fields, and sliding stays off
     * until the list or error message is ready.
     */
    public class CategoriesSliding {
    	CategoryAdapter category_adapter;
		public CategoriesSliding() {
			slidingInit();
			categories_listview = (ListView) findViewById(R.id.categories_listview);
			categories_listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			if((categories != null) && (!categories.haveSomeError())) {
				category_adapter = new CategoryAdapter();
				categories_listview.setAdapter(category_adapter);
				// set up selected category
				if(categories_activated != -1)
					categories_listview.setItemChecked(categories_activated-1, true);
				categories_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// If the row has no "id", the category extra is left out. The scroll state
					// saved is the first visible index and the top of the first child, which is
					// negative when that row is partly scrolled off, for example index 4 with top
					// -15.
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// close sliding menu
						categories_sliding.toggle();
						// goto category activity
						JSONObject category = (JSONObject) categories_listview.getItemAtPosition(position);
						// goto intent
						Intent post_intent = new Intent(MainActivity.this, PostActivity.class);
						try {
							post_intent.putExtra(CATEGORY_EXTRA_KEY, category.getInt("id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// save offset for listview
						post_intent.putExtra(SLIDING_INDEX_EXTRA_KEY, categories_listview.getFirstVisiblePosition());
						View v = categories_listview.getChildAt(0);
						post_intent.putExtra(SLIDING_TOP_EXTRA_KEY, (v==null ? 0 : v.getTop()));
						post_intent.putExtra(SLIDING_POSITION_EXTRA_KEY, position);
						// additional intent params & start activity
						post_intent.setFlags(INTENT_POST_FLAGS);
						MainActivity.this.startActivity(post_intent);
					}
				});
			} else {
				TextView categories_load_error = (TextView)findViewById(R.id.categories_load_error);
				categories_listview.setVisibility(View.GONE);
				// Without an active network the message blames the device's connection; otherwise
				// it blames the server.
				if(!isNetworkConnected())
					categories_load_error.setText(getResources().getString(R.string.categories_load_bad_client));
				else categories_load_error.setText(getResources().getString(R.string.categories_load_bad_server));
				categories_load_error.setTypeface(Statuser.getRoboto("light"));
				categories_load_error.setVisibility(View.VISIBLE);
			}
			categories_sliding.setSlidingEnabled(true); // enabling sliding after all actions
		}
		
		/**
		 * Sets up the menu layout, full-screen swipe, shadow, offset and a 0.35 fade. Opening the
		 * menu shifts the up indicator 20 px left and records a screen view; closing restores the
		 * padding and re-enables home-as-up.
		 */
		private void slidingInit() {
			categories_sliding = (SlidingMenu) findViewById(R.id.slidingmenulayout);
			categories_sliding.setSlidingEnabled(false); // before initialize disable sliding
			categories_sliding.setMenu(R.layout.categories_sliding);
			categories_sliding.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			categories_sliding.setShadowWidthRes(R.dimen.shadow_width);
			categories_sliding.setShadowDrawable(R.drawable.shadow);
			categories_sliding.setBehindOffsetResByInt(getSlidingMenuOffset());
			categories_sliding.setFadeDegree(0.35f);
			categories_sliding.setOnOpenListener(new SlidingMenu.OnOpenListener() {
				@Override
				public void onOpen() {
					ImageView up_indicator = getHomeAndUpIndicator();
					if(up_indicator!=null) {
						// The indicator's current width is pinned as its minimum before the
						// negative padding is applied.
						up_indicator.setMinimumWidth(up_indicator.getWidth());
						up_indicator.setPadding(-20,0,0,0);
					}
					Statuser.sendScreenView("Категории");
				}
			});
			categories_sliding.setOnCloseListener(new SlidingMenu.OnCloseListener() {
				@Override
				public void onClose() {
					ImageView up_indicator = getHomeAndUpIndicator();
					if(up_indicator!=null)
						up_indicator.setPadding(0,0,0,0);
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				}
			});
		}
    	
		/**
		 * Rows follow the SparseArray's key order, because each position is mapped through keyAt;
		 * the row count comes from the categories model rather than from data.
		 */
		private class CategoryAdapter extends BaseAdapter {
			private static final String API_NAME_RKEY   = "name";
			private static final String API_ICON_RKEY   = "icon";
			private static final String API_NUMBER_RKEY = "number";
			private LayoutInflater inflater = null;
			private SparseArray<JSONObject> data;
			public CategoryAdapter() {
				data = ((categories != null)?categories.getCategories():null); 
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			@Override public int getCount() { return ((categories != null)?categories.getCount():0); }
			@Override
			public Object getItem(int position) {
				Object object = null;
				// Returns null for an empty array instead of calling keyAt on it.
				if(data.size() > 0) object = data.get(data.keyAt(position));
				return object;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled convertView already holds its ViewHolder in the tag, so the child
				// views are looked up only when a row is first inflated.
				View rowView = convertView;
				if(rowView==null) {
					rowView = inflater.inflate(R.layout.category_row, null);
					ViewHolder holder = new ViewHolder();
					holder.name = (TextView) rowView.findViewById(R.id.category_menu_name);
					holder.name.setTypeface(Statuser.getRoboto("bold"));
					holder.count= (TextView) rowView.findViewById(R.id.category_menu_count);
					holder.image= (ImageView)rowView.findViewById(R.id.category_menu_image);
					rowView.setTag(holder);
				}
				ViewHolder holder = (ViewHolder)rowView.getTag();
				JSONObject category = data.get(data.keyAt(position));
				try {
					holder.name.setText(category.getString(API_NAME_RKEY));
					holder.count.setText(category.getString(API_NUMBER_RKEY)); 
					holder.count.setTypeface(Statuser.getRoboto("bold")); 
					category_image_loader.DisplayImage(category.getString(API_ICON_RKEY), holder.image);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return rowView;
			}
			class ViewHolder {
				TextView name, count;
				ImageView image;
			}
		} // end class CategoryAdapter
	} // end class CategoriesSliding
    
    /**
     * Returns false, so popup menu clicks are left unhandled here.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
    	return false;
    }
    /**
     * Returns false, so action bar navigation selections are left unhandled here.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        return false;
    }
	
    /**
     * Reads the platform status_bar_height dimension in pixels, returning 0 when the resource does
     * not exist.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0)
            result = getResources().getDimensionPixelSize(resourceId);
        return result;
    }	
}
