/*
 * Caches the views of both halves of a message row, the "me" side and the "friend" side, for
 * MessageListAdapter to rebind recycled rows.
 */
package com.obdavio.android.adapter;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class MessageViewHolder {
    public TextView friendText;
    public RelativeLayout friendLayout;
    public TextView meText;
    public ImageView friendLogo;
    public TextView meTime;
    public RelativeLayout meLayout;
    public ImageView meLogo;
    public TextView friendTime;
}
