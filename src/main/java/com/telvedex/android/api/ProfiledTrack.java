/*
 * Extends a PersistantTrack with profiling data: track and artist ids, feature sets for the track
 * and its artist, their version numbers, three distance values and a lock flag. Instances come
 * from a copy constructor, from already-stored values, or from a PersistantTrack paired with a
 * parsed TrackInfo. In the last case both feature vectors are built into FeatureSets, and any
 * failure is turned into an InvalidPropertiesFormatException. Only the distances and the lock flag
 * can change after construction, through protected setters.
 */
package com.telvedex.android.api;

import android.util.Log;

import java.util.InvalidPropertiesFormatException;

/**
 * Represents a single track as known by TelveDex. This class does not
 * represent a file or similar unit. Instead, this class extends
 * <code>PersistantTrack</code> by adding TelveDex metadata for each music
 * track. Namely, the metadata include information and measures used for
 * playlist generation
 * 
 */
public class ProfiledTrack extends PersistantTrack
{
    /**
     * Tag for android.util.Log output from the TrackInfo constructor.
     */
    private static final String LOG_TAG = "ProfiledTrack";

    private final long TID;
    private final long AID;

    private final FeatureSet featureSet;
    private final FeatureSet artistFeatureSet;
    private final int featureSetVersion, profiledVersion;

    // Distance measures, set through the protected setters
    private int featureDistance, artistDistance, archeTypeDistance;
    
    /**
     * Boxed Boolean, so setLocked(null) would make isLocked throw NullPointerException when it
     * unboxes.
     */
    private Boolean locked = false;

    /**
     * Copies ids, versions and the two FeatureSet references, which are shared rather than
     * duplicated. Distances are not copied and start at 0, and locked starts false.
     */
    protected ProfiledTrack(ProfiledTrack track)
    {
        super(track);

        this.TID = track.getTID();
        this.AID = track.getAID();

        this.featureSet = track.featureSet;
        this.artistFeatureSet = track.artistFeatureSet;

        this.featureSetVersion = track.featureSetVersion;
        this.profiledVersion = track.profiledVersion;
    }

    /**
     * The Long and Integer arguments are unboxed into primitive fields, so a null TID, AID or
     * version throws NullPointerException here.
     */
    protected ProfiledTrack(Long databaseID, Long mediaStoreID, Long mediaStoreAlbumID, String title, String artist, String album, String composer,
            int year, String duration, String filepath, String albumArtPath, Long TID, Long AID, FeatureSet featureSet, FeatureSet artistFeatureSet,
            Integer featureSetVersion, Integer profiledVersion)
    {
        super(databaseID, mediaStoreID, mediaStoreAlbumID, title, artist, album, composer, year, duration, filepath, albumArtPath);

        this.featureSet = featureSet;
        this.artistFeatureSet = artistFeatureSet;

        this.TID = TID;
        this.AID = AID;

        this.featureSetVersion = featureSetVersion;
        this.profiledVersion = profiledVersion;
    }

    protected ProfiledTrack(PersistantTrack track, TrackInfo trackInfo) throws InvalidPropertiesFormatException
    {
        super(track);

        this.TID = trackInfo.getTrackId();
        this.AID = trackInfo.getArtistId();

        FeatureSet profiledFeatureSet;
		// Any exception from building the feature set, not only a malformed vector, is logged and
		// rethrown as the checked InvalidPropertiesFormatException. Callers therefore deal with
		// one exception type.
		try {
			FeatureSet.Builder profiledFeatureSetBuilder = new FeatureSet.Builder(trackInfo.getFeatureVector());
			profiledFeatureSet = profiledFeatureSetBuilder.build();

		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
			throw new InvalidPropertiesFormatException(e.toString());
		}
        this.featureSet = profiledFeatureSet;

        FeatureSet profiledArtistFeatureSet;
		// Same conversion for the artist's feature vector. It runs only after the track vector
		// succeeded, so a bad track vector reports first.
		try {
			FeatureSet.Builder profiledArtistFeatureBuilder = new FeatureSet.Builder(trackInfo.getArtistFeatureVector());
			profiledArtistFeatureSet = profiledArtistFeatureBuilder.build();

		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
			throw new InvalidPropertiesFormatException(e.toString());
		}
        this.artistFeatureSet = profiledArtistFeatureSet;

        // Versions are copied as delivered by the TrackInfo.
        this.featureSetVersion = trackInfo.getFeatureSetVersion();
        this.profiledVersion = trackInfo.getProfileVersion();
    }

    public boolean isLocked(){
    	return locked;
    }
    
    public FeatureSet getFeatureSet()
    {
        return featureSet;
    }

    protected int getFeatureSetVersion()
    {
        return featureSetVersion;
    }

    /**
     * Distances are plain ints with no range, written by code in this package or subclasses during
     * playlist work.
     */
    protected void setFeatureDistance(Integer featureDistance)
    {
        this.featureDistance = featureDistance;
    }

    protected void setArtistDistance(Integer artistDistance)
    {
        this.artistDistance = artistDistance;
    }

    protected void setArcheTypeDistance(Integer archeTypeDistance)
    {
        this.archeTypeDistance = archeTypeDistance;
    }

    public long getTID()
    {
        return TID;
    }

    public long getAID()
    {
        return AID;
    }

    protected int getFeatureDistance()
    {
        return featureDistance;
    }

    protected int getArtistDistance()
    {
        return artistDistance;
    }

    protected int getArcheTypeDistance()
    {
        return archeTypeDistance;
    }

    protected FeatureSet getArtistFeatureSet()
    {
        return artistFeatureSet;
    }
    
    protected void setLocked(Boolean locked){
    	this.locked = locked;
    }
    
    @Override
    public String toString()
    {
        // Gives "artist - title", for example "Queen - Bohemian Rhapsody".
        return this.getArtist() + " - " + this.getTitle();
    }
}
