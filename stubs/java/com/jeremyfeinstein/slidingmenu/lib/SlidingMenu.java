/*
 * Stand-in for the SlidingMenu library, which no package registry serves: a small working
 * replacement with only the members the app calls. The menu lies behind the content; toggle, or a
 * horizontal drag while sliding is enabled, moves the content aside to show it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_FULLSCREEN = 1;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private View menu;
	private boolean sliding_enabled = true;
	private boolean menu_showing = false;
	private int touch_mode_above;
	private int behind_offset;
	private int shadow_width;
	private Drawable shadow;
	private float fade_degree;
	private OnOpenListener open_listener;
	private OnCloseListener close_listener;

	private float down_x;
	private float start_translation;
	private boolean dragging;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	/**
	 * Inflates the menu layout behind the content, replacing an earlier menu.
	 */
	public void setMenu(int layout_id) {
		if (menu != null) {
			removeView(menu);
		}
		menu = LayoutInflater.from(getContext()).inflate(layout_id, this, false);
		menu.setVisibility(View.GONE);
		addView(menu, 0);
	}

	public void setSlidingEnabled(boolean enabled) {
		sliding_enabled = enabled;
	}

	public void setTouchModeAbove(int touch_mode) {
		touch_mode_above = touch_mode;
	}

	public void setShadowWidthRes(int dimen_id) {
		shadow_width = getResources().getDimensionPixelSize(dimen_id);
	}

	public void setShadowDrawable(int drawable_id) {
		shadow = getResources().getDrawable(drawable_id);
	}

	/**
	 * The width in pixels that the content keeps on screen while the menu shows.
	 */
	public void setBehindOffsetResByInt(int px) {
		behind_offset = px;
		if (menu_showing) {
			slideTo(getMenuWidth());
		}
	}

	public void setFadeDegree(float degree) {
		fade_degree = degree;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		open_listener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		close_listener = listener;
	}

	public boolean isMenuShowing() {
		return menu_showing;
	}

	public void toggle() {
		if (menu_showing) {
			close();
		} else {
			open();
		}
	}

	private void open() {
		menu_showing = true;
		slideTo(getMenuWidth());
		if (open_listener != null) {
			open_listener.onOpen();
		}
	}

	private void close() {
		menu_showing = false;
		slideTo(0);
		if (close_listener != null) {
			close_listener.onClose();
		}
	}

	private int getMenuWidth() {
		return Math.max(getWidth() - behind_offset, 0);
	}

	// The content is the view the layout holds; the menu sits under it at index 0.
	private View getContent() {
		return getChildAt(getChildCount() - 1);
	}

	private void slideTo(float x) {
		View content = getContent();
		if (menu == null || content == menu) {
			return;
		}
		int menu_width = getMenuWidth();
		if (menu.getLayoutParams().width != menu_width) {
			menu.getLayoutParams().width = menu_width;
			menu.requestLayout();
		}
		menu.setVisibility(x > 0 ? View.VISIBLE : View.GONE);
		// The menu fades in as it opens, by fade_degree at most.
		menu.setAlpha(menu_width > 0 ? 1 - fade_degree * (1 - x / menu_width) : 1);
		content.setTranslationX(x);
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!sliding_enabled || touch_mode_above != TOUCHMODE_FULLSCREEN || menu == null) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			down_x = event.getX();
			start_translation = getContent().getTranslationX();
			dragging = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE
				&& Math.abs(event.getX() - down_x) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
			dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!dragging) {
			return super.onTouchEvent(event);
		}
		float x = Math.min(Math.max(start_translation + event.getX() - down_x, 0), getMenuWidth());
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			slideTo(x);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			dragging = false;
			// Past half way it opens, else it shuts; the listeners hear only a change.
			boolean open = x > getMenuWidth() / 2;
			if (open != menu_showing) {
				toggle();
			} else {
				slideTo(open ? getMenuWidth() : 0);
			}
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int edge = (int) getContent().getTranslationX();
		if (shadow != null && edge > 0) {
			shadow.setBounds(edge - shadow_width, 0, edge, getHeight());
			shadow.draw(canvas);
		}
	}
}
