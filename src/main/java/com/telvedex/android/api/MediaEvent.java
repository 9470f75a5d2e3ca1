package com.telvedex.android.api;

/**
 * Class to describe an event from the media controller.
 */
final class MediaEvent {

	private final EventType eventType;

	protected MediaEvent(EventType type) {
		eventType = type;
	}

	EventType getType() {
		return eventType;
	}

	enum EventType {

		MEDIA_SCANNER_STARTED,
		MEDIA_SCANNER_FINISHED,
		MEDIA_EJECT,
		MEDIA_UNMOUNTED,
		MEDIA_MOUNTED,
		/**
		 * Neither of the last two types is sent by MediaController.
		 */
		MEDIA_SCANNER_UPDATE,
		MEDIA_FOUND_NEW_TRACKS;
	}
}
