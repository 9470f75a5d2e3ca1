package com.telvedex.android.api;

/**
 * Holds the ServiceState object itself, not a snapshot. Its values may change after the event is
 * sent.
 */
public class StatusEvent {
	
	private ServiceState state;

	/**
	 * Creates a new status event based on a specific state of the Telvedex service
	 * @param state the state of the Telvedex service
	 */
	StatusEvent(ServiceState state) {
		this.state = state;
	}

	
	/**
	 * Returns the service state this event was created with.
	 * @return a ServiceState object containing information about the service state
	 */
	public ServiceState getState() {
		return state;
	}
	
}
