/*
 * Holds a row's label, logo image and list position.
 */
package com.obdavio.android.adapter;

import android.widget.ImageView;
import android.widget.TextView;

final class ImageHolder {
    public TextView label;
    public ImageView logo;
    public int position;
}
