/*
 * Animation listener that sets its view to GONE when a fade-out ends; repeat and start events do
 * nothing.
 */
package com.obdavio.android.util;

import android.view.View;
import android.view.animation.Animation;

/**
 * 定义了用于处理视图的渐隐效果结束事件的方法
 */
final class FadeOutEndListener implements Animation.AnimationListener {
	/**
	 * 执行渐隐效果的视图引用
	 */
	private final View view;

	/**
	 * 初始化 FadeOutEndListener 类的新实例。
	 * 
	 * @param view 指定要执行渐隐效果的视图
	 */
	FadeOutEndListener(View view) {
		this.view = view;
	}

	/**
	 * 当动画效果结束时调用的方法
	 * 
	 * @param animation 指定结束动画效果时的相关信息
	 */
	@Override
	public final void onAnimationEnd(Animation animation) {
		// fillAfter only holds the alpha at 0, so without this the invisible view would still be
		// laid out.
		view.setVisibility(View.GONE);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}
}
