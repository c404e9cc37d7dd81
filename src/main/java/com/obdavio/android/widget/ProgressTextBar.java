/*
 * A horizontal ProgressBar that, after drawing itself, paints its percentage done in white text
 * with a black shadow, centred on the bar.
 */
package com.obdavio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar that writes the percentage done over itself.
 */
public class ProgressTextBar extends ProgressBar {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ProgressTextBar(Context context, AttributeSet attrs) {
		// Code that passes null attrs still gets the platform's horizontal style, because that
		// style is given as the default attribute.
		this(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	public ProgressTextBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setColor(Color.WHITE);
		paint.setShadowLayer(1, 1, 1, Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		// The text size uses scaledDensity, so the 12-unit size follows the user's font scale.
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// e.g. 37 of 50 gives "74%"; a max of 0 reads as 0%.
		int percent = getMax() > 0 ? getProgress() * 100 / getMax() : 0;
		// ascent is negative, so the baseline sits where the text box is centred vertically: a
		// height of 20, ascent -11 and descent 3 give y = 14.
		canvas.drawText(percent + "%", getWidth() / 2, (getHeight() - paint.ascent() - paint.descent()) / 2, paint);
	}
}
