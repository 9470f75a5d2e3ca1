package com.telvedex.android.api;

/**
 * Internal class. Information about the resolved Telvedex metadata
 *
 */
class SessionInfo {
	
	private boolean hasUserMessage = false; //TODO: Remove
	private UserMessage userMessage;
	private int metaDataResponseVersion;
	
	
	public SessionInfo() {
		
	}

	public UserMessage getUserMessage() {
		return this.userMessage;
	}

	
	/**
	 * Setting a message, even a null one, makes hasUserMessage return true from then on. Nothing
	 * resets it to false.
	 */
	public void setUserMessage(UserMessage userMessage) {
		this.userMessage = userMessage;
		this.hasUserMessage = true;
	}

	public boolean hasUserMessage() {
		return this.hasUserMessage;
	}

	/**
	 * Sets the response version that was returned for this session.
	 * @param version NUGMetaResponse version used.
	 */
	public void setMetaDataResponseVersion(int version) {
		// IMPL TODO: this needs to be set properly.
		this.metaDataResponseVersion = version;
	}

	/**
	 * Returns the response version of the NUG Response used during this session.
	 * @return int The response Version.
	 */
	public int getMetaDataResponseVersion() {		
		return metaDataResponseVersion;
	}

}
