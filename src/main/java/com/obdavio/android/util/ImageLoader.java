package com.obdavio.android.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.model.ImageUrls;
import com.obdavio.android.model.ImageLoadState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * 提供用于加载图片的方法的封装。
 */
public final class ImageLoader {
	/**
	 * Ends with the separator, so file names are appended directly; stays null if
	 * getCacheDirectory returned null.
	 */
	private String cacheRoot;
	/**
	 * 用于保存图像到内存的缓存器的引用
	 */
	HashMap memoryCache = new HashMap();

	/**
	 * 用于实现单例描述的字段(参见getInstance方法)
	 */
	private static ImageLoader instance;

	/**
	 * 初始化 ImageLoader 类的新实例。
	 */
	private ImageLoader() {
			File cacheDir = getCacheDirectory();
			if (cacheDir != null) {
				cacheRoot = cacheDir.toString() + File.separator;
			}
	}

	/**
	 * 根据指定的URL地址下载图片，不支持GIF等图片格式
	 * 
	 * @param url 指定要下载图片的URL地址
	 * @return Bitmap对象，如果没有下载到图则为null
	 */
	public static Bitmap downloadBitmap(String url) {
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			// A read stalled for 20000 ms ends in an IOException, caught below, and the method
			// returns null.
			conn.setReadTimeout(20000);
			conn.connect();
			conn.getContentLength();

			in = conn.getInputStream();
			// An OutOfMemoryError during decoding is swallowed and also leaves the result null.
			bitmap = BitmapFactory.decodeStream(in);
		} catch (OutOfMemoryError e) {
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}

