package com.zallevel.statuser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images by URL off the UI thread and sets them on the UI thread. A loaded URL is kept in
 * memory and not fetched again. The splash shows while an image loads and when its load fails.
 */
public class ImageLoader {

	private int border_radius = 0;
	private int splash_resource = 0;

	private Map<String, Bitmap> loaded = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	// The URL each view waits for, so a recycled row never gets the image of its earlier post.
	private Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	// The context is the caller's screen; images need nothing of it.
	ImageLoader(Context c) {
	}

	public void setBorderRadius(int px) {
		this.border_radius = px;
	}

	public void setSplash(int drawable_resource) {
		this.splash_resource = drawable_resource;
	}

	public void DisplayImage(String url, ImageView image_view) {
		views.put(image_view, url);

		Bitmap bitmap = loaded.get(url);
		if (bitmap != null) {
			image_view.setImageBitmap(bitmap);
			return;
		}

		if (splash_resource != 0) {
			image_view.setImageResource(splash_resource);
		}

		new LoadImage(url, image_view).execute();
	}

	private class LoadImage extends AsyncTask<Void, Void, Bitmap> {
		String url;
		ImageView image_view;

		LoadImage(String url, ImageView image_view) {
			this.url = url;
			this.image_view = image_view;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;

			try {
				InputStream in = new URL(url).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (bitmap != null) {
				if (border_radius > 0) {
					bitmap = ProfileActivity.getRoundedCornerBitmap(bitmap, border_radius);
				}
				loaded.put(url, bitmap);
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null && url.equals(views.get(image_view))) {
				image_view.setImageBitmap(bitmap);
			}
		}
	}
}
