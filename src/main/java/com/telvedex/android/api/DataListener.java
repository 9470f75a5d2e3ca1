/*
 * Callbacks a listener implements to learn of track additions and deletions, loaded profiled
 * tracks, cache building and integrity checks.
 */
package com.telvedex.android.api;

import java.util.List;

interface DataListener {

	public void onTracksAdded();
	
	public void onProfiledTracksLoaded(List<ProfiledTrack> profiledTracks);

	public void onBuildingCacheStarted();

	public void onBuildingCacheFinished();
	
	public void onIntegrityCheckDone();

	public void onTracksDeleted();

}
