/*
 * Shows a scrolling list of posts for one category, for the favorites list (category -1) or for
 * search results (category -2). The list is chosen from the current intent. beforeExecute resets
 * the shared state and starts LoadPosts, which fetches the first page through the shared PostModel
 * in the background. Its onPostExecute then builds the list, shows a blank screen or shows an
 * error screen. PostAdapter draws rows from the shared data array. Pulling down runs UpdatePosts,
 * which puts newer posts in front of data. Scrolling near the bottom runs LoadMorePosts, which
 * appends older posts. The first visible post id of each regular category is kept in
 * category_position, so a later open can offer to jump back to it.
 */
package com.zallevel.statuser;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostActivity extends MainActivity {
	
	/**
	 * True until the first successful afterExecute has called onAppStart. It is also passed to
	 * onInit on every load.
	 */
	boolean new_launch;
	/**
	 * Read from the intent, defaulting to 0. It is -1 for favorites, -2 for search and 0 for the
	 * main list; any other value is a category id looked up in categories.
	 */
	private int category;
	private String query;
	/**
	 * Result of posts.getQueryCount for the current query. The search request is made only when it
	 * is above 0, and afterExecute shows it in the action bar unless it is -1.
	 */
	private int query_count;
	/**
	 * Set by LoadMorePosts.onError and cleared by onSuccess. While it is true, the next
	 * LoadMorePosts constructor hides the error footer and brings the progress footer back.
	 */
	boolean is_error;
	/**
	 * The array PostAdapter reads. LoadPosts replaces it, UpdatePosts prepends newer posts to it
	 * and LoadMorePosts appends older ones.
	 */
	JSONArray data;
	/**
	 * Guards against starting a second page load while one is running. loadingMoreStart sets it
	 * and LoadMorePosts.onPostExecute clears it.
	 */
	boolean is_loading_more;
	/**
	 * Once true, no more pages are requested: the scroll listener stops and the footer is removed
	 * or never added.
	 */
	boolean is_end;
	/**
	 * Scroll-driven screen views are sent only after a first page has been shown. beforeExecute
	 * sets it back to false for each new load.
	 */
	boolean is_ga_active = false;
	/**
	 * Set when the user jumps back to a remembered post. Pull-to-refresh then reloads from the top
	 * instead of asking for posts newer than item 0.
	 */
	boolean is_position_restored = false;
	/**
	 * Overwritten by isAdNeedToShow every time that is called.
	 */
	boolean ad_show = false;
	PostModel posts;	
	static final float FAV_ALPHA_DEFAULT = 0.4f;
	static final float FAV_ALPHA_ACTIVE = 1f;	
	static final int FAV_ANIM_DURATION = 150;
	static final int FAV_REMOVE_DURATION = 200;
	/**
	 * Page number last reported to analytics. It is static, so it is shared by every instance, and
	 * beforeExecute sets it to 1.
	 */
	static int current_ga_page;

	/**
	 * Built by each PostAdapter constructor and shared by all rows. setFillAfter keeps the final
	 * alpha on a view after the animation ends.
	 */
	static AlphaAnimation fav_anim_push_active, fav_anim_push_default, fav_anim_to_active, fav_anim_to_default, fav_disable_by_action, fav_enable_by_action;
	
	PostAdapter post_adapter;
	PullToRefreshListView post_listview;
	View endless;
	LinearLayout endless_progress;
	LinearLayout endless_error;
	TextView endless_error_text;
	Intent intent;
	Context c;
	/**
	 * Slides the restore bar up. When the slide ends it undoes the negative top padding on
	 * content_view and sets the bar to GONE.
	 */
	Runnable hide_restore_view;
	RelativeLayout content_view;
	LinearLayout restore_view;
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		new_launch = true;
		c = this;
    	
		content_view = (RelativeLayout) findViewById(R.id.content);
		restore_view = (LinearLayout) findViewById(R.id.restore);    
	
		//Анимация для плашки восстановления позиции
   		hide_restore_view = new Runnable() {
         	public void run() {
     			Animation slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
               	slide_up.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
		            	content_view.setPadding(0, 0, 0, 0);
		            	restore_view.setVisibility(View.GONE);
					}               		
               	});
           		restore_view.startAnimation(slide_up);
         	}   			    		
    	};
    	
		// The intent must be stored before beforeExecute, because beforeExecute and
		// restoreSlidingPosition read the category, the query and the sliding extras from it.
		intent = getIntent();
		beforeExecute(true);
    }
    
    @Override
    protected void onNewIntent(Intent i) {           	
    	// Saves the position of the category still on screen before the new intent replaces
    	// category and the list is rebuilt.
    	fixedPosition();
    	
    	intent = i;
		beforeExecute(true);
    }
    
	@Override
	public void onBackPressed() {
		// The position is stored before onAppEnd so the next open of this category can offer to
		// restore it.
		fixedPosition();
		
		onAppEnd();
	}
	
	//Запоминаем id первой видимой на экране публикации текущей категории, чтобы восстановить её при следующем открытии.
	public void fixedPosition() {		
    	// Only regular categories and the main list (category >= 0) are remembered. Favorites and
    	// search never store a position.
    	if (category >= 0) {
            Integer first_post_listview_position, first_post_id = null;
            JSONObject first_post_object;
            
        	if (post_listview != null) {
        		first_post_listview_position = post_listview.getRefreshableView().getFirstVisiblePosition() - 1; //скорректировать позицию на -1, т.к. содержимое сдвинуто всегда на 1 элемент "pull to update"
        		if (first_post_listview_position != null) {
                	if (first_post_listview_position < 0) {
                		first_post_listview_position = 0; //если позиция была "pull to update", то ставим 0.
                	}        	
                	
	        	    if (post_adapter != null) {
	        	    	// getItem returns null when data is empty or the index is out of range,
	        	    	// and then nothing is stored.
	        	    	first_post_object = (JSONObject) post_adapter.getItem(first_post_listview_position);
		        	    if (first_post_object != null) {
			        	    try {
				        		first_post_id = first_post_object.getInt("id");
							} catch (JSONException e) {
								e.printStackTrace();
							}
			
			        	    if ((first_post_id != null) && (category_position != null)) {
								// The post id is stored, not the list index. Later it is passed to
								// LoadPosts as after_id, so the restore still works when newer
								// posts have moved the indexes.
								category_position.set(category, first_post_id);
			        	    }	        	    	
		        	    }
	        	    }
        		}
        	}
    	}
	}

	/**
	 * Resets every per-list flag, reads category and query from the intent and starts a fresh
	 * first-page load. ask_restore decides whether the restore bar may be offered afterwards.
	 */
	void beforeExecute(boolean ask_restore) {
		is_position_restored = false;
		ad_show = false;
		
		// A bar left open from the previous list is hidden at once, so its click listener cannot
		// restore into the new list.
		if ((restore_view != null) && (restore_view.getVisibility() != View.GONE) && (hide_restore_view != null)) {
			hide_restore_view.run(); //скрываем плашку восстановления позиции, если она открыта
		}
		
		if (searchMenuItem != null) {
			MenuItemCompat.collapseActionView(searchMenuItem);
		}
		
		if ((categories_sliding != null) && (categories_sliding.isMenuShowing())) {
			categories_sliding.toggle();
		}
	
		is_loading_more = false;
		is_end = false;
		
		// Clearing posts also stops the scroll listener from starting a page load until LoadPosts
		// creates a new model.
		posts = null;
		
		category = intent.getIntExtra(CATEGORY_EXTRA_KEY, 0);
		if (category == -2) {
			query = intent.getStringExtra(QUERY_EXTRA_KEY);
			searchView.setQuery(query, false);
		}		

		is_ga_active = false;
		current_ga_page = 1;	

		//по умолчанию везде серые иконки в actionbar
		if (favoriteMenuItem != null) {
			favoriteMenuItem.setIcon(R.drawable.ic_action_rating_favorite);
		}
		
		if (searchMenuItem != null) {
			searchMenuItem.setIcon(R.drawable.ic_action_action_search);
		}
		
		if (category == -2) {
			if (searchMenuItem != null) {
				searchMenuItem.setIcon(R.drawable.ic_action_action_search_active);
			}
		} else if (category == -1) {
			if (favoriteMenuItem != null) {
				favoriteMenuItem.setIcon(R.drawable.ic_action_rating_favorite_active);
			}
		}	
		
		hideLoading();
		
		//инициализация массива с последними просмотренными позициями
		if (category_position == null) {
			category_position = new CategoryPosition(this);
		}
		
		// A null after_id means the newest page is requested rather than a page after a remembered
		// post.
		new LoadPosts(null, ask_restore).execute();
	}
	
    /**
     * Fetches the first page, or the page after after_id when the user restores a position. It
     * then decides which screen to show.
     */
    class LoadPosts extends AsyncTask<Void, Void, Void> {
    	Integer after_id = null;
    	/**
    	 * True when the favorites list has no entries. In that case no request is made and the
    	 * favorites blank screen is shown.
    	 */
    	boolean is_blank_favorite;
    	boolean ask_restore;
    	
    	LoadPosts(Integer after_id, boolean ask_restore) {
    		super();
    		this.after_id = after_id;
    		this.ask_restore = ask_restore;    		
    	}

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();	
    		
    		showLoading();
    	}
    	    	
    	@Override
    	protected Void doInBackground(Void... params) {
    		// Cleared for empty favorites or for a search with no matches. posts then stays
    		// without a response, and onPostExecute takes the blank or error branch.
    		boolean need_request = true;
    		is_blank_favorite = false;
    		
    		//инициализация массива
			onInit(new_launch, true);
    		
    		// posts is created only when categories_load is true after onInit. If it stays null,
    		// onPostExecute falls through to the error branch.
    		if (categories_load == true) {
    			posts = new PostModel(category);

        		if (category == -1) {
        			if (favorites.haveSomeContent()) {
        				// Favorites are loaded by explicit ids: the first PER_REQUEST stored ids,
        				// starting at offset 0.
        				posts.setIds(favorites.getIdsString(0, PostModel.PER_REQUEST));
        			} else {
        				need_request = false;
        				is_blank_favorite = true;
        			}
        		} else {
		    		if (category == -2) {
		    			// The match count is asked for first. A count of 0 or less skips the
		    			// search request entirely.
		    			query_count = posts.getQueryCount(query);
		    			
		    			if (query_count > 0) {
		    				posts.setQuery(query);
		    			} else {
		    				need_request = false;
		    			} 
		    		} else {
		    			if (after_id != null) {
		    				posts.setAfterId(after_id);
		    			}
		    		}
        		}
        		
	    		if (need_request) {
	    			posts.getRequest();
	    		}
	    	}
			
			return null;
    	}

    	@SuppressLint("NewApi") @Override
    	protected void onPostExecute(Void result) {
    		beforeInit(true);
     		
    		data = (posts != null) ? posts.get() : null;
    		
    		if (post_adapter != null) {
    			post_adapter.notifyDataSetChanged();
    		}
    		
    		// Branch order: empty favorites go to the favorites blank screen; a good response
    		// shows the list, or the search blank screen for an empty search; anything else shows
    		// an error screen, except that a failed search also shows the search blank screen.
    		if (is_blank_favorite) {
    			favoriteBlank();
    		} else if ((posts != null) && (posts.haveSomeError() == false) && ((data != null) || (category == -1))) { //для избранного принудительно запускает обработчик для показа блока
    			if ((posts != null) && (data != null) && (data.length() == 0) && (category == -2)) {
    				searchBlank();
    			} else {
		    		//показываем плашку с вопросом, хочет ли пользователь вернуться к ранее просмотренной публикации, пролистав список до неё, или остаться в данном положении
		    		if ((ask_restore) && (category >= 0)) {
		    			Integer after_id = category_position.get(category); //принудительно объявили ещё одну, чтобы использовать с onClickListener
		    			if (after_id != null) {	    			
				    		//выставляем шрифт текста плашки
				    		TextView restore_title = (TextView) findViewById(R.id.restore_title);
				    		restore_title.setTypeface(Statuser.getRoboto("bold")); 
				    		
				    		//двигаем контент наверх, скрывая за container + показываем плашку
				    		content_view.setPadding(0, -dpToPx(40), 0, 0);
	
				    		//анимация для плашки восстановления позиции
		                	Animation slide_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
	                    	restore_view.setVisibility(View.VISIBLE);	     
	                   		restore_view.startAnimation(slide_down);
	                    	
	            			//обработчик клика по плашке восстановления позиции и запуск вновь обработчика открывающего список, но уже с параметром перехода на заданную позицию                			                 	
	                    	restore_view.setOnClickListener(new View.OnClickListener() {
	                    		// Reloads the list starting after the stored id, with ask_restore
	                    		// false so the bar is not offered again. is_position_restored then
	                    		// changes how pull-to-refresh behaves.
	                    		public void onClick(View v) {
	                    			is_position_restored = true;
	                           		new LoadPosts(after_id, false).execute();
			                    	hide_restore_view.run(); 
	                    		}
	                    	});
	                    	
	                		//скрываем плашку через 10 секунд
	                		restore_view.removeCallbacks(hide_restore_view);
	                		restore_view.postDelayed(hide_restore_view, 10000);
		    			}
		    		}	    	
		    		
		    		// A first page shorter than PER_REQUEST means nothing older exists; for
		    		// example, 10 posts against a page size of 25 sets is_end. afterExecute then
		    		// adds no footer.
		    		if ((data != null) && (data.length() < PostModel.PER_REQUEST)) {
		    			is_end = true;
		    		}
		    		
		    		afterExecute();
		    		
		    		// Must follow afterExecute, which builds the list whose scroll listener reads
		    		// this flag.
		    		is_ga_active = true; //все основные данные были получены, значит можно отправлять данные в GA
		    		ad_show = true;
    			}
    		} else {
	    		//показываем ошибку
		    	if (isNetworkConnected() == false) {    		    	
			    	showError(getResources().getString(R.string.posts_load_bad_client));
			    	
			    	TextView error_refresh = (TextView) findViewById(R.id.error_refresh);
			    	
			    	error_refresh.setOnClickListener(new View.OnClickListener() { 
						public void onClick(View v) {
							beforeExecute(true);  //вновь дернем старт
						}	
			    	});
			    		
		    		//Обнуляем настройки ActionBar
		    		clearActionBarData();
		    	} else {
		    		if (category != -2) {
				    	showError(getResources().getString(R.string.posts_load_bad_server));
				    	
				    	TextView error_refresh = (TextView) findViewById(R.id.error_refresh);
				    	
				    	error_refresh.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								beforeExecute(true);	
							}	
				    	});
				    		
			    		//Обнуляем настройки ActionBar
			    		clearActionBarData();
		    		} else {
		    			searchBlank();
		    		}
		    	}    			    		
    		}	
    		
    		LinearLayout ad_layout = (LinearLayout) findViewById(R.id.ad_layout);

    		// The ad row is shown only when the adapter has at least one post.
    		if (isAdNeedToShow()) {
	    		ad_layout.setVisibility(View.VISIBLE);
	    		
	    		//задаем начальные настройки AdView
	    		AdView adView = (AdView) findViewById(R.id.adView);   
	    		AdRequest adRequest = new AdRequest.Builder().build();
	    		adView.loadAd(adRequest);
	    			    		
	    		adView.setAdListener(new AdListener() {
	    			@Override
	    			public void onAdLoaded() { //после загрузки рекламы пересчитываем высоту контента
	    				getSupportActionBar()
	    					.getCustomView()
	    						.getViewTreeObserver()
	    							.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
											@Override
											public void onGlobalLayout() {
												setContentHeight(isAdNeedToShow());
											}
					     			});	    				
	    			}
	    		});               		
    		} else {
    			// Without an ad, the content height is set with no ad space subtracted.
    			setContentHeight(false);
    			ad_layout.setVisibility(View.GONE);
    		}    		

	    	//лоадер спрятан
    		hideLoading();
			
	    	//принудительно обновим позицию в списке категорий
    		restoreSlidingPosition();
    	}		
    }
    
    /**
     * Replaces the content with the favorites blank layout, sets a title with an icon and a count
     * of 0, and reports a blank-favorites screen view.
     */
    void favoriteBlank() {
    	contentFadeOut();
		setupLayout(R.layout.favorite_blank);
		
		TextView favorite_blank_title = (TextView) findViewById(R.id.favorite_blank_title);
		TextView favorite_blank_text = (TextView) findViewById(R.id.favorite_blank_text);
		
		favorite_blank_title.setTypeface(Statuser.getRoboto("light"), Typeface.BOLD);
		favorite_blank_text.setTypeface(Statuser.getRoboto("light"));

		contentFadeIn();
				
		setActionBarData("Закладки", true);
		Statuser.sendScreenView("Закладки / Пусто");
		setActionBarCount(0);
    }
    
    /**
     * Replaces the content with the search blank layout for the current query, which the action
     * bar title shows.
     */
    void searchBlank() {
    	contentFadeOut();
    	setupLayout(R.layout.search_blank);
    	
		TextView search_blank_title = (TextView) findViewById(R.id.search_blank_title);
		TextView search_blank_text = (TextView) findViewById(R.id.search_blank_text);
		
		search_blank_title.setTypeface(Statuser.getRoboto("light"), Typeface.BOLD);
		search_blank_text.setTypeface(Statuser.getRoboto("light"));
 
		contentFadeIn();

		setActionBarData("Поиск: " + query, true);
		Statuser.sendScreenView("Поиск / Пусто");	
		setActionBarCount(0);
		
		// A bad-query event is sent only when online, so an offline failure is not reported as a
		// query with no results.
		if (isNetworkConnected()) {
			Statuser.sendTrackEvent("search_query", "bad", query);
		}
    }

    /**
     * Syncs the highlighted entry in the sliding category menu with the current category. The main
     * list, favorites and search (category <= 0) clear the highlight.
     */
    void restoreSlidingPosition() {
    	int sliding_position;
    	
		if (category <= 0) {
			categories_listview.clearChoices();
			categories_listview.requestLayout();
		} else {
			// Falls back to -1 when categories is missing, so no row gets checked.
			sliding_position = (categories != null) ? categories.getSlidingListPositionById(category) : -1;
    		    			 
			if (sliding_position >= 0) {
    			categories_listview.setItemChecked(sliding_position, true);
    		}
			
			//если необходимый extra-данные присутствуют в intent, то корректируем sliding-позицию
			if ((intent.hasExtra(SLIDING_INDEX_EXTRA_KEY)) && (intent.hasExtra(SLIDING_TOP_EXTRA_KEY))) {
    			int sliding_index, sliding_top;
    			
    			sliding_index = intent.getIntExtra(SLIDING_INDEX_EXTRA_KEY, 0);
    			sliding_top = intent.getIntExtra(SLIDING_TOP_EXTRA_KEY, 0);
    			
    			categories_listview.setSelectionFromTop(sliding_index, sliding_top);
    		}
    	}
    }
    
    /**
     * Builds the list screen for freshly loaded data. Each call creates a new PostAdapter, which
     * also sets its one-time error dialog guard back to false.
     */
    void afterExecute() {    	
    	contentFadeOut();
    	
    	updateScreenView(); //обязательно обновляем ScreenView
		updateActionBarData(); //сразу обновляем все данные обязательно обновляем ActionBar
    
		//нужно только для того, чтобы исключить повторные запуски onAppStart, который уже был вызван
		if (new_launch == true) {
			onAppStart();
			new_launch = false;
		}
		
    	setupLayout(R.layout.post); 	
		post_adapter = new PostAdapter();
		post_listview = (PullToRefreshListView) findViewById(R.id.post_listview);
		post_listview.getRefreshableView().setAdapter(post_adapter);
		post_adapter.notifyDataSetChanged();
		
		// Favorites and search (category -1 and -2) get no pull-to-refresh, because UpdatePosts
		// asks for posts newer than the top id.
		if (category <= -1) {
			post_listview.setMode(PullToRefreshBase.Mode.DISABLED);
		} else {
			pullToRefreshInit();
		}
		
		if (category == -2) {
			if (query_count != -1) {
				setActionBarCount(query_count);
			}	
			
			Statuser.sendTrackEvent("search_query", "good", query);
		} else if (category == -1) {
			setActionBarCount((favorites != null) ? favorites.getCount() : 0);
		}
		
		// The loading footer and scroll listener are installed only when more pages may exist.
		if (is_end == false) {
			endlessInit();
		}	
		
		contentFadeIn();
    }
    
	/**
	 * Content height = screen height − status bar − action bar − 35dp if the counters bar is
	 * visible − 50dp if an ad is shown − 4dp. Example at density 3: 1920 − 75 − 168 − 105 − 150 −
	 * 12 = 1410. The value is written into the layout params that content_layout returns.
	 */
	public void setContentHeight(boolean with_ad) { 
        //изменяем высоту контента с учетом рекламы и панели счетчиков
		LinearLayout content_layout = (LinearLayout) findViewById(R.id.content_layout);
		ViewGroup.LayoutParams params = content_layout.getLayoutParams();
		int height = getScreenHeight() - getStatusBarHeight() - getSupportActionBar().getHeight();
		
		if ((counts_layout != null) && (counts_layout.getVisibility() == View.VISIBLE)) {
			height -= dpToPx(35);
		}
		if (with_ad) {
			height -= dpToPx(50);
		}

		height -= dpToPx(4); //магическое число
		params.height = height;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  	super.onConfigurationChanged(newConfig);
	}
	
	private void pullToRefreshInit() {
		post_listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	// After a position restore, item 0 is not the newest post. The list is therefore
            	// reloaded from scratch, without asking to restore again.
            	if (is_position_restored) {
            		beforeExecute(false);
            	} else { 
                	// getItemId returns 0 when the list is empty or the top row has no id.
                	long before_id = post_adapter.getItemId(0); //id самой новой публикации в списке
    				
    				new UpdatePosts(before_id).execute();              		
            	}
            }
        });	
	}

	/**
	 * Fetches posts newer than the current top post and puts them in front of data.
	 */
	private class UpdatePosts extends AsyncTask<Void, Void, String[]> {
		int before_id;
		JSONArray new_data;
		
		UpdatePosts(long id) {
			// The adapter's long id is cast back to int, the type PostModel.setBeforeId takes.
			before_id = (int) id; 
		}
		
		@Override
		protected String[] doInBackground(Void... params) {

			// This sets before_id on the same PostModel that LoadMorePosts uses with setAfterId.
			if (posts != null) {
				posts.setBeforeId(before_id);
				posts.getRequest();
			}
			
			//заново получаем счетчики
			counters = new CounterModel();
			
	        return null;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			new_data = (posts != null) ? posts.get() : null;
			
			if (post_listview != null) {
				// The pull indicator is closed whatever the result, so the list never stays stuck
				// in the refreshing state.
				post_listview.onRefreshComplete();
			}
			
			updateCounters(); //быстро обновляем счетчики в закладках
			
			if ((posts != null) && (posts.haveSomeError())) {
				onError();
			} else if ((new_data != null) && (new_data.length() > 0)) {
				try {				
					// New posts are passed first, so they end up above the existing ones.
					data = posts.concatArray(new_data, data);						
					post_adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
					
					onError();
				}
			}
		}
		
		private void onError() {
			String error_msg = "Произошла ошибка при получении нового материала, ";
			
			if (isNetworkConnected() == false) {
				error_msg += "отсутствует подключение к интернету";
			} else {
				error_msg += "повторите через некоторое время";
			}
			
			Toast.makeText(PostActivity.this, error_msg, Toast.LENGTH_LONG).show();					
		}
	}
	
	/**
	 * Reports the current category as a screen view, adding the page number after page 1. For
	 * example, page 3 sends the name followed by the page suffix with 3. Nothing is sent when the
	 * name is null.
	 */
	private void updateScreenView() {
		String category_name = getCategoryName();

		if ((category_name != null) && (current_ga_page > 0)) {
			if (current_ga_page != 1) {
				category_name += " / Страница №" + String.valueOf(current_ga_page); 
			}
			Statuser.sendScreenView(category_name);
		}	
	}
	
	/**
	 * The main list gets a fixed title without an icon. Every other named list gets an icon, and
	 * search also shows the query.
	 */
	private void updateActionBarData() {
		String category_name = getCategoryName();
		boolean is_need_icon = false;
		
    	if (category_name != null) {
    		if (category_name.equals("Главная")) {
    			category_name = "Все статусы";
    		} else {
    			is_need_icon = true;  
    			
        		if (category_name.equals("Поиск")) {
        			category_name += ": " + query;
        		}   		
    		}
    		
    		setActionBarData(category_name, is_need_icon);
    	}		
	}
	
	/**
	 * Adds a footer that cannot be selected, with a spinning loader and a hidden error row. It
	 * also installs the scroll listener that pages in older posts.
	 */
	@SuppressLint("InflateParams") 
	private void endlessInit() {
		endless = getLayoutInflater().inflate(R.layout.post_endless, null);
    	endless_progress = (LinearLayout) endless.findViewById(R.id.post_endless_progress);
    	endless_error = (LinearLayout) endless.findViewById(R.id.post_endless_error);
    	endless_error_text = (TextView) endless.findViewById(R.id.post_endless_text);
    	endless_error_text.setTypeface(Statuser.getRoboto("light"));
    	
    	ImageView endless_progress_image = (ImageView) endless.findViewById(R.id.post_endless_loader);
    	Animation rotation = AnimationUtils.loadAnimation(this, R.anim.loading_progress);
    	rotation.setRepeatCount(Animation.INFINITE);
		endless_progress_image.startAnimation(rotation);
    	
    	post_listview.getRefreshableView().addFooterView(endless, null, false);

    	post_listview.setOnScrollListener(new AbsListView.OnScrollListener() {
    		@Override
    		@SuppressLint("NewApi") 
    		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				//управляет отправкой screen views в Google Analytics при скроллинге, страница — 25 публикаций
				if (is_ga_active) {
					// The page is counted from the middle of the visible rows. For example, first
					// 48 and visible 6 with a page size of 25 give (3 + 48) / 25 + 1 = 3.
					int current_page = ((visibleItemCount / 2 + firstVisibleItem) / PostModel.PER_REQUEST) + 1;

					if (current_page != current_ga_page) {
						current_ga_page = current_page;
						updateScreenView();
					}
				}				
				
				// Loading starts when the last visible row is within 12 rows of the total. For
				// example, first 40 + visible 8 >= 60 − 12 triggers it.
				boolean endless_load_more = ((firstVisibleItem + visibleItemCount >= (totalItemCount - 12)) && (posts != null) && (is_loading_more == false) && (is_end == false));
		
	    		if (endless_load_more) {
	    			loadingMoreStart();
	    		}
			}	 
    		
    		@Override
    		public void onScrollStateChanged(AbsListView view, int scrollState) {}
    	});
	}
	
	/**
	 * Finds the id of the last loaded post and requests the page after it. is_loading_more stays
	 * true until LoadMorePosts finishes.
	 */
	private void loadingMoreStart() {
		int after_id = 0;
		is_loading_more = true;
	
		try {
			// The list view count includes the pull header and the footers. With 25 posts, 1
			// header and 1 footer: 27 − (1 + 1) − 1 = 24, the last post.
			JSONObject item = (JSONObject) post_adapter.getItem(post_listview.getRefreshableView().getCount() - (post_listview.getRefreshableView().getFooterViewsCount() + 1) - 1);
			
			if (item != null) {
		    	after_id = item.getInt("id");		    				    
			}
			
			//если последней публикации уже нет в избранном, перезагружаем список
			if ((category == -1) && (favorites.isAlreadyExists(after_id) == false) && (isNetworkConnected())) {
				beforeExecute(true);
				after_id = 0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// An after_id of 0 means no last post was read, or the list is reloaded, so no page is
		// requested.
		if (after_id > 0) {
			new LoadMorePosts(after_id).execute();	
		}
	}
	
    /**
     * Fetches one page of older posts after after_id and appends it, or shows a retry footer or
     * removes the footer.
     */
    class LoadMorePosts extends AsyncTask<Void, Void, Void> {
    	JSONArray new_data;
    	int after_id;
    	
    	LoadMorePosts(int after_id) {
    		super();
    		    		
    		// Puts the footer back into its loading state when this is a retry after a failed
    		// page.
    		if (is_error) {
    			if (endless_error.getVisibility() == View.VISIBLE) {
    				endless_error.setVisibility(View.GONE);
    			}
    			endless_progress.setVisibility(View.VISIBLE);
    		}
    		
    		this.after_id = after_id;
    	}

    	@Override
    	protected Void doInBackground(Void... params) {			
    		if (posts != null) {   
				if (category == -1) {
					// Favorites page by their stored ids after after_id, not through the server's
					// after-id paging.
					posts.setIds(favorites.getIdsString(after_id, PostModel.PER_REQUEST));
				} else {
					posts.setAfterId(after_id);
				}
				
				posts.getRequest();		
			}
    			    		
			return null;
    	}

    	@Override
    	protected void onPostExecute(Void result) {
    		new_data = (posts != null) ? posts.get() : null;
    		is_loading_more = false;
    				
    		// A null new_data means no response arrived and counts as an error. An empty array
    		// means the server has no more posts.
    		if ((posts != null) && (posts.haveSomeError() == false) && (new_data != null)) { //если data null, запрос не был выполнен
				if (new_data.length() == 0) { //был выполнен, но ничего не вернул
					onEnd();
				} else {
					onSuccess();
				}
    		} else {
    			onError();
    		}
    	}
    	
    	private void onSuccess() {
    		if (is_error) {
    			is_error = false;
    		}
    		
    		try {
				// Existing data comes first, so older posts are added at the bottom.
				data = posts.concatArray(data, new_data);
	    		post_adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
				onError();
				return;
			}

    		if (new_data.length() < PostModel.PER_REQUEST) { //получено меньше полной страницы — больше публикаций нет
    			onEnd();
    		}		
    	}
    	
    	private void onError() {
			endless_progress.setVisibility(View.GONE);
			
			if (isNetworkConnected() == false) {
				endless_error_text.setText(getResources().getString(R.string.posts_endless_load_bad_client));
			} else {
				endless_error_text.setText(getResources().getString(R.string.posts_endless_load_bad_server));
			}
			
			endless_error.setVisibility(View.VISIBLE);
			
			//при ошибке предлагаем загрузить контент еще раз
			endless_error.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadingMoreStart();					
				}
			});
			
			is_error = true;
    	}
    	
    	private void onEnd() {
    		is_end =  true;
    		
    		// Removing the footer also removes the loader and the error row for this list.
    		post_listview.getRefreshableView().removeFooterView(endless);
    	}    	
    }	
   
	/**
	 * Binds posts from data to reused row views and handles the favorite, share, category and
	 * profile taps. favorite_removed holds the ids removed during this adapter's life, so rows in
	 * the favorites list stay dimmed instead of disappearing.
	 */
	private class PostAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private ViewHolder viewHolder;
		/**
		 * Makes sure the error dialog is shown at most once per adapter.
		 */
		private boolean on_error_handler = false;
		private ArrayList<Integer> favorite_removed;
		private ShareDialog share_dialog;
		
		class ViewHolder {
	        LinearLayout post_row;
			ImageView post_category_icon;
			TextView post_category_name;
			LinearLayout post_category_layout;
			
			LinearLayout post_favorite_layout;		
			ImageView post_favorite_icon;
			
			ImageView post_author_photo;
			TextView post_author_login;
						
			TextView post_content;
			TextView post_date;
		}
			
		PostAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
			favorite_removed = new ArrayList<Integer>();
			share_dialog = new ShareDialog(PostActivity.this);
			
			fav_anim_push_default = new AlphaAnimation(FAV_ALPHA_DEFAULT, FAV_ALPHA_DEFAULT);
			fav_anim_push_default.setDuration(0);
			fav_anim_push_default.setFillAfter(true);
			
			fav_anim_push_active = new AlphaAnimation(FAV_ALPHA_ACTIVE, FAV_ALPHA_ACTIVE);
			fav_anim_push_active.setDuration(0);
			fav_anim_push_active.setFillAfter(true);		

			fav_anim_to_default = new AlphaAnimation(FAV_ALPHA_ACTIVE, FAV_ALPHA_DEFAULT);
			fav_anim_to_default.setDuration(FAV_ANIM_DURATION);
			fav_anim_to_default.setFillAfter(true);	
			
			fav_anim_to_active = new AlphaAnimation(FAV_ALPHA_DEFAULT, FAV_ALPHA_ACTIVE);
			fav_anim_to_active.setDuration(FAV_ANIM_DURATION);
			fav_anim_to_active.setFillAfter(true);	
			
			// A zero-length animation pins a removed favorites row at alpha 0.25;
			// fav_enable_by_action pins it back at 1.
			fav_disable_by_action = new AlphaAnimation(0.25f, 0.25f);
			fav_disable_by_action.setFillAfter(true);	
			
			fav_enable_by_action = new AlphaAnimation(1f, 1f);
			fav_enable_by_action.setFillAfter(true);				
		}

		@Override
		public int getCount() {
			return (data != null) ? data.length() : 0;
		}
		
		/**
		 * Rows cannot be clicked as list items; only the child views with listeners react to taps.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		} 

		/**
		 * Returns null when data is null or empty, or when data.get throws a JSONException, for
		 * example for an index out of range.
		 */
		@Override
		public Object getItem(int position) {
			JSONObject post = null;
			if ((data != null) && (data.length() > 0)) {
				try {
			        post = (JSONObject) data.get(position);
				} catch (JSONException e) {
					e.printStackTrace();
				}								
			}

			return post;
		}

		@Override
		public long getItemId(int position) {			
			JSONObject item;
			long item_id = 0;
			
			try {	
				item = (JSONObject) getItem(position);
				if (item != null) {
					item_id = item.getInt("id");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return item_id;
		}

		@SuppressLint("InflateParams") @Override
		public View getView(int position, View convertView, ViewGroup parent) {	
			View rowView = convertView;
			viewHolder = new ViewHolder();

            // A new row is inflated and its views are cached in a ViewHolder tag. A recycled row
            // reuses its tag, so every field below must be set again on each bind.
            if (rowView == null) {
	            rowView = inflater.inflate(R.layout.post_row, null);
	            
		        viewHolder.post_row = (LinearLayout) rowView.findViewById(R.id.post_row);
		        
		        viewHolder.post_category_icon = (ImageView) rowView.findViewById(R.id.post_category_icon);
		        
		        viewHolder.post_category_name = (TextView) rowView.findViewById(R.id.post_category_name);
		        viewHolder.post_category_name.setTypeface(Statuser.getRoboto("bold"));
		        
		        viewHolder.post_category_layout = (LinearLayout) rowView.findViewById(R.id.post_category_layout);
		        
		        viewHolder.post_favorite_layout = (LinearLayout) rowView.findViewById(R.id.post_favorite_layout);		        
		        viewHolder.post_favorite_icon = (ImageView) rowView.findViewById(R.id.post_favorite_icon);
		        
		        viewHolder.post_author_photo = (ImageView) rowView.findViewById(R.id.post_author_photo);
		        
		        viewHolder.post_author_login = (TextView) rowView.findViewById(R.id.post_author_login);
		        viewHolder.post_author_login.setTypeface(Statuser.getRoboto("bold"));
		        
		        viewHolder.post_content = (TextView) rowView.findViewById(R.id.post_content);
		        viewHolder.post_content.setTypeface(Statuser.getRoboto("regular"));
		        
		        viewHolder.post_date = (TextView) rowView.findViewById(R.id.post_date);
		        
		        rowView.setTag(viewHolder);
            } else {
            	viewHolder = (ViewHolder) rowView.getTag();
            }
	        
            JSONObject post, post_author, post_category;
    		HashMap<String, String> post_map = new HashMap<String, String>();
    		
    		// Collects the values the click listeners need. A missing key, or a null category when
    		// categories is missing or the id is unknown, shows the error dialog and returns the
    		// row unbound.
    		try {
    			post = (JSONObject) getItem(position);	
	    		post_author = post.getJSONObject("author");	
	    		post_category = (categories != null) ? categories.getCategoryById(post.getInt("category")) : null;

				post_map.put("content", post.getString("content"));
				post_map.put("id", post.getString("id"));
				post_map.put("category_id", post_category.getString("id"));
				post_map.put("category_name", post_category.getString("name"));
				post_map.put("category_alt_name", post_category.getString("alt_name"));
				post_map.put("category_title", post_category.getString("title"));
				post_map.put("author_id", post_author.getString("id"));
    		} catch (JSONException e) {
    			e.printStackTrace();
    			onError();
    			return rowView;
    		} catch (NullPointerException e) {
    			e.printStackTrace();
    			onError();
    			return rowView;
    		}
    		
	        try {
	        	category_image_loader.DisplayImage(post_category.getString("icon"), viewHolder.post_category_icon);

	        	viewHolder.post_category_name.setText(post_category.getString("name"));
	        	
	        	// A photo value equal to the text null shows the default profile image instead of
	        	// loading from that value.
	        	if (!post_author.getString("photo").equals("null")) {
	        		photo_image_loader.DisplayImage(post_author.getString("photo"), viewHolder.post_author_photo);
	        	} else {
	        		viewHolder.post_author_photo.setImageResource(R.drawable.ic_no_profile_photo);
	        	}
	        	
	        	viewHolder.post_author_login.setText(post_author.getString("login"));
	        	
		        viewHolder.post_content.setText(post.getString("content"));
		        if (!post.getString("date").equals("null")) {
		        	viewHolder.post_date.setText(post.getString("date"));
		        }			        
		        
		        // Every branch sets the alpha explicitly, so a recycled row never keeps the state
		        // of the post it showed before.
		        if (category == -1) {
		        	if (favorite_removed.contains(Integer.parseInt(post_map.get("id")))) {
				        viewHolder.post_row.startAnimation(fav_disable_by_action);
		        	} else {
		        		viewHolder.post_row.startAnimation(fav_enable_by_action);
		        	}
		        } else if (favorites.isAlreadyExists(Integer.parseInt(post.getString("id")))) {
		        	viewHolder.post_favorite_icon.startAnimation(fav_anim_push_active);
		        } else {
		        	viewHolder.post_favorite_icon.startAnimation(fav_anim_push_default);
		        }
		        
		        //обработчик нажатия на закладку
		        viewHolder.post_favorite_layout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						toggleFavorite(v, post_map.get("id"), position);
					}
		        });
		        
		        viewHolder.post_content.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						share_dialog.setPostMap(post_map);
						share_dialog.show();
					}
		        });	
		        
		        viewHolder.post_category_layout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Opens this activity for the tapped category. With SINGLE_TOP, when this
						// activity is on top, the intent arrives through onNewIntent and this
						// instance reloads.
						Intent intent = new Intent(PostActivity.this, PostActivity.class);
			    	    intent.putExtra(CATEGORY_EXTRA_KEY, Integer.parseInt(post_map.get("category_id")));	
			    	    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			    		startActivity(intent);	 
			    		   			    		
			    		int sliding_position = (categories != null) ? categories.getSlidingListPositionById(Integer.parseInt(post_map.get("category_id"))) : 0;
			    		
			    		if (sliding_position >= 0) {
			    			categories_listview.setSelection(sliding_position);
			    		}
					}
		        });       
		        
		        viewHolder.post_author_login.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						openProfile(Integer.parseInt(post_map.get("author_id")));
					}
		        });       
		        
		        viewHolder.post_author_photo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						openProfile(Integer.parseInt(post_map.get("author_id")));						
					}
		        });	 
		        
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return rowView;
		}	
		
        /**
         * Toggles the post in favorites and animates to match the returned state: error, added or
         * removed. It also sends an analytics event for adds and removes.
         */
        public void toggleFavorite(View rowView, String post_id_str, int position) {
        	int post_id = Integer.parseInt(post_id_str); //кэшируем для избежания повторных преобразований в дальнейшем
        	String favorite_state = favorites.toggle(post_id);
        	
        	ImageView favorite_icon = (ImageView) rowView.findViewById(R.id.post_favorite_icon);
        	String event_action = null, event_label = post_id_str;
        	
        	if (favorite_state == "error") {
            	Toast.makeText(PostActivity.this, "Возникла ошибка при работе с закладками", Toast.LENGTH_LONG)
				.show();
        	} else if (favorite_state == "added") {
        		event_action = "add";
        		
        		// In the favorites list, re-adding brings the dimmed row back and drops its id
        		// from favorite_removed.
        		if (category == -1) {
        			toggleByFavorite(rowView, false);
        			
        			if (favorite_removed.contains(post_id)) {
        				favorite_removed.remove(Integer.valueOf(post_id));
        			}
        		} else {
		        	//изменяем иконку (action) на "активную" и "красную" (favorite)
		        	favorite_icon.startAnimation(fav_anim_to_active);
		        	fav_anim_to_active.reset();
        		}
			} else if (favorite_state == "removed") {	
        		event_action = "remove";
				
        		if (category == -1) {
        			toggleByFavorite(rowView, true);
        		}

        		// The first removal of an id records it. A repeated removal is treated as a double
        		// tap and only replays the fade-out of the icon.
        		if (favorite_removed.contains(post_id) == false) {
        			favorite_removed.add(post_id);
        			
        			if (category != -1) {
			        	//изменяем иконку (action) на "неактивную" и "серую" (favorite)
			        	favorite_icon.startAnimation(fav_anim_to_default);
			        	fav_anim_to_default.reset();
        			}
    			} else {
    				//если нажатие было произведено, но при "двойном тапе"
    				favorite_icon.startAnimation(fav_anim_to_default);
		        	fav_anim_to_default.reset();
    			}
			}
        	
        	//отправляем событие в аналитику
        	if ((event_action != null) && (event_label != null)) {
				Statuser.sendTrackEvent("favorite", event_action, event_label);
        	}
        	
        	animateFavoriteItem();
        }  
   
        /**
         * Fades a favorites row out or back in and refreshes the count in the action bar. The row
         * is taken as the grandparent of the tapped favorite view.
         */
        private void toggleByFavorite(View v, boolean is_deleted) {
        	LinearLayout row = (LinearLayout) v.getParent().getParent(); //получаем ссылку на post_row;		
			Animation animation = AnimationUtils.loadAnimation(row.getContext(), (is_deleted == true) ? R.anim.favorite_remove : R.anim.favorite_restore);
			
			animation.setFillAfter(true);
			row.startAnimation(animation);
			
        	setActionBarCount((favorites != null) ? favorites.getCount() : 0);
        }
		
		/**
		 * Hides the list and shows a dialog that cannot be cancelled. One button restarts through
		 * the launch intent; the other finishes this activity and opens the store page.
		 */
		private void onError() {
    		if (on_error_handler == false) {
	    		post_listview.setVisibility(View.GONE);		    	
		    	
		    	AlertDialog.Builder builder = new AlertDialog.Builder(PostActivity.this);

		    	builder.setTitle("Возникла ошибка")
		    		.setMessage("Произошла неизвестная ошибка при отображении материалов. Попробуйте перезагрузить приложение или проверить его на наличие обновления.")
	           		.setCancelable(false)
	           		.setNegativeButton("Перезагрузить", new DialogInterface.OnClickListener() {
	               		public void onClick(DialogInterface dialog, int id) {
	               			Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
	               			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	               			startActivity(intent);
	           			}
	       			}).setPositiveButton("Проверить обновление", new DialogInterface.OnClickListener() {
	       				public void onClick(DialogInterface dialog, int id) {
	       					finish();
	       					
	       					final String appPackageName = getPackageName(); 
	       					
	       					try {
		       				    // The store app is tried first. When no app handles that link, the
		       				    // web page is opened instead.
		       				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		       				} catch (ActivityNotFoundException anfe) {
		       				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		       				} 
	       				}
	       			});
		    	
		    	AlertDialog alert = builder.create();
		    	alert.show();
		    	
	    		//Обнуляем настройки ActionBar
	    		clearActionBarData();
	    		
	    		on_error_handler = true;
    		}
		}
	}	
    
    /**
     * Returns fixed names for the main list, favorites and search, and otherwise the name of the
     * category. It returns null when categories is missing, reports an error or has no such id,
     * and callers then skip their update.
     */
    private String getCategoryName() {
    	JSONObject current_category;
    	String category_name = null;
    	    	    	
    	//если это главная
		if (category == 0) {
			category_name = "Главная";
		//если это избранное
		} else if (category == -1) {
			category_name = "Закладки";
		//если это результат поиска
		} else if (category == -2) {
			category_name = "Поиск";
		//если это обычная категория, берем её название
		} else if ((categories != null) && (categories.haveSomeError() == false))  {
			current_category = categories.getCategoryById(category);
			
			try {
				if (current_category != null) {
					category_name = current_category.getString("name");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return category_name;
    }
    
    public void openProfile(int user_id) {
    	Intent intent = new Intent(this, ProfileActivity.class);
    	
    	intent.putExtra(PROFILE_EXTRA_KEY, user_id);

		// Starts the profile screen with NEW_TASK and no default animation;
		// overridePendingTransition then applies the profile transition.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	startActivity(intent);
    
    	overridePendingTransition(R.anim.profile_open_first, R.anim.profile_open_second);
    }
    
    /**
     * Besides returning the result, this stores it in ad_show; it is true only when the adapter
     * exists and has posts.
     */
    private boolean isAdNeedToShow() {
    	ad_show =  ((post_adapter != null) && (post_adapter.getCount() > 0));
    	return ad_show;
    }
}
