/*
 * Carries one player event. Its type is fixed at construction, and the track index, duration and
 * position are filled in through setters afterwards.
 */
package com.telvedex.android.paid;

/**
 * Information about the current track being played.
 * 
 */
public class PlayerEvent {
	private final EventType eventType;
	private int indexOfCurrentTrack = 0;
	/**
	 * Duration and position are plain ints with no unit or range checks, and they read as 0 until
	 * set.
	 */
	private int currentTrackDuration;
	private int currentTrackPosition;

	public enum EventType {
		INIT, PAUSE, PLAY, STOP, NEXT, PREV, RESTART, STATUS,
	}

	public PlayerEvent(final EventType eventType) {
		this.eventType = eventType;
	}

	public void setCurrentTrackDuration(final int trackDuration) {
		this.currentTrackDuration = trackDuration;
	}

	public int getCurrentTrackPosition() {
		return currentTrackPosition;
	}

	public void setCurrentTrackPosition(int currentTrackPosition) {
		this.currentTrackPosition = currentTrackPosition;
	}

	public int getCurrentTrackDuration() {
		return currentTrackDuration;
	}

	public int getIndexOfCurrentTrack() {
		return indexOfCurrentTrack;
	}

	public void setIndexOfCurrentTrack(int indexOfCurrentTrack) {
		this.indexOfCurrentTrack = indexOfCurrentTrack;
	}

	public EventType getEventType() {
		return eventType;
	}
}
