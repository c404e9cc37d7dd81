/*
 * Holder that caches a grid cell's ImageView in the view tag so recycled cells skip repeated
 * lookups.
 */
package com.obdavio.android.adapter;

import android.widget.ImageView;

/**
 * 由ImageView组成的ViewHolder
 * 
 */
final class ImageViewHolder {
    public ImageView imageView;
}
