/*
 * Draws a vertical slider from three drawables scaled to the view width: the icon as the handle,
 * the base between the handle and the footer, and the footer pinned to the bottom. Touches move
 * the handle's centre within the drawable area, and on release the mood listeners are told, who
 * then read getMoodValue, which maps the handle position to a mood from 1 at the bottom to 7 at
 * the top. setSliderFromMoodValue does the reverse. All three drawables must be set before the
 * view is measured or drawn, since onMeasure and onDraw use them without checks.
 */
package com.telvedex.android.paid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TelveDexSliderBarView extends View implements View.OnTouchListener {
	private static final String LOG_TAG = "TelveDexSliderBarView";
	/**
	 * Lowest mood, also returned whenever the view is too small to tell the steps apart.
	 */
	private static final int DEFAULT_MOOD_VALUE = 1;
	/**
	 * Moods run from 1 to 7, so the travel is split into six steps.
	 */
	private static final int NUM_MOOD_STEPS = 7;
	
	private Drawable base;
	private Drawable footer;
	private Drawable icon;

	private boolean isInTouchMode = false;

	@SuppressWarnings("unused")
	SliderListener listener;

	// Vertical position of the center of the slider handle
	private int verticalSliderPosition = 0;

	/**
	 * Scaled sizes are set in onMeasure; until then all four are 0.
	 */
	private int footerScaledHeight = 0;
	private int footerScaledWidth = 0;
	private int iconScaledHeight = 0;
	private int iconScaledWidth = 0;

	private List<MoodListener> moodListeners;

	public TelveDexSliderBarView(Context context) {
		super(context);
		// Copy-on-write iteration lets a listener remove itself while being notified.
		moodListeners = new CopyOnWriteArrayList<MoodListener>();
		setOnTouchListener(this);
	}

	public TelveDexSliderBarView(Context context, AttributeSet attr) {
		super(context, attr);
		moodListeners = new CopyOnWriteArrayList<MoodListener>();
		setOnTouchListener(this);
	}

	public void addMoodListener(MoodListener listener) {
		if (!moodListeners.contains(listener)) {
			moodListeners.add(listener);
		}
	}

	public void removeMoodListener(MoodListener listener) {
		moodListeners.remove(listener);
	}

	private void notifyMoodListeners() {
		for (MoodListener listener : moodListeners) {
			if (listener != null) {
				listener.onMoodChanged();
			}
		}
	}

	public void setListener(SliderListener listener) {
		this.listener = listener;
	}

	public void setFooterDrawable(int res) {
		footer = getResources().getDrawable(res);
	}

	public void setIconDrawable(int res) {
		icon = getResources().getDrawable(res);
	}

	public void setBaseDrawable(int res) {
		base = getResources().getDrawable(res);
	}
	
	public void recalculateBounds() {
		setSliderPosition(verticalSliderPosition);
	}

	public int getVerticalSliderPosition() {
		return verticalSliderPosition;
	}
	
	public synchronized boolean isInTouchMode() {
		return isInTouchMode;
	}
	
	public void setSliderFromMoodValue(int mood) {
		int value = getSliderValueFromMood(mood);
		setSliderPosition(value);
	}

	public int getSliderValueFromMood(int mood) {
		int halfIconScaledHeight = iconScaledHeight / 2;
		// Example: height 700, footer 100, icon 60 give a travel of 540 and steps of 90, so mood 7
		// maps to 30 (top), mood 4 to 300 and mood 1 to 570 (bottom).
		int valueRange = getMeasuredHeight() - footerScaledHeight - iconScaledHeight;
		float moodRange = valueRange / (NUM_MOOD_STEPS - 1f);

		return Math.round((NUM_MOOD_STEPS - mood) * moodRange) + halfIconScaledHeight;
	}
	
	public int getMoodValue() {
		int moodValue = DEFAULT_MOOD_VALUE;
		
		int measuredHeight = getMeasuredHeight();

		// Before the first measure the height is 0 and the default mood is returned.
		if (measuredHeight > 0) {
			int halfIconScaledHeight = iconScaledHeight / 2;
			int valueRange = measuredHeight - footerScaledHeight - iconScaledHeight;
			if (valueRange == 0) {
				return DEFAULT_MOOD_VALUE;
			}
			
			int currentSliderTopValue = verticalSliderPosition - halfIconScaledHeight;
			int moodRange = (int) (valueRange / (NUM_MOOD_STEPS - 1f));
			// Too little room to tell the mood steps apart
			if (moodRange == 0) {
				return DEFAULT_MOOD_VALUE;
			}
	
			// With the numbers above, a handle at 300 has its top at 270, and 270 / 90 = 3 gives
			// mood 4; a handle at 570 gives 540 / 90 = 6, mood 1.
			moodValue = NUM_MOOD_STEPS - (currentSliderTopValue / moodRange);
			moodValue = Math.min(moodValue, NUM_MOOD_STEPS);
			moodValue = Math.max(DEFAULT_MOOD_VALUE, moodValue);
		} 
		
		return moodValue;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int viewHeight = getMeasuredHeight();
		int halfIconScaledHeight = iconScaledHeight / 2;

		int footerRectTop = viewHeight - footerScaledHeight;
		footer.setBounds(0, footerRectTop, footerScaledWidth, viewHeight);

		int iconRectTop = verticalSliderPosition - halfIconScaledHeight;
		// Capping the icon at the footer's top keeps the handle from drawing over the footer.
		int iconRectBottom = Math.min(footerRectTop, iconRectTop + iconScaledHeight);
		icon.setBounds(0, iconRectTop, iconScaledWidth, iconRectBottom);

		// The base fills from the handle's bottom down to the footer, so it shrinks as the handle
		// moves down.
		int baseRectTop = iconRectBottom;
		int baseRectBottom = footerRectTop;
		base.setBounds(0, baseRectTop, iconScaledWidth, baseRectBottom);

		footer.draw(canvas);
		icon.draw(canvas);
		base.draw(canvas);
	}

	public void setSliderPosition(int verticalTouchValue) {
		int viewHeight = getMeasuredHeight();
		int halfIconScaledHeight = iconScaledHeight / 2;
		// Keeps the whole handle between the top and the footer: with an icon of 60, footer 100
		// and height 700, a touch at 10 becomes 30 and a touch at 650 becomes 570. Nothing is
		// redrawn here, so callers outside onTouch must invalidate.
		verticalSliderPosition = Math.min(Math.max(halfIconScaledHeight, verticalTouchValue),
				viewHeight - footerScaledHeight - halfIconScaledHeight);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
		
		// Both drawables are scaled to the view width, keeping their aspect ratio: a 120×120 icon
		// in a 60-wide view becomes 60×60.
		float footerScaleRatio = getMeasuredWidth() / (float)footer.getIntrinsicWidth();
		float iconScaleRatio = getMeasuredWidth() / (float)icon.getIntrinsicWidth();

		this.iconScaledWidth = getMeasuredWidth();
		this.iconScaledHeight = (int) (icon.getIntrinsicHeight() * iconScaleRatio);

		this.footerScaledWidth = getMeasuredWidth();
		this.footerScaledHeight = (int)(footer.getIntrinsicHeight() * footerScaleRatio);
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// Without an exact size the view is as wide as the unscaled icon, capped by the spec
			// size under AT_MOST.
			result = icon.getIntrinsicWidth();
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// In every mode the height is the size given by the spec.
			result = specSize;
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean isHandled = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int verticalTouchValue = (int)event.getY();
			setSliderPosition(verticalTouchValue);
			invalidate();
			// Touch mode is set only by ACTION_DOWN and is cleared on release or cancel.
			isInTouchMode = true;
			isHandled = true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			int verticalTouchValue = (int)event.getY();
			setSliderPosition(verticalTouchValue);
			invalidate();
			isHandled = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// Listeners hear only on release or when a parent takes the drag over, not during a
			// drag; they read the result with getMoodValue.
			notifyMoodListeners();
			isInTouchMode = false;
			isHandled = true;
		} 
		return isHandled;
	}

	public interface MoodListener {
		public void onMoodChanged();
	}
}
