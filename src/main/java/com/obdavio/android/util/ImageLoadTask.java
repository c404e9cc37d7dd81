/*
 * Background Runnable that ImageLoader.loadImage schedules on TaskExecutor when neither a memory
 * cache nor the local file holds the image. It downloads one image and stores it under cacheKey.
 * On success it marks the request loaded and passes the bitmap to ImageLoader.showBitmap.
 */
package com.obdavio.android.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.obdavio.android.model.ImageUrls;

import java.lang.ref.SoftReference;

/**
 * 在后台下载图片并缓存、显示的任务
 */
final class ImageLoadTask implements Runnable {
	private Activity activity;
	private String url;
	private ImageView imageView;
	private Handler handler;
	private ImageUrls request;
	private String cacheKey;
	private boolean useSharedCache;
	private int loadMode;
	private ImageLoader owner;

	/**
	 * 创建 ImageLoadTask 类的新实例
	 * 
	 * @param owner 发起加载的 ImageLoader 实例
	 * @param activity 指定上下文环境
	 * @param handler 用于执行异步消息的处理器
	 * @param imageView 指定要显示图片的控件
	 * @param request 指定图片加载时的有关请求参数
	 * @param url 指定要加载图片的URL地址
	 * @param cacheKey 指定缓存的键，同时也是图片的保存路径
	 * @param loadMode 指定加载模式
	 */
	public ImageLoadTask(ImageLoader owner, Activity activity, Handler handler,
			ImageView imageView, ImageUrls request, String url, String cacheKey,
			int loadMode) {
		this.owner = owner;
		this.activity = activity;
		this.handler = handler;
		this.imageView = imageView;
		this.request = request;
		this.url = url;
		this.cacheKey = cacheKey;
		this.loadMode = loadMode;
		// Always false here, so run stores into owner.memoryCache rather than the shared
		// SoftReferenceCache.
		this.useSharedCache = false;
	}

	@Override
	public final void run() {
		Bitmap bitmap = ImageLoader.downloadBitmapWithHandler(url, handler);
		// A null bitmap is cached as well, so a later lookup gets null from the reference and
		// falls back to the file.
		if (useSharedCache) {
			SoftReferenceCache memoryCache = SoftReferenceCache.getInstance();
			if (memoryCache != null) {
				memoryCache.put(cacheKey, new SoftReference(bitmap));
			}
		} else {
			owner.memoryCache.put(cacheKey, new SoftReference(bitmap));
		}
		if (bitmap != null) {
			// State 2 marks the request as loaded; after a failed download the request keeps the
			// state that loadImage set.
			request.state = 2;
			// cacheKey doubles as the save path, so showBitmap also writes the downloaded bitmap
			// to that file.
			owner.showBitmap(activity, handler, imageView, bitmap,
					request.index, cacheKey, this.loadMode);
		}
	}
}
