package com.obdavio.android.util;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class FileHelper {

	/**
	 * 读入文本文件
	 *
	 * @param fpath 读入文本文件路径
	 */
	public static String readTextFile(String fpath) {
		FileInputStream fis = null;
		File file = null;
		String content = null;
		
		// When external storage is not mounted, nothing is read and null is returned.
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			try {
				ImageLoader.getAppDirectory();
				file = new File(fpath);
				fis = new FileInputStream(file);
				// The file is taken in one read into a buffer sized by available(), then decoded
				// as UTF-8. If the file is missing or the read fails, content stays null.
				int length = fis.available(); // 得到文件的长度
				byte[] buffer = new byte[length];
				fis.read(buffer);
				content = new String(buffer, "UTF-8");
				fis.close();
			} catch (FileNotFoundException e) {
				ImageLoader.getAppDirectory();
				file = new File(fpath);
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return content;
	}

	public static String createImageHtmlFile(String fullPath, int type,
			Activity activity) {
		FileOutputStream fos = null;
		StringBuilder html = new StringBuilder();
		String htmlFullPath = null;
		ParcelFileDescriptor parcelFD;
		// If the image cannot be opened, the method returns null before building or writing
		// anything.
		try {
			Uri imgUri = Uri.fromFile(new File(fullPath));
			parcelFD = activity.getContentResolver()
					.openFileDescriptor(imgUri, "r");
		} catch (IOException e) {
			return null;
		}
		FileDescriptor imageSource = parcelFD.getFileDescriptor();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds, decodeFileDescriptor only fills outWidth and outHeight and
		// allocates no pixels, so the descriptor can be closed straight after.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(imageSource, null, options);
		try {
			parcelFD.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		int imgHeight = options.outHeight;
		int imgWidth = options.outWidth;
		// 按显示类型限制图片最大宽度，高度等比缩放
		if (type == 1) {
			// Multiplying before dividing keeps integer precision. A 560x400 image with type 1
			// becomes 280x200, because 400*280/560 = 200.
			if (imgWidth > 280) {
				imgHeight = imgHeight * 280 / imgWidth;
				imgWidth = 280;
			}
		} else if (type == 2) {
			if (imgWidth > 240) {
				imgHeight = imgHeight * 240 / imgWidth;
				imgWidth = 240;
			}
		} else if (type == 3) {
			if (imgWidth > 300) {
				imgHeight = imgHeight * 300 / imgWidth;
				imgWidth = 300;
			}
		}
		html.append("<html>\n");
		if (type == 1) {
			html.append("<body bgcolor=\"white\">\n");
		} else if (type == 2) {
			html.append("<body bgcolor=\"#eeeeee\">\n");
		} else if (type == 3) {
			html.append("<body bgcolor=\"#000000\">\n");
		}
		html.append("\t\t<table width=\"100%\" height=\"100%\">\n")
				.append("\t\t\t<tr>\n")
				.append("\t\t\t\t<td align=\"center\" valign=\"center\">\n")
				.append("\t\t\t\t\t<img src=\"file://" + fullPath
						+ "\" height=\"" + imgHeight + "\" width=\""
						+ imgWidth + "\">\n")
				.append("\t\t\t\t</td>\n").append("\t\t\t<tr>\n")
				.append("\t\t</table>\n").append("</body>\n");
		try {
			// The page goes under the obdavio folder at the external storage root. If that folder
			// does not exist, the stream cannot open and null is returned.
			htmlFullPath = Environment.getExternalStorageDirectory().toString()
					+ File.separator + "obdavio/" + "gif.html";
			File htmlFile = new File(htmlFullPath);
			fos = new FileOutputStream(htmlFile);
			byte bytes[] = html.toString().getBytes("UTF-8");
			fos.write(bytes, 0, bytes.length);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		htmlFullPath = "file://" + htmlFullPath;
		return htmlFullPath;
	}


}
