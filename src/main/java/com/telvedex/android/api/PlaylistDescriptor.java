/*
 * Describes how a playlist is to be generated: an algorithm, a target length, an offset, seed
 * tracks, feature sets and optional artist, album, composer and year filters. A client fills a
 * Builder, and its build() checks that the chosen algorithm has the seed tracks and feature sets
 * it needs before creating a descriptor that holds copies of the builder's collections. Later,
 * applyTo receives the candidate tracks. It drops every track that fails an active filter, then
 * hands the rest to the PlaylistController method that matches the algorithm and returns the
 * Playlist it produces.
 */
package com.telvedex.android.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Objects of this class represent a client's playlist setup. A playlist
 * descriptor is used to specify various properties and traits that a playlist
 * must adhere to.
 * 
 */
public final class PlaylistDescriptor
{
    private final Algorithm algorithm;
    /**
     * Number of tracks asked of PlaylistController; 25 unless the builder's setPlaylistLength
     * changed it.
     */
    private final int playlistLenght;
    /**
     * Read only by the FEATURE_SET_WITH_OFFSET case of applyTo; every other algorithm ignores it.
     */
    private final int offset;
    /**
     * applyTo reads only the first element, for SEED, SEED_AND_FEATURE_SET and
     * FEATURE_SET_WITH_OFFSET.
     */
    private final List<ProfiledTrack> seedTracks;
    /**
     * SEEDS passes this whole list, while the other algorithms that use it read only the first
     * element.
     */
    private final List<FeatureSet> featureSets;
    /**
     * Each constraint set works as a whitelist for one attribute, and an empty set means that
     * attribute is not filtered at all.
     */
    private final Set<String> constrainedArtists;
    private final Set<String> constrainedAlbums;
    private final Set<String> constrainedComposers;
    /**
     * Matched against the track's year through TimeFrame.includes.
     */
    private final Set<TimeFrame> constrainedTimeFrames;

    /**
     * Different types of playlist algorithms that <code>PlaylistController</code> can employ.
     */
    public enum Algorithm { SEED, SEEDS, FEATURE_SET, FEATURE_SET_WITH_OFFSET, SEED_AND_FEATURE_SET }

    /**
     * Copies the builder's lists and sets, so adding to a builder after build() leaves the
     * descriptors it has built unchanged.
     */
    PlaylistDescriptor (Builder builder)
    {
        algorithm = builder.algorithm;
        playlistLenght = builder.playlistLength;
        offset = builder.offset;
        seedTracks = new ArrayList<ProfiledTrack>(builder.seedTracks);
        featureSets = new ArrayList<FeatureSet>(builder.featureSets);
        constrainedArtists = new HashSet<String>(builder.constrainedArtists);
        constrainedAlbums = new HashSet<String>(builder.constrainedAlbums);
        constrainedComposers = new HashSet<String>(builder.constrainedComposers);
        constrainedTimeFrames = new HashSet<TimeFrame>(builder.constrainedTimeFrames);
    }

    public Algorithm getAlgorithm ()
    {
        return algorithm;
    }

    public int getOffset ()
    {
        return offset;
    }

    /**
     * True when no artist is constrained; otherwise true if the track's artist equals any
     * constrained name, ignoring case. For example, constraints {"abba", "queen"} accept a track
     * by "ABBA". The loop keeps ORing rather than stopping at the first match, so the result does
     * not depend on the set's iteration order.
     */
    private boolean verifyArtistConstraint (ProfiledTrack track)
    {
        boolean result = false;

        if (constrainedArtists.size() == 0)
        {
            result = true;
        }
        else
        {
            for (String artist : constrainedArtists)
            {
                result |= track.getArtist().equalsIgnoreCase(artist);
            }
        }

        return result;
    }

    /**
     * Same rule as the artist check, applied to the track's album.
     */
    private boolean verifyAlbumConstraint (ProfiledTrack track)
    {
        boolean result = false;

        if (constrainedAlbums.size() == 0)
        {
            result = true;
        }
        else
        {
            for (String album : constrainedAlbums)
            {
                result |= track.getAlbum().equalsIgnoreCase(album);
            }
        }

        return result;
    }

    /**
     * Same rule as the artist check, applied to the track's composer.
     */
    private boolean verifyComposerConstraint (ProfiledTrack track)
    {
        boolean result = false;

        if (constrainedComposers.size() == 0)
        {
            result = true;
        }
        else
        {
            for (String composer : constrainedComposers)
            {
                result |= track.getComposer().equalsIgnoreCase(composer);
            }
        }

        return result;
    }

