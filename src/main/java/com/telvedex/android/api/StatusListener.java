package com.telvedex.android.api;

/**
 * Listener for status events of the Telvedex service
 *
 */
public interface StatusListener {
	
	/**
	 * DATABASE_FULL is the only error type passed to onServiceErrorOccured.
	 */
	enum ErrorType{
		DATABASE_FULL,
	}
	
	/**
	 * A media status event has occured
	 * @param event
	 */
	public void onStatusEvent(StatusEvent event);
	
	
	/**
	 * An error has occured to prevent normal service execution.
	 * @param error
	 */
	public void onServiceErrorOccured(ErrorType error);
	
	
	/**
	 * The Telvedex service is ready
	 */
	public void onServiceReady();
	
}
