/*
 * Runs 800 ms alpha animations on a view. fadeOut fades it from opaque to transparent, and
 * FadeOutEndListener then hides it. fadeInWithHandler makes the view visible and fades it in, and
 * FadeInEndListener then messages the handler.
 */
package com.obdavio.android.util;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * 提供用于视图淡入淡出效果。
 */
public final class ViewFader {
	/**
	 * 视图淡出（alpha值变为0后隐藏）
	 * 
	 * @param view 指定要执行淡出的视图
	 */
	public static void fadeOut(View view) {
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(800);
		// fillAfter keeps the final alpha once the animation stops, so the view stays transparent
		// until hidden.
		animation.setFillAfter(true);
		view.clearAnimation();
		view.setAnimation(animation);

		animation.setAnimationListener(new FadeOutEndListener(view));
		view.startAnimation(animation);
	}

	/**
	 * 视图淡入（显示），动画结束后延迟通知处理器
	 * 
	 * @param view 指定要执行淡入的视图
	 * @param handler 指定通知消息的处理器
	 */
	public static void fadeInWithHandler(View view, Handler handler) {
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(800);
		animation.setFillAfter(true);
		view.clearAnimation();
		view.setAnimation(animation);

		animation.setAnimationListener(new FadeInEndListener(handler));
		view.startAnimation(animation);
		// Setting VISIBLE here undoes a GONE left by an earlier fadeOut.
		view.setVisibility(View.VISIBLE);
	}
}
