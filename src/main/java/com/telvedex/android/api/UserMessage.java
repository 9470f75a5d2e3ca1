package com.telvedex.android.api;

/**
 * Internal class. A message for the user that the profiling server may send with its response.
 */
class UserMessage {

	private String title;
	private String body;
	/**
	 * Starts false and is only changed through setHasLink; buttonText and url are stored whatever
	 * this flag holds.
	 */
	private boolean hasLink = false;
	private String buttonText;
	private String url;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setHasLink(boolean hasLink) {
		this.hasLink = hasLink;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
