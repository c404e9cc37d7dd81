/*
 * A Gallery that claims a touch gesture only once the gesture proves mostly horizontal, so
 * vertical drags can still reach the views around it, and that records the selected position
 * instead of flinging. The scrolling flag ties the three touch callbacks together: onScroll sets
 * it, an up or cancel event clears it, and the intercept and touch handlers return it.
 */
package com.obdavio.android.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.obdavio.android.ObdavioApplication;

/**
 * onFling returns true without calling super, so it only stores the selected position in
 * app.imageLoadState.galleryPosition (the gallery position ImageLoader reads).
 * setActivity must be called first.
 */
public class ObdavioGallery extends Gallery {
	private Activity activity;
	private boolean scrolling = false; // 是否水平滚动

	public ObdavioGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setActivity(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		ObdavioApplication app = (ObdavioApplication) activity.getApplication();
		app.imageLoadState.galleryPosition = getSelectedItemPosition();
		return true;
	}

	/**
	 * 拦截滑动事件
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every intercepted event is also passed to onTouchEvent, so the gallery's gesture
		// handling sees the whole gesture from its down event, even before the gallery takes the
		// gesture over.
		onTouchEvent(ev);
		return scrolling;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		// Once the flag is set, the gallery keeps scrolling for the rest of the gesture, even if
		// later moves turn vertical.
		if (Math.abs(distanceX) > Math.abs(distanceY)
				|| scrolling) {
			scrolling = true;
			super.onScroll(e1, e2, distanceX, distanceY);
		}
		return scrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			scrolling = false;
			break;
		}
		super.onTouchEvent(event);
		return scrolling;
	}
}
