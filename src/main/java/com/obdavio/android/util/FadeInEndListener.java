/*
 * Animation listener that, once a fade-in ends, posts message code 69 to the given Handler after
 * an 800 ms delay; repeat and start events are ignored.
 */
package com.obdavio.android.util;

import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;

/**
 * 定义了用于处理视图的渐显效果结束事件的方法
 */
final class FadeInEndListener implements Animation.AnimationListener {
	/**
	 * 处理器类的引用
	 */
	private final Handler handler;

	/**
	 * 初始化 FadeInEndListener 类的新实例。
	 * 
	 * @param handler 指定通知消息的处理器
	 */
	FadeInEndListener(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 当动画效果结束时调用的方法，延迟800毫秒向处理器发送消息
	 * 
	 * @param animation 指定结束动画效果时的相关信息
	 */
	@Override
	public final void onAnimationEnd(Animation animation) {
		Message msg = new Message();
		msg.what = 69;
		// The delay counts from the end of the animation, so after fadeInWithHandler's 800 ms fade
		// the message arrives about 1600 ms after the call.
		handler.sendMessageDelayed(msg, 800);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}
}
