/*
 * Adds track and artist exclusion and track locking on top of ServiceBinder. Exclusions are kept
 * in two places, the DataController store and the in-memory CacheController. Each include or
 * exclude therefore updates both and moves tracks into or out of the cached profiled list. Locks
 * are held by DataController alone.
 */
package com.telvedex.android.api;

import java.util.List;
import java.util.Map;

/**
 * Objects of this class act as an interface between the TelveDexService and
 * clients. This extended class offers more methods than ServiceBinder, such as
 * excluding tracks and artists and locking tracks to playlist positions.
 * 
 */

class ServiceBinderExtended extends ServiceBinder implements ITelveDexServiceExtended
{

    public ServiceBinderExtended(TelveDexService service)
    {
        super(service);
    }

    @Override
    public void includeTrack(ProfiledTrack track){
        // The cache receives a new copy built by the copy constructor, so the distances and lock
        // flag of the caller's instance are not carried over.
        ProfiledTrack copy = new ProfiledTrack(track);
        DataController.INSTANCE.removeExcludedTrack(track);
        CacheController.INSTANCE.removeExcludedTrack(track);
        CacheController.INSTANCE.addProfiledTrack(copy);
    }

    @Override
	public void excludeTrack(ProfiledTrack track) {
		CacheController.INSTANCE.addExcludedTrack(track);
		// The track is marked excluded and dropped from the cached profiled list before the
		// exclusion is stored through DataController.
		CacheController.INSTANCE.removeProfiledTrack(track);
		DataController.INSTANCE.addExcludedTrack(track);
	}
    
    @Override
    public List<ProfiledTrack> getExcludedTracks(){
        return DataController.INSTANCE.getExcludedTracks();
    }


	@Override
	public void excludeArtist(ProfiledTrack track) {
		Long AID = track.getAID();
		// Every cached track with this artist id is removed, not only the track passed in.
		CacheController.INSTANCE.removeTracksWithAID(AID);
		CacheController.INSTANCE.addExcludedArtist(AID);
		DataController.INSTANCE.addExcludedArtist(AID);
	}

	@Override
	public void includeArtist(Long AID) {
		DataController.INSTANCE.removeExcludedArtist(AID);
		// The cache dropped this artist's tracks on exclusion, so they are reloaded from
		// DataController and added back to the cache.
		List<ProfiledTrack> tracks = DataController.INSTANCE.getProfiledTracksFromArtist(AID);
		CacheController.INSTANCE.removeExcludedArtist(AID);
		CacheController.INSTANCE.addProfiledTracks(tracks);
	}

	@Override
	public Map<String, Long> getExcludedArtists() {
		return DataController.INSTANCE.getExcludedArtists();
	}
	
	@Override
	public ProfiledTrack lockTrack(ProfiledTrack track, int position){
        // DataController receives a copy rather than the caller's instance, and the returned track
        // comes from DataController.
        ProfiledTrack copy = new ProfiledTrack(track);
	    return DataController.INSTANCE.lockTrackToPosition(copy, position);
	}
	
	@Override
	public Map<Integer, ProfiledTrack> getLockedTracks(){
	    return DataController.INSTANCE.getLockedTracks();
	}
	
	@Override
	public ProfiledTrack unlockTrack(ProfiledTrack track, int position){
        // Unlike lockTrack, this passes the caller's instance unchanged.
        return DataController.INSTANCE.unlockTrackInPosition(track, position);
	}
	@Override
	public Map<Integer, ProfiledTrack> unlockAllTracks(){
	    return DataController.INSTANCE.unlockAllTracks();
	}

}
