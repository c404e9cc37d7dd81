package com.obdavio.android.adapter;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Per-row view cache of a timeline row: header, body with picture, retweet footer and shade.
 */
final class TweetViewHolder {
    public RelativeLayout headerLayout;
    public RelativeLayout footerLayout;
    public RelativeLayout bodyLayout;
    public TextView nickname;
    public TextView time;
    public TextView clickableTime;
    public TextView body;
    public TextView footer;
    public TextView shade;
    public ImageView logo;
    public ImageView bodyImage;
    public ImageView footerImage;
    public ImageView gifBody;
    public ImageView gifFooter;
}
