/*
 * After each edit, counts the text with TextLengthUtils.getCharCount and sends the handler a
 * message carrying that count in obj. A count of exactly 140 still gets 68. Only afterTextChanged
 * does anything; the other two callbacks are empty.
 */
package com.obdavio.android.util;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;

final class TextLengthWatcher implements TextWatcher {

	private final Handler handler;

	TextLengthWatcher(Handler handler) {
		this.handler = handler;
	}

	@Override
	public final void afterTextChanged(Editable editable) {
		int len = TextLengthUtils.getCharCount(editable.toString());
		// 超过140字发送67，否则发送68，附带当前字数
		if (len > 140) {
			Message msg = new Message();
			msg.what = 67;
			msg.obj = len;
			handler.sendMessage(msg);
		} else {
			Message msg = new Message();
			msg.what = 68;
			msg.obj = len;
			handler.sendMessage(msg);
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}
}
