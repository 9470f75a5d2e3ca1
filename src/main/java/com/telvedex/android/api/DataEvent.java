/*
 * Carries one profiling notification. Its EventType is fixed at construction, and three counters,
 * zero until set, hold the profiled, total unprofiled and processed track counts. The profiled and
 * processed setters are protected, so only this package or subclasses can set them.
 */
package com.telvedex.android.api;

class DataEvent {
	
	private int numProfiledTracks = 0;
	private int numTotalUnprofiledTracks = 0;
	private int numProcessedTracks = 0;
	
	public static enum EventType{
		TRACKS_PROFILED, PROFILING_STARTED, PROFILING_PAUSED, PROFILING_COMPLETED
	}

	private EventType eventType;
	
	public DataEvent(EventType eventType){
		this.eventType = eventType;
	}

	public EventType getEventType(){
		return eventType;
	}

	public int getTotalUnprofiledTracks() {
		return numTotalUnprofiledTracks;
	}

	public void setTotalUnprofiledTracks(int numUnprofiledTracks) {
		this.numTotalUnprofiledTracks = numUnprofiledTracks;
	}

	public int getProcessedTracks() {
		return numProcessedTracks;
	}

	protected void setProcessedTracks(int numProcessedTracks) {
		this.numProcessedTracks = numProcessedTracks;
	}

	public int getNumProfiledTracks() {
		return numProfiledTracks;
	}

	protected void setProfiled(int numProfiledTracks) {
		this.numProfiledTracks = numProfiledTracks;
	}
	
}
