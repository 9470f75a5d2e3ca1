package com.telvedex.android.paid;

import android.view.animation.Interpolator;

public class AnticipateOvershootInterpolator implements Interpolator {
    private final float mTension;

    public AnticipateOvershootInterpolator() {
        // The default tension is 2 × 1.5 = 3.
        mTension = 2.0f * 1.5f;
    }

    /**
     * @param tension Amount of anticipation/overshoot.  When tension equals 0.0f, there is
     *                no anticipation/overshoot and the interpolator becomes a simple
     *                acceleration/deceleration interpolator.
     */
    public AnticipateOvershootInterpolator(float tension) {
        mTension = tension * 1.5f;
    }

    public AnticipateOvershootInterpolator(float tension, float extraTension) {
        mTension = tension * extraTension;
    }

    /**
     * a is the anticipation curve. For t=1 and s=3 it gives 1·(4−3) = 1, so it ends at 1.
     */
    private static float a(float t, float s) {
        return t * t * ((s + 1) * t - s);
    }

    /**
     * o is the overshoot curve. It is 0 at t=0 and dips below zero in (-1,0), so the output goes
     * past 1.
     */
    private static float o(float t, float s) {
        return t * t * ((s + 1) * t + s);
    }

    /**
     * The first half plays a scaled into [0,0.5] and the second half plays o shifted into [0.5,1].
     * At t=0.5 both give 0.5, and at t=1 the result is 0.5·(0+2) = 1.
     */
    @Override
    public float getInterpolation(float t) {
        // a(t, s) requires t to be in [0, 1], o(t, s) requires t to be in [-1, 0]
        if (t < 0.5f) return 0.5f * a(t * 2.0f, mTension);
        else return 0.5f * (o(t * 2.0f - 2.0f, mTension) + 2.0f);
    }
}
