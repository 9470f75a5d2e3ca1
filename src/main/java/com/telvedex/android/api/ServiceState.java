package com.telvedex.android.api;

import java.util.EnumSet;
import java.util.Set;

/**
 * Represents a specific state of the TelvedexService
 *
 */
public class ServiceState {
	
	/**
	 * Possible service states. IDLE is only set when no other state is active.
	 * 
	 */
	public enum State{
		IDLE,
		ANDROID_MEDIA_SCANNER_SCANNING,
		SCANNING_MEDIA_STORE,
		PROCESSING_NEW_TRACKS,
		SYNCING,
		MEDIA_EJECTED,
		CREATING_PLAYLIST,
		BUILDING_CACHE,
		NOT_INITIALIZED,
		INITIALIZING, //TODO: Needed?  
		READY,
	}
	
	/**
	 * The set always holds at least one state: IDLE by itself, or one or more active states with
	 * IDLE removed. EnumSet keeps states in declaration order, so toString lists them in that
	 * order too.
	 */
	private Set<State> states = EnumSet.of(State.IDLE);
	private int tracksCount = 0;
	private int profiledTracksCount = 0;
	private int profiledTracksInCacheCount = 0;
	private int sessionProfiledTracksCount = 0;
	private int sessionUnprofiledTracksCount = 0;
	
	private int numUnprofiledTracks = 0;
	private int numProcessedTracks = 0;
	
	
	synchronized void setTracksCount(int count){
		this.tracksCount = count;
	}
	
	/**
	 * The getters are not synchronized, so a reader may see a value from just before the latest
	 * set.
	 */
	public int getTracksCount(){
		return this.tracksCount;
	}
	
	synchronized void setProfiledTracksInCacheCount(int count){
		this.profiledTracksInCacheCount = count;
	}
	
	/**
	 * Holds the number profiled tracks a session has found. This is a pure read from the TelvedexDatabase, 
	 * so none of the profiled tracks processed in this session is counted.
	 * @return
	 */
	public int getProfiledTracksInCacheCount(){
		return this.profiledTracksInCacheCount;
	}
	
	/**
	 * Holds the total number of profiled tracks found
	 * @see getSessionProfiledTracksCount()
	 * @see getProfiledTracksInCacheCount()
	 * @return 
	 */
	public int getProfiledTracksCount(){
		return this.profiledTracksCount;
	}
	
	/**
	 * @param count
	 */
	synchronized void setProfiledTracksCount(int count){
		this.profiledTracksCount = count;
	}
	
	// Tracks by session and total unprofiled
	
	synchronized void setSessionUnprofiledTracksCount(int count){
		this.sessionUnprofiledTracksCount = count;
	}
	
	/**
	 * Holds the total number of unprofiled tracks found processing new tracks, in this session
	 * @see getUnprofiledTracksCount()
	 * @return
	 */
	public int getSessionUnprofiledTracksCount(){
		return this.sessionUnprofiledTracksCount;
	}
	
	
	//State handling - TODO: Perhaps it would be usefull just to have a "currentState" variable and a Set<State> allstates
	// and have set and get methods for both
	synchronized void addState(State state) {
		// If we are adding a state ignore the IDLE state as the service is obviously not idle. 
		this.states.remove(State.IDLE);		
		if(!this.states.contains(state)){
			this.states.add(state);
		}
	}
	
	
	/**
	 * Removing the last active state puts IDLE back, so the set is never left empty.
	 */
	synchronized void removeState(State state){
		this.states.remove(state);
		// Set the state back to IDLE when last state is removed
		if(this.states.isEmpty()){
			this.states.add(State.IDLE);
		}
	}
	
	
	/**
	 * Replaces the set as given, without the IDLE rule, so an empty set or IDLE mixed with other
	 * states can get through here.
	 */
	synchronized void setStates(Set<State> states) {
		this.states = states;
	}
	
	
	/**
	 * Returns the live set rather than a copy. Changes made to it by a caller go around the IDLE
	 * rule and the lock.
	 */
	public Set<State> getStates() {
		return this.states;
	}
	
	public int getUnprofiledTracksCount(){
		return this.numUnprofiledTracks;
	}
	
	
	synchronized void setUnprofiledTracksCount(int numUnprofiledTracks){
		this.numUnprofiledTracks = numUnprofiledTracks;
	}
	
	public int getSessionProcessedTracksCount(){
		return this.numProcessedTracks;
	}
	
	synchronized void setSessionProcessedTracksCount(int numProcessedTracks){
		this.numProcessedTracks = numProcessedTracks;
	}
	
	
	public int getSessionProfiledTracksCount() {
		return this.sessionProfiledTracksCount;
	}
	
	synchronized void setSessionProfiledTracksCount(int sessionProfiledTracksCount){
		this.sessionProfiledTracksCount = sessionProfiledTracksCount;
	}
	
	
	/**
	 * Builds "STATE - " for each state, so the text ends with a trailing separator, e.g. "SYNCING
	 * - READY - ".
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		for (State state : states) {
			sb.append(state);
			sb.append(" - ");
		}
		return sb.toString();
	}
}
