/*
 * On a long press, opens a viewer activity for one image, sending the image object as a
 * serializable extra. The gif flag fixed at construction picks the animated or the still viewer.
 */
package com.obdavio.android.listener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obdavio.android.model.ImageUrls;
import com.obdavio.android.ui.ShowGIFActivity;
import com.obdavio.android.ui.ShowPicActivity;

public final class ImageLongClickListener implements View.OnLongClickListener {
	private ImageUrls image;
	private boolean gif;
	private Activity activity;

	public ImageLongClickListener(ImageUrls image, boolean gif, Activity activity) {
		super();
		this.image = image;
		this.activity = activity;
		this.gif = gif;
	}

	@Override
	public final boolean onLongClick(View v) {
		Bundle bundle = new Bundle();
		// The receiving activity must read the extra under this same key.
		bundle.putSerializable("intent_show_pic", image);
		Intent intent = new Intent();
		if(gif) {
			intent.setClass(activity, ShowGIFActivity.class);
		}else 
			intent.setClass(activity, ShowPicActivity.class);
		intent.putExtras(bundle);
		activity.startActivity(intent);
		// Returning false reports the long click as not consumed, so other long-click handling on
		// the view can still run.
		return false;
	}
}
