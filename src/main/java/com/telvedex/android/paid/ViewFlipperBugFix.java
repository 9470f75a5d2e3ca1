package com.telvedex.android.paid;

import android.content.Context;
import android.widget.ViewFlipper;

/**
 * The platform's ViewFlipper can throw IllegalArgumentException from onDetachedFromWindow; this
 * one catches it and stops flipping.
 */
public class ViewFlipperBugFix extends ViewFlipper {

	public ViewFlipperBugFix(Context context) {
		super(context);
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			// The exception goes no further; flipping is stopped so detaching ends quietly.
			stopFlipping();
		}
	}
}
