/*
 * Holds public references to a row's body text and image, header layout, nickname, avatar and time
 * views, and has no logic of its own.
 */
package com.obdavio.android.adapter;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class WeiboItemHolder {

    WeiboItemHolder() {
    }

    public TextView body;
    public ImageView bodyImage;
    public RelativeLayout header;
    public TextView nickname;
    public ImageView logo;
    public TextView time;
}
