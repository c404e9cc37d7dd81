package com.obdavio.android.adapter;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Per-row view cache of a "my comments" row: the comment, the commented status in the footer and
 * the reply text.
 */
final class CommentViewHolder {
    public RelativeLayout header;
    public RelativeLayout footer;
    public TextView nickname;
    public TextView time;
    public TextView shadeTime;
    public TextView body;
    public TextView footerText;
    public TextView shade;
    public TextView replyComment;
    public ImageView logo;
    public ImageView footerLogo;
}
