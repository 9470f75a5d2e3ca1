package com.telvedex.android.paid;

import android.view.animation.Interpolator;

/**
 * Interpolator that goes past 1 and settles back to 1 at t = 1; larger tension means more
 * overshoot.
 */
public class OvershootInterpolator implements Interpolator {
	private final float mTension;

	public OvershootInterpolator() {
		mTension = 2.0f;
	}

	/**
	 * Constructor
	 * 
	 * @param tension
	 *            Amount of overshoot. When tension equals 0.0f, there is no
	 *            overshoot and the interpolator becomes a simple
	 *            deceleration interpolator.
	 */
	public OvershootInterpolator(float tension) {
		mTension = tension;
	}

	public float getInterpolation(float t) {
		// _o(t) = t * t * ((tension + 1) * t + tension)
		// o(t) = _o(t - 1) + 1
		t -= 1.0f;
		// With tension 2 at t = 0.5, the shifted t is -0.5, giving 0.25 * (3 * -0.5 + 2) + 1 =
		// 1.125, which is above the end value.
		return t * t * ((mTension + 1) * t + mTension) + 1.0f;
	}
}
