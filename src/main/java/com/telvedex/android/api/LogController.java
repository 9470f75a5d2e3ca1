package com.telvedex.android.api;

import android.util.Log;

/**
 * A wrapper class to enable control over android.util.Log.
 * Note: This is a singleton class, please obey.
 * 
 *
 */
enum LogController {
	/**
	 * As an enum constant, INSTANCE is the only instance the JVM creates, which makes this a
	 * singleton.
	 */
	INSTANCE;
	
	/**
	 * TAG used for logging.
	 */
	private static final String LOG_TAG = "LogController";
	
	/**
	 * Enable or disable the log handling.
	 * Enabled by default.
	 */
	private boolean enabled = true;
	
	/**
	 * Send warning logmessage.
	 * 
	 * @param tag	The TAG to identify where the message is from.
	 * @param msg	The message.
	 */
	public void logW(String tag, String msg) {
		// While enabled is false, all three log methods drop their messages; nothing in this class
		// changes the flag, so logging stays on.
		if (enabled) {
			Log.w(tag, msg);
		}
	}
	
	/**
	 * Send "debug" logmessage.
	 * 
	 * @param tag	The TAG to identify where the message is from.
	 * @param msg	The message.
	 */
	public void logD(String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}
	
	/**
	 * Send error logmessage.
	 * 
	 * @param tag	The TAG to identify where the message is from.
	 * @param msg	The message.
	 */
	public void logE(String tag, String msg) {
		if (enabled) {
			Log.e(tag, msg);
		}
	}
}
