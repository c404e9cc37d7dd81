package com.obdavio.android.widget;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * X-only scroller: startScroll eases over a fixed time, and fling decelerates from a speed. Y
 * stays 0.
 */
public final class FlingScroller {

	private int mode;

	private int startX;
	private int startY;

	private int finalX;
	private int finalY;

	private int minX;
	private int maxX;
	private int minY;
	private int maxY;

	private int currX;
	private int currY;
	private long startTime;
	private int duration;
	private float deltaX;
	private float deltaY;
	private float velocityXRatio = 0.0f;
	private float velocityYRatio = 1.0f;
	private boolean finished = true;
	private Interpolator interpolator = null;

	private float durationReciprocal;
	private float velocity;
	private final float deceleration;
	private static float SPLINE_TENSION = 8.0f;
	private static float VISCOUS_FLUID_NORMALIZE;

	static {
		// Must be 1 while viscousFluid(1) runs; the reciprocal then makes viscousFluid(1) return
		// exactly 1.
		VISCOUS_FLUID_NORMALIZE = 1.0f;
		VISCOUS_FLUID_NORMALIZE = 1.0f / viscousFluid(1.0f);
	}

	private FlingScroller(Context context) {
		// Pixels per inch (160 * density) times gravity in inches/s² times scroll friction gives a
		// deceleration in px/s².
		deceleration = context.getResources().getDisplayMetrics().density * 160.0F
				* 386.0878F * ViewConfiguration.getScrollFriction();
	}

	public FlingScroller(Context context, byte ignored) {
		this(context);
	}

	private static float viscousFluid(float x) {
		float x1 = SPLINE_TENSION * x;
		if (x1 < 1.0f)
			x1 -= 1.0F - (float) Math.exp(-x1);
		else
			x1 = 0.36787945F
					+ (1.0F - (float) Math.exp(1.0F - x1)) * 0.63212055F;
		return x1 * VISCOUS_FLUID_NORMALIZE;
	}

	/**
	 * Positions are relative: the scroll starts at 0 and ends at dx. A duration of 0 or less
	 * finishes on the first computeScrollOffset.
	 */
	public final void startScroll(int dx, int duration) {
		this.mode = 0;

		finished = false;
		this.duration = duration;
		startTime = AnimationUtils.currentAnimationTimeMillis();
		startX = 0;
		startY = 0;
		finalX = 0 + dx;
		finalY = 0;
		deltaX = (float) dx;
		deltaY = (float) 0;
		durationReciprocal = 1.0F / (float) this.duration;
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void finish() {
		finished = true;
	}

	public final void fling(int startX, int velocityX) {
		mode = 1;
		finished = false;

		// hypot with 0 is the absolute speed; the sign survives in velocityXRatio as ±1.
		velocity = (float) Math.hypot(velocityX, 0.0);

		// Runs until the speed reaches zero. At 1000 px/s² deceleration, 1000 px/s lasts 1000 ms
		// and travels v²/2d = 500 px.
		duration = (int) (1000F * velocity / deceleration);
		startTime = AnimationUtils.currentAnimationTimeMillis();
		this.startX = startX;
		startY = 0;

		velocityXRatio = velocity == 0.0f ? 1.0f : (float) velocityX
				/ velocity;
		velocityYRatio = velocity == 0.0f ? 1.0f : 0.0f / velocity;

		int temp = (int) (velocity * velocity / (2.0F * deceleration));

		minX = 0;
		maxX = 2147483647;
		minY = 0;
		maxY = 2147483647;

		finalX = Math.round(temp * velocityXRatio) + startX;
		finalX = Math.min(finalX, maxX);
		// Clamped at 0, so a leftward fling never ends below x 0.
		finalX = Math.max(finalX, minX);

		finalY = Math.round(temp * velocityYRatio) + 0;
		finalY = Math.min(finalY, maxY);
		finalY = Math.max(finalY, minY);
	}

	public final int getCurrX() {
		return currX;
	}

	/**
	 * Returns true on each running frame and on the frame that finishes, then false.
	 */
	public final boolean computeScrollOffset() {
		if (finished)
			return false;
		int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
		if (timePassed < duration) {
			switch (mode) {
			case 0:
				float timePassedRatio = timePassed * durationReciprocal;
				float distanceCoef;
				if (interpolator == null)
					distanceCoef = viscousFluid(timePassedRatio);
				else
					distanceCoef = interpolator.getInterpolation(timePassedRatio);
				currX = startX + Math.round(deltaX * distanceCoef);
				currY = startY + Math.round(distanceCoef * deltaY);
				break;
			case 1:
				float timePassedSeconds = (float) timePassed / 1000.0F;
				float distance = (velocity * timePassedSeconds)
						- timePassedSeconds * (deceleration * timePassedSeconds)
						/ 2.0F;
				currX = startX + Math.round(velocityXRatio * distance);
				currX = Math.min(currX, maxX);
				currX = Math.max(currX, minX);
				currY = startY + Math.round(distance * velocityYRatio);
				currY = Math.min(currY, maxY);
				currY = Math.max(currY, minY);
				// A fling can end early once the clamped position equals the target.
				if (currX == finalX && currY == finalY)
					finished = true;
				break;
			}
		} else {
			currX = finalX;
			currY = finalY;
			finished = true;
		}
		return true;
	}
}
