package com.obdavio.android.adapter;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Per-row view cache of one of a user's own tweets: delete icon, time, body, picture and the
 * retweeted block.
 */
final class UserInfoHolder {
    public ImageView delete;
    public TextView time;
    public TextView body;
    public ImageView bodyImage;
    public ImageView gifBody;
    public ImageView gifFooter;
    public RelativeLayout retweetLayout;
    public TextView retweetBody;
    public ImageView retweetImage;
    public TextView shade;
}