    /**
     * Keeps a track whose year lies in at least one frame. With frames 1970–1979 and 1990–1999, a
     * 1992 track passes and a 1985 track fails.
     */
    private boolean verifyTimeFrameConstraint (ProfiledTrack track)
    {
        boolean result = false;

        if (constrainedTimeFrames.size() == 0)
        {
            result = true;
        }
        else
        {
            for (TimeFrame timeframe : constrainedTimeFrames)
            {
                result |= timeframe.includes(track.getYear());
            }
        }

        return result;
    }

    /*
     * Filters the given tracks by the constraints of this descriptor and
     * creates a playlist from the remaining tracks with the chosen algorithm.
     */
    Playlist applyTo (List<ProfiledTrack> tracks)
    {
		// Filtering runs only when at least one constraint set has entries. Otherwise the caller's
		// list goes to the controller unchanged.
		boolean hasArtistConstraint = (constrainedArtists.size() > 0);
		boolean hasAlbumConstraint = (constrainedAlbums.size() > 0);
		boolean hasComposerConstraint = (constrainedComposers.size() > 0);
		boolean hasTimeFrameConstraint = (constrainedTimeFrames.size() > 0);
	
		if (hasTimeFrameConstraint || hasAlbumConstraint || hasArtistConstraint || hasComposerConstraint)
		{
		    // Working on a copy means the removals below change only this local list and never the
		    // list the caller passed in.
		    tracks = new ArrayList<ProfiledTrack>(tracks);
		
		    // Removing through the iterator is what allows deletion during traversal without a
		    // ConcurrentModificationException.
		    Iterator<ProfiledTrack> trackIterator = tracks.iterator();
		
		    while (trackIterator.hasNext())
		    {
		        ProfiledTrack track = trackIterator.next();
		
		        boolean artistVerified = verifyArtistConstraint(track);
		        boolean albumVerified = verifyAlbumConstraint(track);
		        boolean composerVerified = verifyComposerConstraint(track);
		        boolean timeframeVerified = verifyTimeFrameConstraint(track);
		
		        // The attribute checks are ANDed: a track must pass all four, while within one
		        // attribute a single match is enough.
		        if (artistVerified == false || albumVerified == false || composerVerified == false || timeframeVerified == false)
		        {
		            trackIterator.remove();
		        }
		    }
		}
        // Stays EMPTY only if the switch matches no case.
        Playlist playlist = Playlist.EMPTY;
        switch (algorithm)
        {
        case FEATURE_SET:
            // get(0) cannot fail here because build() rejects a FEATURE_SET descriptor with no
            // feature set.
            playlist = PlaylistController.INSTANCE.createPlaylistFromFeatureSet(featureSets.get(0), tracks, playlistLenght);
            // Every case except FEATURE_SET_WITH_OFFSET resets the controller's refresh state
            // right after building its playlist.
            PlaylistController.INSTANCE.resetRefreshState();
            break;
        case SEEDS:
            // Despite its name, SEEDS is driven by the full feature set list, not by the seed
            // tracks.
            playlist = PlaylistController.INSTANCE.createPlaylistFromFeatureSets(featureSets, tracks, playlistLenght);
            PlaylistController.INSTANCE.resetRefreshState();
            break;
        case SEED:
            playlist = PlaylistController.INSTANCE.createPlaylistFromSeedTrack(seedTracks.get(0), tracks, playlistLenght);
            PlaylistController.INSTANCE.resetRefreshState();
            break;
        case SEED_AND_FEATURE_SET:
            playlist = PlaylistController.INSTANCE.createPlaylistFromSeedTrackAndFeatureSet(seedTracks.get(0), featureSets.get(0), tracks, playlistLenght);
            PlaylistController.INSTANCE.resetRefreshState();
            break;
        case FEATURE_SET_WITH_OFFSET:
            // This case also passes the stored offset, and unlike the others it leaves the refresh
            // state as it is.
            playlist = PlaylistController.INSTANCE.createPlaylistFromRenew(seedTracks.get(0), featureSets.get(0), offset, tracks, playlistLenght);
            break;
        default:
            break;
        }

        return playlist;
    }

    /**
     * Year range used as a filter, kept as two final ints.
     */
    public static final class TimeFrame
    {
        private final int from;
        private final int to;

