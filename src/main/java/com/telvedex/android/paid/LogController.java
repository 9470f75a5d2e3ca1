package com.telvedex.android.paid;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that reports usage events to Flurry.
 */
public enum LogController {
	/**
	 * The single enum constant makes this a per-process singleton.
	 */
	INSTANCE;
	
	/**
	 * These are the events we want to log
	 *
	 */
	public enum LogEvent
	{
		SLIDERS_MOVED,
	}

	/**
	 * Event name sent to Flurry, matching the LogEvent constant.
	 */
	private static final String SLIDERS_MOVED = "SLIDERS_MOVED";
	private static final String LOG_TAG = "LyricsController";
	private static final String KEY_DATE ="Date";
	private static final String FEATURE_SET_FROM = "FeatureSet from";
	private static final String FEATURE_SET_TO = "FeatureSet to";
	
	
	/**
	 * Always sends an empty parameter map, so the event carries no feature-set or date details.
	 */
	public void slidersMoved() {

		Map<String,String> map = new HashMap<String, String>();
		FlurryAgent.onEvent(SLIDERS_MOVED, map);	
	}

}
