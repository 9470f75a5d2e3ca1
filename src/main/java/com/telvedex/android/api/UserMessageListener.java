package com.telvedex.android.api;

/**
 * Receives user message events from the Telvedex service.
 */
public interface UserMessageListener {

	/**
	 * Callback method to Telvedex UI listeners for user message events
	 * @param event - The UserMessageEvent
	 */
	public void onUserMessageEvent(UserMessageEvent event);

}
