/*
 * Dialog button listener that deletes the status group at a fixed list position through
 * StatusWriteApi, then removes it from the adapter's list and refreshes the view.
 */
package com.obdavio.android.adapter;

import android.content.DialogInterface;

import com.obdavio.android.model.StatusGroup;
import com.obdavio.android.service.microblog.StatusWriteApi;

/**
 * 删除微博的按钮事件
 * 
 */
final class DeleteItemClickListener implements DialogInterface.OnClickListener {
	/**
	 * The position is captured when the dialog is built, and the click acts on whatever group sits
	 * at that index then.
	 */
	private final int position;
	private UserTweetAdapter adapter;

	DeleteItemClickListener(UserTweetAdapter adapter, int position) {
		this.adapter=adapter;
		this.position = position;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		StatusGroup group = (StatusGroup) adapter.getItem(position);

		// Called with the account tokens before the static delete; the returned instance is not
		// kept.
		StatusWriteApi.getInstance(adapter.app.account.accessToken, adapter.app.account.tokenSecret);
		StatusWriteApi.deleteStatus(group.main.id + "");

		adapter.tweets.groups.remove(position);
		adapter.notifyDataSetChanged();
	}
}
