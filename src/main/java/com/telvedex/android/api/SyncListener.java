package com.telvedex.android.api;

/**
 * Sync events from the Telvedex service.
 *
 */
interface SyncListener {

	/**
	 * Callbacks for the start, progress and end of a sync.
	 */
	void onSyncStarted();


	void onSyncUpdate();


	void onSyncFinished();

}
