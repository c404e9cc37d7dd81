/*
 * Checks in the background whether the files in the image cache directory add up to more than 300
 * MiB. If they do, it asks the user on the UI thread whether to clear the cache. doInBackground
 * returns a Boolean typed as a plain Object, and onPostExecute unboxes it to decide whether to
 * build the dialog. The positive button goes to MainClearCacheClickListener. The negative button
 * has no listener, so it only closes the dialog.
 */
package com.obdavio.android.ui;

import android.app.AlertDialog;
import android.os.AsyncTask;

import com.obdavio.android.R;
import com.obdavio.android.util.ImageLoader;

import java.io.File;

final class CacheSizeTask extends AsyncTask<Object, Object, Object> {

	private MainActivity activity = null;

	CacheSizeTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		// Only the files directly in the cache directory are summed; without mounted storage there
		// is no cache directory and nothing to sum.
		File cacheDirectory = ImageLoader.getCacheDirectory();
		File[] files = cacheDirectory == null ? null : cacheDirectory.listFiles();
        long cacheSize = 0;
        for(int i=0; files != null && i<files.length; i++) {
        	cacheSize += files[i].length();
        }
        // Integer division drops fractions, so the dialog appears only from 301 MiB up. For
        // example, 300.9 MiB divides down to 300 and gives false, while 301 MiB gives true.
        if (cacheSize/1024/1024 > 300) {
        	return true;
        } else {
        	return false;
        }
	}

	@Override
	protected final void onPostExecute(final Object result) {
		boolean cacheSizeTooBig = ((Boolean) result).booleanValue();
		if (cacheSizeTooBig) {
	    	 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    	 String title = activity.getString(R.string.upgrade_title);
	    	 String message = "缓存大于300M,是否清理缓存";
	    	 String confirm = activity.getString(R.string.ok);
	         String cancel = activity.getString(R.string.cancel);
	         builder.setTitle(title)
	                .setMessage(message)
	                .setPositiveButton(confirm, new MainClearCacheClickListener(activity))
	                .setNegativeButton(cancel, null)
	                .show();
		}
	}

}