        public TimeFrame (int from, int to)
        {
            this.from = from;
            this.to = to;
        }

        public int getFrom ()
        {
            return from;
        }

        public int getTo ()
        {
            return to;
        }

        public boolean includes (int year)
        {
            // Both bounds are inclusive: new TimeFrame(1990, 1999) includes 1990 and 1999 but not
            // 2000. If from is greater than to, no year is included.
            return year >= from && year <= to;
        }
    }

    /**
     * Collects settings before a descriptor is created. The add methods return the builder so
     * calls can be chained; the two setters return void and cannot be chained.
     */
    public static class Builder
    {
        private static final String NO_FEATURE_SET = "No specified feature set";
        private static final String NO_SEED_TRACK = "No specified seed track";

        /**
         * Defaults used when the setters are not called: 25 tracks and offset 0.
         */
        private int playlistLength = 25;
        private int offset = 0;
        private Algorithm algorithm;
        private List<ProfiledTrack> seedTracks = new ArrayList<ProfiledTrack>();
        private List<FeatureSet> featureSets = new ArrayList<FeatureSet>();
        private Set<String> constrainedArtists = new HashSet<String>();
        private Set<String> constrainedAlbums = new HashSet<String>();
        private Set<String> constrainedComposers = new HashSet<String>();
        private Set<TimeFrame> constrainedTimeFrames = new HashSet<PlaylistDescriptor.TimeFrame>();

        /**
         * The algorithm is fixed at construction. A null value makes the switch in build() throw
         * NullPointerException.
         */
        public Builder (Algorithm algorithm)
        {
            this.algorithm = algorithm;
        }

        public PlaylistDescriptor build ()
        {
            // Checks only that the lists are non-empty, which is what lets applyTo call get(0)
            // without bounds checks. The constraint sets and the length are not validated.
            switch (algorithm)
            {
            case FEATURE_SET:
                if (featureSets.size() == 0)
                {
                    throw new IllegalArgumentException(NO_FEATURE_SET);
                }
                break;
            case SEEDS:
                if (featureSets.size() == 0)
                {
                    throw new IllegalArgumentException(NO_FEATURE_SET);
                }
                break;
            case SEED:
                if (seedTracks.size() == 0)
                {
                    throw new IllegalArgumentException(NO_SEED_TRACK);
                }
                break;
            case SEED_AND_FEATURE_SET:
                if (featureSets.size() == 0)
                {
                    throw new IllegalArgumentException(NO_FEATURE_SET);
                }

                // The feature set is checked first, so when both lists are empty the exception
                // carries NO_FEATURE_SET.
                if (seedTracks.size() == 0)
                {
                    throw new IllegalArgumentException(NO_SEED_TRACK);
                }
                break;
            case FEATURE_SET_WITH_OFFSET:
                if (featureSets.size() == 0)
                {
                    throw new IllegalArgumentException(NO_FEATURE_SET);
                }

                if (seedTracks.size() == 0)
                {
                    throw new IllegalArgumentException(NO_SEED_TRACK);
                }
                break;
            default:
                break;
            }

            return new PlaylistDescriptor(this);
        }

        /**
         * No range check: a zero or negative length is stored and handed to PlaylistController as
         * is.
         */
        public void setPlaylistLength (int length)
        {
            this.playlistLength = length;
        }

        public void setOffset (int offset)
        {
            this.offset = offset;
        }

        public Builder addFeatureSet (FeatureSet featureSet)
        {
            this.featureSets.add(featureSet);
            return this;
        }

        public Builder addSeed (ProfiledTrack seed)
        {
            this.seedTracks.add(seed);
            return this;
        }

        public Builder addArtistConstraint (String artist)
        {
            // The set compares strings case-sensitively, so "Abba" and "ABBA" are stored as two
            // entries. This is harmless because matching ignores case.
            this.constrainedArtists.add(new String(artist));
            return this;
        }

        public Builder addAlbumConstraint (String album)
        {
            this.constrainedAlbums.add(new String(album));
            return this;
        }

        public Builder addComposerConstraint (String composer)
        {
            this.constrainedComposers.add(new String(composer));
            return this;
        }

        public Builder addTimeFrameConstraint (TimeFrame timeframe)
        {
            // TimeFrame does not override equals, so two frames with equal bounds are separate
            // entries. They only repeat the same test, since matches are ORed.
            this.constrainedTimeFrames.add(timeframe);
            return this;
        }
    }
}
