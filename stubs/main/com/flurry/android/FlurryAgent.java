package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK (only the members the app calls): it sends nothing and
 * only logs what the app reports.
 */
public final class FlurryAgent {

	private static final String LOG_TAG = "FlurryAgent";

	/**
	 * Only logs; the real SDK records a session.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.d(LOG_TAG, "session started");
	}

	public static void onEndSession(Context context) {
		Log.d(LOG_TAG, "session ended");
	}

	public static void onEvent(String eventId) {
		Log.d(LOG_TAG, eventId);
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		Log.d(LOG_TAG, eventId + " " + parameters);
	}
}
