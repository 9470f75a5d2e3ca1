/*
 * Keeps one process-wide, synchronized cache of profiled tracks, filtered by excluded track IDs
 * and excluded AIDs. An add checks both exclusion maps, then checks that the file exists on disk,
 * then uses the filepath map to skip duplicates before appending to the ordered list. Exclusions
 * only affect later adds: tracks already cached stay until they are removed singly, by AID, or by
 * clearing the cache.
 */
package com.telvedex.android.api;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

enum CacheController {
	INSTANCE;

	@SuppressWarnings("unused")
	private final static String LOG_TAG = CacheController.class.getSimpleName();

	/**
	 * Insertion-ordered list; lookupTable mirrors it keyed by filepath, and every remove method
	 * updates both.
	 */
	private final List<ProfiledTrack> cachedTracks;

	private final Map<String, ProfiledTrack> lookupTable;

	/**
	 * These maps act as sets: only key presence is checked, and the stored value is always true.
	 */
	private final Map<Long, Boolean> excludedTracks;
	private final Map<Long, Boolean> excludedArtists;
	
	private CacheController() {
		cachedTracks = new ArrayList<ProfiledTrack>();
		lookupTable = new HashMap<String, ProfiledTrack>();
		
		excludedTracks = new HashMap<Long, Boolean>();
		excludedArtists = new HashMap<Long, Boolean>();
	}
	
	public synchronized void addExcludedTrack(PersistantTrack track) {
		excludedTracks.put(track.getDatabaseID(), true);
	}
	
	public synchronized void removeExcludedTrack(PersistantTrack track) {
		excludedTracks.remove(track.getDatabaseID());
	}
	
	public synchronized void addExcludedArtist(Long AID) {
		excludedArtists.put(AID, true);
	}
	
	public synchronized void removeExcludedArtist(Long AID) {
		excludedArtists.remove(AID);
	}

	public synchronized void addProfiledTrack(ProfiledTrack track) {
		if (!excludedTracks.containsKey(track.getDatabaseID())
				&& !excludedArtists.containsKey(track.getAID())) {
			String filepath = track.getFilepath();
			File file = new File(filepath);
			if (file.exists()) {
				// put returns null only for a new filepath, so a second track with the same path
				// is not appended to the list again.
				if (lookupTable.put(filepath, track) == null) {
					cachedTracks.add(track);
				}
			}
		}
	}

	public synchronized void addProfiledTracks(List<ProfiledTrack> tracks) {
		for (ProfiledTrack track : tracks) {
			if (!excludedTracks.containsKey(track.getDatabaseID())
					&& !excludedArtists.containsKey(track.getAID())) {
				String filepath = track.getFilepath();
				File file = new File(filepath);
				if (file.exists()) {
					if (lookupTable.put(filepath, track) == null) {
						cachedTracks.add(track);
					}
				}
			}
		}
	}

	/**
	 * Returns a copy of the list, so callers can iterate it while other threads change the cache.
	 */
	public synchronized List<ProfiledTrack> getProfiledTracks() {
		return new ArrayList<ProfiledTrack>(cachedTracks);
	}

	public synchronized int getProfiledTracksCount() {
		return cachedTracks.size();
	}

	public synchronized void removeProfiledTrack(ProfiledTrack track) {
		cachedTracks.remove(track);
		lookupTable.remove(track.getFilepath());
	}

	public synchronized void clearCache() {
		cachedTracks.clear();
		lookupTable.clear();
	}

	public synchronized void removeTracksWithAID(long AID) {
		Iterator<ProfiledTrack> iterator = cachedTracks.iterator();
		while (iterator.hasNext()) {
			ProfiledTrack track = iterator.next();
			if (track.getAID() == AID) {
				// Removing through the iterator avoids ConcurrentModificationException while the
				// loop walks the list.
				iterator.remove();
				lookupTable.remove(track.getFilepath());
			}
		}
	}
}