		return bitmap;
	}

	/**
	 * 获得一个加载图片的实例
	 * 
	 * @return ImageLoad 类实例
	 */
	public synchronized static ImageLoader getInstance() {
		// Synchronized so that concurrent first calls create only one instance.
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	/**
	 * 获取指定URL图片在缓存目录中的路径，本地不存在时先下载
	 * 
	 * @param url 指定图片的URL地址
	 * @param handler 指定通知消息的处理器
	 * @return 本地文件路径，如果缓存目录不可用或下载失败则为null
	 */
	public static String getImagePath(String url, Handler handler) {
		String path = null;
		File cacheDir = getCacheDirectory();
		if (cacheDir != null) {
			// Last path segment; a URL ending in /p/x.jpg gives x.jpg, and a URL with no "/" is
			// used whole.
			String fileName = url.substring(url.lastIndexOf("/") + 1, url
					.length());
			// The literal 5 is appended as the character "5", so x.jpg is stored as 5x.jpg.
			path = cacheDir.toString() + File.separator + 5
					+ URLEncoder.encode(fileName);
			// An existing file is returned as is; otherwise the download runs on the calling
			// thread before returning.
			if (!new File(path).exists()) {
				downloadFile(url, path, handler);
				// A failed download leaves no file, and then no path is returned.
				path = new File(path).exists() ? path : null;
			}
		}
		return path;
	}

	/**
	 * 显示指定的图片
	 * 
	 * @param activity 指定上下文环境
	 * @param handler 指定通知消息的处理器
	 * @param imageView 指定要显示图片的控件
	 * @param bitmap 指定要显示的图片
	 * @param index 指定图片的索引
	 * @param loadMode 指定加载模式
	 * @param savePath 指定图片要保存的路径，为null时不保存
	 */
	final void showBitmap(Activity activity, Handler handler,
			ImageView imageView, Bitmap bitmap, int index, String savePath,
			int loadMode) {
		// Mode 5 hands the bitmap to the handler as what 70 and never touches the view; other
		// modes post to the UI thread.
		if (isInLoadRange(index, loadMode, ((ObdavioApplication) activity
				.getApplication()).imageLoadState)
				&& bitmap != null) {
			if (loadMode == 5) {
				Message message = new Message();
				message.what = 70;
				message.obj = bitmap;
				handler.sendMessage(message);
			} else {
				activity.runOnUiThread(new SetImageBitmapTask(this, imageView,
						bitmap));
			}
		} else if (loadMode != 5) {
			// 不在加载范围内
			activity.runOnUiThread(new SetImageResourceTask(this, imageView));
		}

		// Saving happens whether or not the bitmap was shown; saveBitmap skips null or recycled
		// bitmaps.
		if (savePath != null) {
			saveBitmap(bitmap, savePath);
		}
	}

	/**
	 * 根据参数加载图片，先查内存缓存和本地文件，都没有时在后台下载
	 * 
	 * @param activity 指定上下文环境
	 * @param handler 指定通知消息的处理器
	 * @param view 指定要显示图片的控件
	 * @param request 指定要加载图片的请求参数
	 * @param imageUrl 指定图片的URL地址
	 * @param savePath 指定图片要保存的路径
	 * @param loadMode 指定加载模式
	 * @param useSharedCache 指定是否使用 SoftReferenceCache 缓存
	 */
	private void loadImage(Activity activity, Handler handler, ImageView view,
			ImageUrls request, String imageUrl, String savePath, int loadMode,
			boolean useSharedCache) {
		// Requests out of range do nothing and keep their state.
		if (isInLoadRange(request.index, loadMode,
				((ObdavioApplication) activity.getApplication()).imageLoadState)) {
			// State 1 here, 2 once a bitmap is shown; loadImageWithQuality skips requests whose
			// state is 1.
			request.state = 1;
			Bitmap bitmap = null;
			SoftReference cache = null;
			// True selects the shared SoftReferenceCache, false this loader's memoryCache.
			if (useSharedCache) {
				SoftReferenceCache cacheContainer = SoftReferenceCache
						.getInstance();
				if (cacheContainer != null) {
					cache = cacheContainer.get(savePath);
				}
			} else {
				cache = (SoftReference) memoryCache.get(savePath);
			}
			// A cleared soft reference yields null and falls through to the file on disk.
			if (cache != null) {
				bitmap = (Bitmap) cache.get();
			}
			if (bitmap == null) {
				try {
					// Null when the file is absent; an out-of-memory error returns without
					// scheduling a download, leaving the request free to be asked again.
					bitmap = BitmapFactory.decodeFile(savePath);
				} catch (java.lang.OutOfMemoryError e) {
					request.state = 0;
					return;
				}
			}
			if (bitmap != null) {
				request.state = 2;
				showBitmap(activity, handler, view, bitmap, request.index,
						null, loadMode);
			} else {
				// The download runs on the executor; this call returns at once.
				TaskExecutor.execute(new ImageLoadTask(this, activity, handler,
						view, request, imageUrl, savePath, loadMode));
			}
		}
	}

	/**
	 * 将指定的图片保存到本地
	 * 
	 * @param bitmap 指定要保存的图片
	 * @param savePath 指定保存的路径
	 */
	public static void saveBitmap(Bitmap bitmap, String savePath) {

		if (bitmap != null && !bitmap.isRecycled()) {
			File file = new File(savePath);
			try (FileOutputStream stream = new FileOutputStream(file)) {
				// PNG is lossless, so the quality value 70 does not change the output.
				if (bitmap.compress(Bitmap.CompressFormat.PNG, 70, stream)) {
					stream.flush();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

	}
	/**
	 * 向处理器发送图片加载错误的消息
	 * 
	 * @param handler 指定通知消息的处理器
	 */
	private static void notifyLoadError(Handler handler) {
		Message message = new Message();
		// What 22 reports a load error; the handler must be non-null.
		message.what = 22;
		handler.sendMessage(message);
	}
	/**
	 * 根据指定的URL地址下载文件
	 * 
	 * @param url 指定要下载的URL地址
	 * @param savePath 指定要保存的路径
	 * @param handler 指定接收下载进度消息的处理器，可为null
	 */
	private static void downloadFile(String url, String savePath, Handler handler) {
		InputStream in = null;
		OutputStream output = null;
		URLConnection conn = null;
		try {
			byte[] buffer = new byte[1024];
			int count;
			int readCount = 0;
			conn = new URL(url).openConnection();
			conn.setReadTimeout(20000);
			conn.connect();
			int length = conn.getContentLength();
			in = conn.getInputStream();
			output = new FileOutputStream(new File(savePath));
			// Read returns -1 at end of stream, which ends the loop.
			while ((count = in.read(buffer)) > 0) {
				if (handler != null && length != 0) {
					readCount += count;
					// Example: with length 2048, the first 1024 bytes give "50%"; multiplying
					// before dividing keeps integer precision.
					String s = 100 * readCount / length + "%";
					Message message = new Message();
					message.what = 79;
					message.obj = s;
					handler.sendMessage(message);
				}
				output.write(buffer, 0, count);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// A download broken off leaves no partial file to be taken for the image.
			new File(savePath).delete();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 根据给定的因子判断指定图片索引号必须加载的范围
	 * 
	 * @param index 指定图片的索引号
	 * @param loadMode 指定加载模式
	 * @param state 指定范围因子
	 * @return 如果需要加载则为true，否则为false
	 */
	private static boolean isInLoadRange(int index, int loadMode,
			ImageLoadState state) {
		// Mode 1 loads indices from firstVisible-1 to lastVisible+1, so firstVisible 5 and
		// lastVisible 8 allow 4 to 9; with firstVisible 0 and lastVisible -1 it allows 0 to 3.
		if (loadMode == 1) {
			if (index >= state.firstVisible - 1 && index <= state.lastVisible + 1) {
				return true;
			} else if ((state.firstVisible == 0 && state.lastVisible == -1)
					&& (index == 0 || index == 1 || index == 2 || index == 3)) {
				return true;
			}
		} else if (loadMode == 2) {
			// Mode 2 loads galleryPosition-2 to galleryPosition+2, so galleryPosition 10 allows 8 to 12.
			if (index >= state.galleryPosition - 2 && index <= state.galleryPosition + 2) {
				return true;
			}
		} else if (loadMode == 0 || loadMode == 3
				|| loadMode == 4 || loadMode == 5) {// 这些模式总是加载
			return true;
		}
		// Any mode not listed above never loads.
		return false;
	}

	/**
	 * @return 返回缓存目录，外部存储未挂载或目录无法创建时为null
	 */
	public static File getCacheDirectory() {
		File cacheDir = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File extDir = Environment.getExternalStorageDirectory();
			cacheDir = new File(extDir + File.separator + "obdavio/.cache");
			if (!cacheDir.isDirectory()) {
				if (!cacheDir.mkdirs()) {
					cacheDir = null;
				}
			}
		}
		return cacheDir;
	}

	/**
	 * 根据指定的缩略图，得到原图的URL地址
	 * 
	 * @param url 缩略图地址
	 * @return 原图URL地址
	 */
	public static String toLargeUrl(String url) {
		String largeUrl = null;
		if (url != null) {
			// Only the first "/50/" becomes "/180/"; a URL without it throws
			// StringIndexOutOfBoundsException from substring(0, -1).
			int idx = url.indexOf("/50/");
			String formalUrl = url.substring(0, idx);
			String suffix = url.substring(idx + 4, url.length());
			largeUrl = formalUrl + "/180/" + suffix;
		}
		return largeUrl;
	}

	/**
	 * 根据指定的URL地址下载图片
	 * 
	 * @param url 指定要下载图片的URL地址
	 * @param handler 指定通知消息的处理器
	 * @return Bitmap对象，如果没有下载到图则为null
	 */
	static Bitmap downloadBitmapWithHandler(String url, Handler handler) {
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.setReadTimeout(20000);
			conn.connect();
			conn.getContentLength();

			in = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(in);
		} catch (OutOfMemoryError e) {
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {

			// Only this failure notifies the handler; other failures return null silently.
			notifyLoadError(handler);
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * @return 返回保存目录
	 */
	public static File getSaveDirectory() {
		File saveDir = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File extDir = Environment.getExternalStorageDirectory();
			saveDir = new File(extDir + File.separator + "obdavio/save");
			if (!saveDir.isDirectory()) {
				if (!saveDir.mkdirs()) {
					saveDir = null;
				}
			}
		}
		return saveDir;
	}

	/**
	 * @return 检查URL地址是否为GIF格式的图片
	 */
	public static boolean isGifUrl(String url) {
		if (url == null)
			return false;
		// Example: "a.GIF" gives "GIF", which matches; a URL with no dot compares the whole
		// string.
		int idx = url.lastIndexOf(".");
		String ext = url.substring(idx + 1, url.length());
		return "gif".equalsIgnoreCase(ext);
	}

	/**
	 * @return 返回应用程序总目录
	 */
	public static File getAppDirectory() {
		File appDir = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File extDir = Environment.getExternalStorageDirectory();
			appDir = new File(extDir + File.separator + "obdavio");
			if (!appDir.isDirectory()) {
				if (!appDir.mkdirs()) {
					appDir = null;
				}
			}
		}
		return appDir;
	}

	/**
	 * 根据请求加载指定质量的图片
	 * 
	 * @param activity 指定上下文环境
	 * @param handler 指定通知消息的处理器
	 * @param imageView 指定显示图片的控件
	 * @param request 指定图片加载时的有关请求参数
	 * @param loadMode 指定图片加载的模式
	 */
	public final void loadImageForRequest(Activity activity, Handler handler,
			ImageView imageView, ImageUrls request, int loadMode) {
		if (request.profileUrl == null) {
			notifyLoadError(handler);
		} else {
			String imageUrl = request.profileUrl;
			StringBuilder savePath = new StringBuilder();
			// Encoding turns "/" and ":" into escapes, so the whole URL becomes one file name
			// under cacheRoot.
			savePath.append(cacheRoot).append(URLEncoder.encode(imageUrl));
			loadImage(activity, handler, imageView, request, imageUrl, savePath
					.toString(), loadMode, true);
		}
	}

	/**
	 * 根据配置参数中指定的质量加载指定请求的图片
	 * 
	 * @param activity 指定上下文环境
	 * @param handler 指定通知消息的处理器
	 * @param imageView 指定显示图片的控件
	 * @param request 指定图片加载时的有关请求参数
	 * @param loadMode 指定图片加载的模式
	 */
	public final void loadImageWithQuality(Activity activity, Handler handler,
			ImageView imageView, ImageUrls request, int loadMode) {
		ObdavioApplication application = (ObdavioApplication) activity
				.getApplication();
		int quality = application.imageLoadState.imageSize;
		// Left 0 disables loading; 1, 2 and 3 pick original, middle and thumbnail URLs, and any
		// other value leaves url null and reports an error.
		if (quality != 0 && request.state != 1) {
			String url = null;
			if (4 == loadMode || loadMode == 5) {
				url = request.middleUrl;
			} else {
				if (quality == 1) { // 原始图
					url = request.originalUrl;
				} else if (quality == 2) { // 中型图
					url = request.middleUrl;
				} else if (quality == 3) { // 缩略图
					url = request.thumbnailUrl;
				}
			}
			if (url == null) {
				notifyLoadError(handler);
			} else {
				StringBuilder savePath = new StringBuilder();
				// The imageSize value is prefixed so that the same URL saved under different imageSize
				// settings maps to different files.
				savePath.append(cacheRoot).append(application.imageLoadState.imageSize)
						.append(URLEncoder.encode(url));
				loadImage(activity, handler, imageView, request, url, savePath
						.toString(), loadMode, false);
			}

		}
	}
}
