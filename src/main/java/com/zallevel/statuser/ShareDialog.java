/*
 * Shows a dialog with one clickable layout per provider name and shares a post held in share_map.
 * onCreate builds resource ids from each name to attach this dialog as click listener and set the
 * title fonts. setPostMap must be called before any click, because onClick and every URL builder
 * read share_map. onClick dismisses the dialog and derives the provider from the clicked view's id
 * name. It then copies the text, sends a generic share, or targets an installed app, and otherwise
 * falls back to opening a web share URL from getIntentViewUrl before reporting a tracking event.
 */
package com.zallevel.statuser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareDialog extends Dialog implements View.OnClickListener {

	Activity activity;
    HashMap<String, String> share_map;
    private static final String TITLE_FONT_NAME = "condensed_regular";
    /**
     * Each name needs view ids share_<name>_layout and share_<name>_title in share_dialog, because
     * onCreate looks up both and a missing one makes findViewById return null; onClick reverses
     * the same naming pattern.
     */
    private String[] provider_names = {"copy", "android_intent", "odnoklassniki", "vk", "mail", "twitter", "facebook"};
	
	public ShareDialog(Activity activity) {
		super(activity);
		this.activity = activity;
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.share_dialog);
		initClickListener();
		setupTitleFont();
	}

	private void initClickListener() {
		for (String provider_name : provider_names) {
			((LinearLayout) findViewById(Statuser.getResId("share_" + provider_name + "_layout", R.id.class))).setOnClickListener(this);
		}
	}
	
	private void setupTitleFont() {
		for (String provider_name : provider_names) {
			((TextView) findViewById(Statuser.getResId("share_" + provider_name + "_title", R.id.class))).setTypeface(Statuser.getRoboto(TITLE_FONT_NAME));
		}
	}
	
	/**
	 * The map is kept by reference, not copied; the keys read are id, content, category_title and
	 * category_alt_name.
	 */
	public void setPostMap(HashMap<String, String> save_map) {
		share_map = save_map;
	}
	
	private String getPostValue(String key) {
		return share_map.get(key);
	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		// The dialog closes first, so it is gone whether or not the share below succeeds.
		dismiss();
		// Turns the clicked view's id name into its provider, for example share_vk_layout gives
		// vk.
		String provider_name = getProviderName(v.getResources().getResourceEntryName(v.getId()));
		String twitter_content = (getPostValue("content") + "\n\nДругие статусы на: http://shared-posts.example");
		String track_action_name = provider_name;
		// Built for every provider up front; it is null for copy and android_intent, which never
		// use it because they clear share_via_url.
		String provider_share_url = getIntentViewUrl(provider_name);
		boolean share_via_url = true;
		if (provider_name.equals("copy")) {
			share_via_url = false;
			if(setClipboardText("Статус", getPostValue("content"))){
				showToast("Статус скопирован в буфер обмена");
			} else {
				showToast("Невозможно скопировать статус в буфер обмена");
			}
			
		} else if (provider_name.equals("android_intent")) {
			share_via_url = false;
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, getPostValue("content"));
			intent.setType("text/plain");
			try {
				activity.startActivity(intent);	
			} catch (ActivityNotFoundException e) {
				showToast("Невозможно поделиться этим способом");
			}
		} else if (provider_name.equals("odnoklassniki")) {
			// The app-targeted branches clear share_via_url only if a matching activity exists and
			// starts; otherwise they fall through to the web URL. On success the tracked action
			// gains an _intent suffix, for example vk_intent instead of vk.
			ComponentName component_name = getShareComponentName("ru.ok.android");
			if(component_name != null){
				if ((startIntentActionSendWithComponent(component_name, getOdnoklassnikiUrl()))) {
					share_via_url = false;
					track_action_name += "_intent";
				}
			}
		} else if (provider_name.equals("vk")) {
			ComponentName component_name = getShareComponentName("com.vkontakte.android");
			if(component_name != null){
				if ((startIntentActionSendWithComponent(component_name, twitter_content))) {
					share_via_url = false;
					track_action_name += "_intent";
				}
			}
		} else if (provider_name.equals("twitter")) {
			ComponentName component_name = getShareComponentName("com.twitter.applib.composer.TextFirstComposerActivity");
			if(component_name != null){
				if ((startIntentActionSendWithComponent(component_name, getTwitterContent()))) {
					share_via_url = false;
					track_action_name += "_intent";
				}
			}
		}
		// Always reached for mail and facebook, and for the app-targeted providers when no app
		// took the share.
		if(share_via_url){
			if(startIntentActionView(provider_share_url)){
				showToast("Для возвращения в приложение просто вернитесь назад");
			} else {
				showToast("Невозможно запустить браузер для этой операции");
			}
		}
		// String.valueOf turns a missing id into the text "null" instead of throwing.
		Statuser.sendTrackEvent("share", track_action_name, String.valueOf(share_map.get("id")));

	} 
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private boolean setClipboardText(String title, String text){
		boolean clipboard_success = true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.newPlainText(title, text);
	        if(clip != null){
	        	clipboard.setPrimaryClip(clip);
	        } else {
	        	clipboard_success = false;
	        }
		}
		return clipboard_success;
	}
	
	/**
	 * Returns false instead of throwing when no installed app handles the URL.
	 */
	private boolean startIntentActionView(String url){
		boolean intent_success = true;
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			activity.startActivity(browserIntent);
		} catch (ActivityNotFoundException e) {
			intent_success = false;
		}
		return intent_success;
	}
	
	/**
	 * Sends extra_text as plain text to one named activity; false means that activity could not be
	 * started.
	 */
	private boolean startIntentActionSendWithComponent(ComponentName component_name, String extra_text){
		boolean intent_success = true;
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, extra_text);
		intent.setComponent(component_name);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent_success = false;
			e.printStackTrace();
		}
		return intent_success;
	}
		
	/**
	 * Lists every activity that accepts a plain-text ACTION_SEND, where the dummy text only makes
	 * the query match. It returns the first whose class name contains package_name, or null when
	 * none does. Because this is a substring test on the activity name, a full activity class name
	 * works too, as the twitter branch passes.
	 */
	private ComponentName getShareComponentName(String package_name){
		ComponentName component_name = null;
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, "test");
		List<ResolveInfo> activity_list = activity.getPackageManager().queryIntentActivities(intent, 0);
		for(ResolveInfo application : activity_list) {
			if(application.activityInfo.name.contains(package_name)) {
				ActivityInfo activity_info = application.activityInfo;
				component_name = new ComponentName(activity_info.applicationInfo.packageName, activity_info.name);
				break;
			}
		}
		return component_name;
	}
	
	private void showToast(String text){
		Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
	}
	
	private String getProviderName(String provider_entry_name){
		return provider_entry_name.replace("share_", "").replace("_layout", "");
	}
	
	/**
	 * Returns null for any provider without a branch here. Otherwise it appends each parameter
	 * with Uri.Builder, which percent-encodes the values, in HashMap iteration order, which is not
	 * fixed.
	 */
	private String getIntentViewUrl(String provider){
		String url = null;
		String request_url = null;
		Map<String, String> request_params = new HashMap<String, String>();
		if (provider.equals("odnoklassniki")){
			request_url = "http://odnoklassniki.ru/dk?st.cmd=addShare&st.s=1000";
			request_params.put("st._surl=", getOdnoklassnikiUrl());
		} else if (provider.equals("vk")){
			request_url = "http://m.vk.com/share.php?noparse=true";
			// Content longer than 255 characters moves to the description and the category title
			// becomes the title; 300 characters give title category_title and description content,
			// 100 characters the reverse.
			request_params.put("title", getPostValue((getPostValue("content").length() > 255) ? "category_title" : "content"));
			request_params.put("description", getPostValue((getPostValue("content").length() > 255) ? "content" : "category_title"));
			request_params.put("url", getPostUrl());
			request_params.put("image", "http://shared-posts.example/assets/images/social/vk_share_icon.jpg");
		} else if (provider.equals("mail")){
			request_url = "http://connect.mail.ru/share";
			request_params.put("url", getPostUrl());
			// Here the title switches on the category title passing 399 characters and the
			// description on the content passing 399, each falling back to the other field.
			request_params.put("title", getPostValue((getPostValue("category_title").length() > 399) ? "content" : "category_title"));
			request_params.put("description", getPostValue((getPostValue("content").length() > 399) ? "category_title" : "content"));
			request_params.put("imageurl", "http://shared-posts.example/assets/images/social/vk_share_icon.jpg");
		} else if (provider.equals("twitter")){
			request_url = "http://twitter.com/share";
			request_params.put("text", getTwitterContent());
		} else if (provider.equals("facebook")){
			request_url = "http://m.facebook.com/sharer.php";
			request_params.put("u", "http://shared-posts.example/user/fb/" + getPostValue("id") + "/");
		}
		if(request_url != null && request_params != null && request_params.size() > 0){
			Uri.Builder uri_builder = Uri.parse(request_url).buildUpon();
			for (Map.Entry<String, String> param : request_params.entrySet()){
				uri_builder.appendQueryParameter(param.getKey(), param.getValue());
			}
			url = uri_builder.build().toString();
		}
		return url;
	}
	
	/**
	 * Post page address built from the category alt name and the post id; a missing key appears as
	 * the text "null".
	 */
	private String getPostUrl(){
		return "http://shared-posts.example/" + getPostValue("category_alt_name") + "/status/" + getPostValue("id") + "/"; 
	}
	
	private String getOdnoklassnikiUrl(){
		return "http://shared-posts.example/user/ok/" + getPostValue("id") + "/";
	}
	
	/**
	 * Content of at most 140 characters is sent as is; longer content is replaced by the category
	 * title, a space and the post address from getPostUrl.
	 */
	private String getTwitterContent(){
		String twitter_content;
		if(getPostValue("content").length() <= 140){
			twitter_content = getPostValue("content");
		} else {
			twitter_content = getPostValue("category_title") + " " + getPostUrl();
		}
		return twitter_content;
	}
}
