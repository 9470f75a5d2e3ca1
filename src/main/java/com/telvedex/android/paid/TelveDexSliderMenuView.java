/*
 * Shows five mood slider bars over a background image, keeps the five mood values in static fields
 * shared by every instance, and passes user changes on to registered listeners. When a bar reports
 * a change, onMoodChanged reads all five bars, stores the values, re-applies them (animated when
 * the preference allows) and sends a SLIDERS_MOVED event. Animation runs on a single-thread
 * scheduled executor: a SliderAnimator records each bar's start and target position and moves the
 * bars on every 30 ms tick over 500 ms. The first layout pass applies the stored values without
 * animation, and the view takes its size from the background image.
 */
package com.telvedex.android.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telvedex.android.api.FeatureSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Slider menu to control the mood.
 * <p>
 * Contains 5 {@link TelveDexSliderBarView moodbars} to control the mood.
 */
public class TelveDexSliderMenuView extends FrameLayout implements
		TelveDexSliderBarView.MoodListener {

	/** Logging constant */
	private static final String LOG_TAG = TelveDexSliderMenuView.class
			.getSimpleName();

	/**
	 * View id of the top header button leading to the sync fragment
	 */
	public static final int SYNC_BUTTON_ID = 100;

	/**
	 * View id of the top header button leading to the search fragment
	 */
	public static final int SEARCH_BUTTON_ID = 101;

	/**
	 * Set on the first onLayout pass so the stored mood is applied to the bars only once per
	 * instance.
	 */
	private boolean isInitialized = false;

	/** Whether to show images as slider labels, or images next to the bars */
	private boolean showSliderLabels = true;

	/** State of the sensual moodbar */
	private static int sensual = 4;
	/** State of the tender moodbar */
	private static int tender = 4;
	/** State of the joy moodbar */
	private static int joy = 4;
	/** State of the aggression moodbar */
	private static int aggression = 4;
	/** State of the tempo moodbar */
	private static int tempo = 4;

	/** The 5 moodbarviews in a layout */
	private LinearLayout slidersLayout;

	/**
	 * Added before the sliders, so it is drawn beneath them; its measured size decides this view's
	 * size unless the parent gives an exact size.
	 */
	private ImageView backgroundImage;

	/** The sensual moodbar */
	private TelveDexSliderBarView sensualSlider;
	/** The tender moodbar */
	private TelveDexSliderBarView tenderSlider;
	/** The joy moodbar */
	private TelveDexSliderBarView joySlider;
	/** The aggression moodbar */
	private TelveDexSliderBarView aggressionSlider;
	/** The tempo moodbar */
	private TelveDexSliderBarView tempoSlider;

	/** The handler to run on the UI thread */
	protected Handler uiHandler;

	/**
	 * Runs SliderAnimator ticks on one background thread; it is shut down when the view is
	 * detached.
	 */
	private ScheduledExecutorService executor;
	/**
	 * Read by SliderAnimator, which cancels it when the animation is stopped or finished.
	 */
	private ScheduledFuture<Boolean> animationFuture;

	/**
	 * Listener order is registration order, which is also the order of notification.
	 */
	private List<SliderListener> sliderListeners = new ArrayList<SliderListener>();
	
	/**
	 * The animation in progress; it is stopped before a new one is created.
	 */
	private SliderAnimator sliderAnimator;

	/**
	 * Creates the sliders
	 * 
	 * @param context
	 */
	public TelveDexSliderMenuView(Context context) {

		super(context);
		initLayout();
	}

	/**
	 * Creates the sliders
	 * 
	 * @param context
	 * @param attrs
	 */
	public TelveDexSliderMenuView(Context context, AttributeSet attrs) {

		super(context, attrs);
		initLayout();
	}

	/**
	 * Checks with contains (equals) first, so one listener is never registered twice and gets each
	 * event once.
	 */
	public void addSliderListener(SliderListener sliderListener) {
		if (!sliderListeners.contains(sliderListener)) {
			sliderListeners.add(sliderListener);
		}
	}

	public void removeSliderListener(SliderListener sliderListener) {
		sliderListeners.remove(sliderListener);
	}

	/**
	 * Calls listeners in registration order and skips null entries.
	 */
	private void notifySliderListeners(SlideEvent slideEvent) {
		for (SliderListener sliderListener : sliderListeners) {
			if (sliderListener != null) {
				sliderListener.onSlideEvent(slideEvent);
			}
		}
	}

	/** Builds the background image and the five slider bars */
	private void initLayout() {

		// A no-argument Handler is bound to the Looper of the thread that constructs the view.
		uiHandler = new Handler();
		executor = Executors.newSingleThreadScheduledExecutor();

		setPadding(0, 0, 0, 0);

		RelativeLayout.LayoutParams lpParent = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpParent.setMargins(0, 0, 0, 0);
		setLayoutParams(lpParent);

		// background view
		FrameLayout.LayoutParams lpImage = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpImage.setMargins(0, 0, 0, 0);

		backgroundImage = new ImageView(getContext());
		backgroundImage.setLayoutParams(lpImage);
		backgroundImage.setImageResource(R.drawable.sliders_background);
		backgroundImage.setAdjustViewBounds(true);
		backgroundImage.setBackgroundColor(Color.RED);
		backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

		backgroundImage.setPadding(0, 0, 0, 0);
		addView(backgroundImage);

		slidersLayout = new LinearLayout(getContext());

		slidersLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(slidersLayout);

		// One LayoutParams instance with weight 1 is shared by all five bars, so they split the
		// row width equally.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		lp.setMargins(0, 0, 0, 0);
		sensualSlider = new TelveDexSliderBarView(getContext());
		sensualSlider.setLayoutParams(lp);
		sensualSlider.setFooterDrawable(R.drawable.slider_footer_sensual);
		sensualSlider.setBaseDrawable(R.drawable.slider_base_sensual);
		// Every bar reports changes to onMoodChanged of this view.
		sensualSlider.addMoodListener(this);

		tenderSlider = new TelveDexSliderBarView(getContext());
		tenderSlider.setLayoutParams(lp);
		tenderSlider.setFooterDrawable(R.drawable.slider_footer_tender);
		tenderSlider.setBaseDrawable(R.drawable.slider_base_tender);
		tenderSlider.addMoodListener(this);

		joySlider = new TelveDexSliderBarView(getContext());
		joySlider.setLayoutParams(lp);
		joySlider.setFooterDrawable(R.drawable.slider_footer_joy);
		joySlider.setBaseDrawable(R.drawable.slider_base_joy);
		joySlider.addMoodListener(this);

		aggressionSlider = new TelveDexSliderBarView(getContext());
		aggressionSlider.setLayoutParams(lp);
		aggressionSlider.setFooterDrawable(R.drawable.slider_footer_aggression);
		aggressionSlider.setBaseDrawable(R.drawable.slider_base_aggression);
		aggressionSlider.addMoodListener(this);

		tempoSlider = new TelveDexSliderBarView(getContext());
		tempoSlider.setLayoutParams(lp);
		tempoSlider.setFooterDrawable(R.drawable.slider_footer_tempo);
		tempoSlider.setBaseDrawable(R.drawable.slider_base_tempo);
		tempoSlider.addMoodListener(this);

		// The add order (sensual, tender, joy, aggression, tempo) is the index order
		// SliderAnimator uses to pick each bar's target value.
		slidersLayout.addView(sensualSlider);
		slidersLayout.addView(tenderSlider);
		slidersLayout.addView(joySlider);
		slidersLayout.addView(aggressionSlider);
		slidersLayout.addView(tempoSlider);

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		// Defaults to showing labels inside the bars when the preference was never set.
		showSliderLabels = settings.getBoolean(
				Preferences.SHOW_SLIDER_LABELS_KEY, true);

		setSliderLabels(showSliderLabels);
	}

	/**
	 * Sets whether to show the images as labels within the bars, or next to the
	 * bars.
	 * 
	 * @param showThemInTheBar
	 */
	public void setSliderLabels(boolean showThemInTheBar) {
		if (showThemInTheBar) {
			sensualSlider.setIconDrawable(R.drawable.slider_icon_sensual_label);
			tenderSlider.setIconDrawable(R.drawable.slider_icon_tender_label);
			joySlider.setIconDrawable(R.drawable.slider_icon_joy_label);
			aggressionSlider
					.setIconDrawable(R.drawable.slider_icon_aggression_label);
			tempoSlider.setIconDrawable(R.drawable.slider_icon_tempo_label);
		} else {
			sensualSlider.setIconDrawable(R.drawable.slider_icon_sensual);
			tenderSlider.setIconDrawable(R.drawable.slider_icon_tender);
			joySlider.setIconDrawable(R.drawable.slider_icon_joy);
			aggressionSlider.setIconDrawable(R.drawable.slider_icon_aggression);
			tempoSlider.setIconDrawable(R.drawable.slider_icon_tempo);

		}
		// Each bar recomputes its geometry after an icon change, so the layout matches the new
		// icon size.
		sensualSlider.recalculateBounds();
		tenderSlider.recalculateBounds();
		joySlider.recalculateBounds();
		aggressionSlider.recalculateBounds();
		tempoSlider.recalculateBounds();
	}

	/**
	 * Stops any running animator, then builds a new one that takes each bar's current position as
	 * its start. The new one is scheduled at once and then every 30 ms.
	 */
	private void animateSliderPosition(FeatureSet toFeatureSet, Interpolator interpolator) {
		if (sliderAnimator != null) {
			sliderAnimator.stopAnimation();
		}

		sliderAnimator = new SliderAnimator(this, slidersLayout, toFeatureSet, interpolator);
		try {
			executor.scheduleAtFixedRate(
					sliderAnimator,
					0,
					30,
					TimeUnit.MILLISECONDS);
		} catch(Exception e) {
			// If the executor rejects the task, for example after shutdown on detach, the bars
			// jump straight to the targets without animation.
			setSlidersFromMood(toFeatureSet, false, null);
		}

	}
	 
	 @Override
	 protected void onDraw(Canvas canvas) {
		 super.onDraw(canvas);
	 }

	/**
	 * The animation thread ends with the view; scheduled ticks are dropped.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// After shutdown, new scheduling throws, which animateSliderPosition handles by setting
		// positions directly.
		executor.shutdown();
	}

	/**
	 * One animation run whose start time, start positions and targets are fixed at construction.
	 * Each run() call is one frame, computed from elapsed time.
	 */
	private static class SliderAnimator implements Runnable {

		// weak references so a running animation doesn't keep the views alive
		private WeakReference<TelveDexSliderMenuView> sliderMenuRef;
		private WeakReference<LinearLayout> sliderlayoutRef;
		private final long startTime;
		private volatile boolean stop;
		/**
		 * Animation length in milliseconds; a float so the progress division in run() is not
		 * integer division.
		 */
		private final float DURATION = 500;
		final Interpolator interpolator;
		private Map<View, AnimationFromTo> checkpoints = new HashMap<View, AnimationFromTo>();

		public SliderAnimator(TelveDexSliderMenuView sliderMenu, LinearLayout sliderlayout, FeatureSet toFeatureSet, Interpolator interpolator) {
			this.interpolator = interpolator;
			this.sliderlayoutRef = new WeakReference<LinearLayout>(sliderlayout);
			this.sliderMenuRef = new WeakReference<TelveDexSliderMenuView>(sliderMenu);
			startTime = System.currentTimeMillis();
			stop = false;
			// Children are matched to mood values by index 0 to 4; a child at any other index
			// keeps target 0.
			for (int i = 0; i < sliderlayout.getChildCount(); i++) {
				TelveDexSliderBarView bar = (TelveDexSliderBarView) sliderlayout.getChildAt(i);
				int from = bar.getVerticalSliderPosition();
				int to = 0;
				switch (i) {
				case 0:
					to = bar.getSliderValueFromMood(toFeatureSet.getSensualValue());
					break;
				case 1:
					to = bar.getSliderValueFromMood(toFeatureSet.getTenderValue());
					break;
				case 2:
					to = bar.getSliderValueFromMood(toFeatureSet.getJoyValue());
					break;
				case 3:
					to = bar.getSliderValueFromMood(toFeatureSet.getAggressionValue());
					break;
				case 4:
					to = bar.getSliderValueFromMood(toFeatureSet.getTempoValue());
					break;
				}
				// The qualified new is needed because AnimationFromTo is a non-static inner class
				// of the menu view.
				checkpoints.put(bar, sliderMenu.new AnimationFromTo(from, to));
			}
			
		}

		/**
		 * The volatile flag makes the request visible to the executor thread, which acts on it at
		 * its next tick.
		 */
		public void stopAnimation() {
			stop = true;
		}

		@Override
		public void run() {
			TelveDexSliderMenuView sliderMenu = sliderMenuRef.get();
			LinearLayout sliderLayout = sliderlayoutRef.get();
			// If either view has been garbage collected, the tick does nothing.
			if (sliderMenu == null || sliderLayout == null)
				return;
			if (stop) {
				sliderMenu.animationFuture.cancel(true);
				return;
			}
			
			long timestamp = System.currentTimeMillis();
			// Progress as a fraction of 500 ms: 250 ms elapsed gives 0.5, and the value passes 1
			// after 500 ms.
			float input = (timestamp - startTime) / DURATION;
			float interpolation = interpolator.getInterpolation(input);
			for (int i = 0; i < sliderLayout.getChildCount(); i++) {
				// only temper with non touched views!
				TelveDexSliderBarView bar = (TelveDexSliderBarView) sliderLayout.getChildAt(i);
				// Bars for which isInTouchMode() returns true are left unchanged on this tick.
				if (bar.isInTouchMode())
					continue;

				AnimationFromTo checkpoint = checkpoints.get(bar);
				// Example: from 100 to 40 gives deltaY 60; at interpolation 0.5 the bar goes to
				// 100 - 30 = 70. An overshooting interpolator above 1 moves it past the target.
				float deltaY = Math.abs(checkpoint.from - checkpoint.to);
				
				if (checkpoint.from == checkpoint.to) {
					continue;
				} else if (checkpoint.from < checkpoint.to){
					int sliderValue = checkpoint.from + (int)(deltaY * interpolation);
					bar.setSliderPosition(sliderValue);
					// postInvalidate asks for a redraw from a thread other than the UI thread.
					bar.postInvalidate();
					
				} else if (checkpoint.from > checkpoint.to) {
					int sliderValue = checkpoint.from - (int)(deltaY * interpolation);
					bar.setSliderPosition(sliderValue);
					bar.postInvalidate();
				}	
			}
			
			// done!
			if (input > 1) {
				// The animation ends on the first tick after 500 ms, so the last frame may use
				// progress slightly above 1.
				sliderMenu.animationFuture.cancel(true);
		    }
		}

	}

	/**
	 * Start and target slider position for one bar, keyed by that bar in SliderAnimator.
	 */
	private class AnimationFromTo {

		int from;
		int to;

		public AnimationFromTo(int from, int to) {
			this.from = from;
			this.to = to;
		}
	}

	int x,y =0;
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The background is measured first with the parent's specs, so measureWidth and
		// measureHeight can use its measured size.
		backgroundImage.measure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));

		// Children are then measured at exactly this view's size, so the slider row covers the
		// same area as the background.
		int childSpecWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int childSpecHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		this.measureChildren(childSpecWidth, childSpecHeight);
	}

	 /**
	  * EXACTLY uses the spec size; AT_MOST uses the smaller of the background width and the spec,
	  * e.g. 800 and 720 give 720; UNSPECIFIED uses the background width.
	  */
	 private int measureWidth(int measureSpec) {
		 int result = 0;
		 int specMode = MeasureSpec.getMode(measureSpec);
		 int specSize = MeasureSpec.getSize(measureSpec);
	
		 if (specMode == MeasureSpec.EXACTLY) {
		 result = specSize;
		 } else {
		 result = backgroundImage.getMeasuredWidth();
		 if (specMode == MeasureSpec.AT_MOST) {
		 result = Math.min(result, specSize);
		 }
		 }
	
		 return result;
	 }
	
	 /**
	  * Same rule as measureWidth, applied to the background height.
	  */
	 private int measureHeight(int measureSpec) {
		 int result = 0;
		 int specMode = MeasureSpec.getMode(measureSpec);
		 int specSize = MeasureSpec.getSize(measureSpec);
	
		 if (specMode == MeasureSpec.EXACTLY) {
		 result = specSize;
		 } else {
		 result = backgroundImage.getMeasuredHeight();
		 if (specMode == MeasureSpec.AT_MOST) {
		 result = Math.min(result, specSize);
		 }
		 }
	
		 return result;
	 }

	/**
	 * Runs when any bar reports a change; it reads all five bars, not only the one that moved.
	 */
	@Override
	public void onMoodChanged() {
		sensual = this.sensualSlider.getMoodValue();
		tender = this.tenderSlider.getMoodValue();
		joy = this.joySlider.getMoodValue();
		aggression = this.aggressionSlider.getMoodValue();
		tempo = this.tempoSlider.getMoodValue();
		FeatureSet.Builder builder = new FeatureSet.Builder(sensual, tender, joy, aggression, tempo);
		// Re-applies the values so the bars settle on positions that match their mood values, with
		// an overshoot when animation is enabled.
		setSlidersFromMood(builder.build(), true, new OvershootInterpolator());
		
		// Each value is cast to byte, which keeps only its low 8 bits.
		SlideEvent se = new SlideEvent(SlideEvent.SLIDERS_MOVED, (byte)sensual, (byte)tender, (byte)joy, (byte)aggression, (byte)tempo);
		notifySliderListeners(se);
	}

	/**
	 * On the first layout pass, applies the stored mood to the
	 * {@link TelveDexSliderBarView moodbars} without animation.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		if (!isInitialized) {
			
			FeatureSet.Builder builder = new FeatureSet.Builder(sensual, tender, joy, aggression, tempo);
			// animate is false here, so the interpolator is not used and the bars are set
			// directly.
			setSlidersFromMood(builder.build(), false, new OvershootInterpolator());
			isInitialized  = true;
		}
	}

	/**
	 * The static fields are updated first, so the new values are kept even while the bars are
	 * still animating. Animation needs both animate=true and the animation preference, which
	 * defaults to true.
	 */
	public void setSlidersFromMood(FeatureSet featureSet, boolean animate, Interpolator interpolator) {
		sensual = featureSet.getSensualValue();
		tender = featureSet.getTenderValue();
		joy = featureSet.getJoyValue();
		aggression = featureSet.getAggressionValue();
		tempo = featureSet.getTempoValue();
		
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		boolean animateSliders = animate
				&& settings.getBoolean(
				Preferences.SHOW_SLIDER_ANIMATION_KEY, true);
		if (animateSliders) {
			animateSliderPosition(featureSet, interpolator);
		} else {
			sensualSlider.setSliderFromMoodValue(sensual);
			tenderSlider.setSliderFromMoodValue(tender);
			joySlider.setSliderFromMoodValue(joy);
			aggressionSlider.setSliderFromMoodValue(aggression);
			tempoSlider.setSliderFromMoodValue(tempo);
			
		}
	}
	
	/**
	 * Built from the bars' current mood values, not from the static fields.
	 */
	public FeatureSet getFeatureSetFromSliders() {
		FeatureSet.Builder builder = new FeatureSet.Builder(sensualSlider.getMoodValue(), tenderSlider.getMoodValue(),
				joySlider.getMoodValue(), aggressionSlider.getMoodValue(),
				tempoSlider.getMoodValue());
		FeatureSet featureSet = builder.build();
		return featureSet;

	}

}
