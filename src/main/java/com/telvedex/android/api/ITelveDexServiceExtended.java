package com.telvedex.android.api;

import java.util.List;
import java.util.Map;

/**
 * Extends the public service with exclusion and position locking of tracks. Locked tracks are
 * keyed by their playlist position; excluded artists map a name to an artist id, which
 * includeArtist takes back.
 */
public interface ITelveDexServiceExtended extends ITelveDexService {
	/**
	 * Exclude a track
	 */
	public void excludeTrack(ProfiledTrack track);

	/**
	 * Include a previously excluded track
	 */
	public void includeTrack(ProfiledTrack track);

	/**
	 * Get a list of excluded tracks
	 */
	public List<ProfiledTrack> getExcludedTracks();

	/**
	 * Lock a track to a specific position in the playlist
	 */
	public ProfiledTrack lockTrack(ProfiledTrack track, int position);

	/**
	 * Unlock a specific track from a specific position in the playlist
	 */
	public ProfiledTrack unlockTrack(ProfiledTrack track, int position);

	/**
	 * Unlock all tracks that are locked at the same time
	 */
	public Map<Integer, ProfiledTrack> unlockAllTracks();

	/**
	 * Get all locked tracks
	 */
	public Map<Integer, ProfiledTrack> getLockedTracks();

	/**
	 * Exclude all tracks by an artist
	 */
	public void excludeArtist(ProfiledTrack track);

	/**
	 * Include all tracks by an artist
	 */
	public void includeArtist(Long artistId);

	/**
	 * Get a list of excluded artists
	 */
	public Map<String, Long> getExcludedArtists();	
}
