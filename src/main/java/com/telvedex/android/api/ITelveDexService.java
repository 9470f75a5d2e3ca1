package com.telvedex.android.api;

import java.util.List;

/**
 *	Interface defining the public methods of the TelveDexService.
 *	I.e. the public interface for the API.
 *
 */
public interface ITelveDexService {

	/**
	 * Reset the service and prime it to start the calculation with a feature set
	 */
	public abstract void initialize();

	/**
	 * Request the list of played and recommended tracks. This a a large data structure.
	 * @return List of Rated tracks.
	 */
	public abstract List<ProfiledTrack> getProfiledTracks();

	/**
	 * Get a profiled track based on its MediaStore ID
	 * @param mediaStoreID The track's id in the android MediaStore
	 * @return The track with the associated mediaStoreID or null if no track was found
	 */
	public abstract ProfiledTrack getProfiledTrackFromMediaStoreID(int mediaStoreID);

	/**
	 * Request the current status. If registered as listener, the status will be
	 * published as an event through the registered listeners as well, which will enable
	 * you to wait for the response.
	 * <p>
	 * <i>The status will not be published to listeners, unless explicitly requested</i>
	 */
	public abstract void requestStatus();

	/**
	 * Request a playlist. If registered as listener, the playlist will be
	 * published as an event through the registered listeners as well, which will enable
	 * you to wait for the response.
	 * <p>
	 * Note, initialize() must have been called before requesting a playlist.
	 *
	 * @param descriptor A descriptor of what type of playlist (string is being build) to generate
	 */
	public abstract void requestPlaylist(PlaylistDescriptor descriptor);

	/**
	 * Request the list of TelveDex compatible tracks on the device. The list does not include the actual 
	 * featureValues, but only a database id reference.
	 */
	public abstract void startSync();

	/**
	 * Request that the android MediaStore should be scanned again. The callback (if any) is not 
	 * called before the MediaStore is completely updated.
	 */
	public abstract void requestMediaStoreScan();

	/**
	 * Stop all active syncronizing.
	 * Should be called if the request is asyncronous and the activity is in the onPause() state.
	 * The listener will not be notified until startSync() is called once again.
	 */
	public abstract void stopSync();

	/**
	 * Add a listener for the status change events.
	 * Duplicate entries are discarded.
	 */
	public abstract void addStatusListener(StatusListener listener);

	/*
	 * Add a listener for the playlist events.
	 * Duplicate entries are discarded.
	 */
	public abstract void addPlaylistListener(PlaylistListener listener);

	/**
	 * Remove a listener that has been added through addStatusListener()
	 */
	public abstract void removeStatusListener(StatusListener listener);

	/**
	 * Remove a listener that has been added through addPlaylistListener()
	 */
	public abstract void removePlaylistListener(PlaylistListener listener);

	/**
	 * Get a list of names to all of the saved playlists, that can be retrived from the server
	 * @return List of names of saved playlists. The list will be null, if an error occurs
	 */
	public abstract List<String> getSavedPlaylists();

	/**
	 * Request a saved playlist from the server based on its key (name). The caller will be nofified
	 * with a playlist event, provided the listener has been added to the status listener.
	 * @param key the playlist key in the database
	 */
	public abstract void requestSavedPlaylist(String key);

	/**
	 * Save all tracks in the playlist to the server under the name key.
	 * @param playlist the playlist to save
	 * @param key the item id in the database
	 */
	public abstract void savePlaylist(Playlist playlist, String key);

	/**
	 * Delete a playlist from the server
	 * @param key the playlist key
	 */
	public abstract void deletePlaylist(String key);
}
