package com.telvedex.android.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/** 
 * Class controls track similarity and similarity matching.
 * This class is thread-safe.
 */

enum PlaylistController 
{	
    INSTANCE;
	
    private static final String LOG_TAG = "PlaylistController";

    /**
     * Number of positions past the run of equal closest tracks that a refresh may advance through
     * as the next seed.
     */
    private static final int REFRESH_LIMIT = 5;
    
    /**
     * A spaced list must hold more than this fraction of the requested length to be used.
     */
    private static final float MIN_SIZE_PERCENTAGE = 0.4f;

    private int refreshIndex = 0;
    private List<ProfiledTrack> refreshPlaylistTracks = new ArrayList<>();

    /* ---------------------------- TRIMMING --------------------------- */

    /* Tracks are trimmed to three different sizes:
     *      equal to maxPlaylistLength (the final playlist),
     *      2xlonger than maxPlaylistLength (Spacing and Artist Spacing),
     *      4xlonger than maxPlaylistLength (artist distance calculation).
     *
     * Note: a list is never trimmed beyond the number of available tracks.
     */

    /**
     *
     * @param tracks
     * @return trimmed playlist to the size needed for artist distance calculation
     */
    private List<ProfiledTrack> trimTracksToArtistDistanceCalculationSize(List<ProfiledTrack> tracks, int maxPlaylistLenght)
    {
        // Four times the length, e.g. 20 requested gives up to 80 tracks, capped at the list size;
        // the result is a view backed by the given list.
        int sizeForArtistDistanceCalculation = Math.min(tracks.size(), maxPlaylistLenght * 4);
        return tracks.subList(0, sizeForArtistDistanceCalculation) ;
    }

    /**
     *
     * @param tracks
     * @return trimmed playlist to the size needed for Spacing and Artist Spacing simultaneously
     */
    private List<ProfiledTrack> trimTracksToSpacingSize(List<ProfiledTrack> tracks, int maxPlaylistLenght)
    {
        // Twice the length, capped at the list size.
        int sizeForSpacing = Math.min(tracks.size(), maxPlaylistLenght*2);
        return tracks.subList(0, sizeForSpacing) ;
    }

    /**
     * @param tracks
     * @return trimmed playlist to the correct displayable and profiler compatible size
     */
    private List<ProfiledTrack> trimTracksToPlaylistSize(List<ProfiledTrack> tracks, int maxPlaylistLenght)
    {
        // Capped at the list size, so lists shorter than the length are kept whole.
        int size = Math.min(tracks.size(), maxPlaylistLenght);
        return tracks.subList(0, size);
    }

    /* ---------------------------- REFRESH ---------------------------- */
    
    public synchronized void resetRefreshState()
    {
    	refreshIndex = 0;
    	refreshPlaylistTracks.clear();
    }
    
    /**
     * Each call advances the refresh index, so repeated refreshes choose different seeds near the
     * query.
     */
    public synchronized Playlist createPlaylistFromRenew(final ProfiledTrack seed, final FeatureSet userQueryFeatureSet, final int userQueryWeight, final List<ProfiledTrack> tracks, int maxPlaylistLength) {        
        refreshIndex++;
        
        // Refresh list gets refilled on every refresh
        refreshPlaylistTracks = new ArrayList<>(tracks);
               
        Playlist playlist;
        
        // A length of 0 or no tracks gives the shared empty playlist.
        if (Math.min(maxPlaylistLength, refreshPlaylistTracks.size()) == 0) {
            playlist = Playlist.EMPTY;
        } else {
            // Calculate feature distance
            for(ProfiledTrack track : refreshPlaylistTracks)
            {
            	FeatureSet trackFeatureSet = track.getFeatureSet();
            	// Stores the distance on the shared track objects, so the copied list and the
            	// caller's list see the same values.
            	track.setFeatureDistance(trackFeatureSet.getDistanceTo(userQueryFeatureSet));
            }
            
            // Sort
            Collections.sort(refreshPlaylistTracks, new FeatureDistanceComparator());
            
            // Trim
            refreshPlaylistTracks = trimTracksToArtistDistanceCalculationSize(refreshPlaylistTracks, maxPlaylistLength);

            /* - Create selection of tracks with feature distance equal to top distance
             * - Add x tracks higher than top distance
             */
            int shortestDistance = refreshPlaylistTracks.get(0).getFeatureDistance();
            // Index of the last track tied with the closest distance; it stays 0 if none is tied.
            int refreshLimit = 0;
            for (int i=1; i<refreshPlaylistTracks.size() && refreshPlaylistTracks.get(i).getFeatureDistance() == shortestDistance; i++)
                refreshLimit = i;
            // Example: three tracks tied at the top give 2, plus 5 makes 7, capped at the last
            // index.
            refreshLimit = Math.min(refreshLimit+REFRESH_LIMIT, refreshPlaylistTracks.size()-1);
            
            // figure out which seed track you can use
            if (refreshIndex > refreshLimit) {
                // Wrapping past the limit returns to the closest track.
                refreshIndex = 0;
            } else if (refreshPlaylistTracks.get(refreshIndex).getTID() == seed.getTID()) { // if track is seed track, increase by 1
                // Skips the current seed so the same track is not picked again.
                refreshIndex = refreshIndex + 1;
                
                if (refreshIndex >= refreshPlaylistTracks.size()) {
                    refreshIndex = 0;
                }
            }
            
            ProfiledTrack seedTrack = refreshPlaylistTracks.get(refreshIndex);
            
            // The full list is passed, not the trimmed one, so the new playlist draws from every
            // track.
            playlist = createPlaylistFromSeedTrack(seedTrack, tracks, maxPlaylistLength);
        }
        
        return playlist;
    }
    
    public synchronized Playlist createPlaylistFromFeatureSet(final FeatureSet featureSet, final List<ProfiledTrack> tracks, int maxPlaylistLenght) {        
        Playlist playlist;

        List<ProfiledTrack> tempTracks = new ArrayList<>(tracks);
        
        // Same empty rule as a refresh; the later size check can then never fail.
        if (Math.min(maxPlaylistLenght, tempTracks.size()) == 0){
            playlist = Playlist.EMPTY;
        } else if (tempTracks.size() > 0) {        
             // Calculate feature distance
            for(ProfiledTrack track : tempTracks)
            {
                FeatureSet trackFeatureSet = track.getFeatureSet();
                track.setFeatureDistance(trackFeatureSet.getDistanceTo(featureSet));
            }

            // sort tracks
            Collections.sort(tempTracks, new FeatureDistanceComparator());
            
            // Trim
            tempTracks = trimTracksToArtistDistanceCalculationSize(tempTracks, maxPlaylistLenght);

            // get feature distance for the first track
            double lastDistance = tempTracks.get(0).getFeatureDistance();

            // Last index tied with the closest distance; the seed is picked at random from that
            // run so equal matches vary between calls.
            int limit=0;    
            for (int i=1; i<tempTracks.size(); i++) {
                if (tempTracks.get(i).getFeatureDistance() == lastDistance)
                    limit = i;
                else
                    break;
            }
            
            //get a random item from the limit range
            Random randomGenerator = new Random();
            // nextInt(limit+1) yields 0 through limit inclusive.
            int index = randomGenerator.nextInt(limit+1);
                
            playlist = createPlaylistFromSeedTrack(tempTracks.get(index), tracks, maxPlaylistLenght);
        }
        else
            playlist = Playlist.EMPTY;
            
        return playlist;
    }
    
    
    synchronized Playlist createPlaylistFromFeatureSets(final List<FeatureSet> featureSets, final List<ProfiledTrack> tracks, int maxPlaylistLength){
        // Combines several feature sets into one query through the builder.
        FeatureSet.Builder fsBuilder = new FeatureSet.Builder(featureSets);
        final FeatureSet avgFeatureSet = fsBuilder.build();
        return createPlaylistFromFeatureSet(avgFeatureSet, tracks, maxPlaylistLength);        
    }

    synchronized Playlist createPlaylistFromSeedTrackAndFeatureSet(final ProfiledTrack seedTrack, final FeatureSet featureSet, final List<ProfiledTrack> tracks, int maxPlaylistLenght){
        // Starts from the seed's features and applies the given set as a mask before searching.
        FeatureSet.Builder fsBuilder = new FeatureSet.Builder(seedTrack.getFeatureSet());
        fsBuilder.mask(featureSet);
        final FeatureSet maskedFeatureSet = fsBuilder.build();
        return createPlaylistFromFeatureSet(maskedFeatureSet, tracks, maxPlaylistLenght);
    }
    
    
    
    
    /* ---------------------------- MAIN ---------------------------- */
    
    public synchronized Playlist createPlaylistFromSeedTrack(final ProfiledTrack seedTrack, final List<ProfiledTrack> tracks, int maxPlaylistLenght) {


        // Calculate feature distance
        FeatureSet sfs = seedTrack.getFeatureSet();

        // Overwrites feature distances on every track. The sorting, removals and locked tracks
        // below work on a copy of the list, so the caller's list stays as it was.
        for(ProfiledTrack track : tracks){
            FeatureSet trackFeatureSet = track.getFeatureSet();
            track.setFeatureDistance(trackFeatureSet.getDistanceTo(sfs));
        }

        // Sort Profiler list on acousitc-only distance
        List<ProfiledTrack> sortedTracks = new ArrayList<>(tracks);
        Collections.sort(sortedTracks, new FeatureDistanceComparator());
        
        // Trim
        List<ProfiledTrack> playlistForDistanceCalculationTracks = trimTracksToArtistDistanceCalculationSize(sortedTracks, maxPlaylistLenght);

        // remove tracks with the same artist-name,title,duration which are most likely the same track
        //remove duplicate tracks
        Map<String, Boolean> tracksHashed = new HashMap<>();
        // Key is artist, title and duration joined; a later track with the same key is treated as
        // a duplicate.
        StringBuilder key = new StringBuilder();
        Iterator<ProfiledTrack> itr = playlistForDistanceCalculationTracks.iterator();
        while(itr.hasNext()){
            ProfiledTrack t = itr.next();
            key.setLength(0);
            key.append(t.getArtist()).append(t.getTitle()).append(t.getDuration());
            boolean val = tracksHashed.put(key.toString(),true) != null;
            if(val){
                itr.remove();
            }
        }      

        // Obtain Artist Distances
        FeatureSet sfs_artist = seedTrack.getArtistFeatureSet();
        FeatureSet fs_artist;
        for(ProfiledTrack track : playlistForDistanceCalculationTracks) {
            fs_artist = track.getArtistFeatureSet();
            int artistDist = fs_artist.getDistanceTo(sfs_artist);
            track.setArtistDistance(artistDist);
            // Feature distance counts twice as much as artist distance, e.g. 3 and 4 give 10.
            track.setArcheTypeDistance(track.getFeatureDistance()*2 + artistDist);
        }

        Collections.sort(playlistForDistanceCalculationTracks, new ArchetypeDistanceComparator());
        
        // Apply spacing/artist spacing to playlist
        List<ProfiledTrack> playlistReadyForSpacingTracks = trimTracksToSpacingSize(playlistForDistanceCalculationTracks, maxPlaylistLenght);
        // Spacing first uses the double length list; if too few tracks survive, it retries with
        // the full quadruple length list.
        List<ProfiledTrack> spaced = applyArtistSpacing(playlistReadyForSpacingTracks);
      
        // Verify if playlist size is big enough
        if(verifyPlaylistSize(spaced, maxPlaylistLenght))
            playlistForDistanceCalculationTracks = spaced;
        else {                  
            // If this also fails, the unspaced list is used.
            spaced = applyArtistSpacing(playlistForDistanceCalculationTracks);
            if(verifyPlaylistSize(spaced, maxPlaylistLenght))
                playlistForDistanceCalculationTracks = spaced;            
        }

        // Trim to feasibly displayable size for the profiler 
        playlistForDistanceCalculationTracks = trimTracksToPlaylistSize(playlistForDistanceCalculationTracks, maxPlaylistLenght);

        // check for user fixed tracks and insert them in the playlist
        Map<Integer,ProfiledTrack> lockedTracks = DataController.INSTANCE.getLockedTracks();

        // Locked tracks replace entries at their keyed positions; positions past the playlist end
        // are skipped.
        for(Iterator<Integer> i = lockedTracks.keySet().iterator(); i.hasNext();){
            Integer position = i.next();
            ProfiledTrack newTrack = lockedTracks.get(position);
            if(position<playlistForDistanceCalculationTracks.size())
                playlistForDistanceCalculationTracks.set(position, newTrack);
        }
        
        // The Playlist constructor copies the result, so it does not stay tied to the caller's
        // list.
        return new Playlist(playlistForDistanceCalculationTracks);
    }



    /* ---------------------------- ARTIST SPACING ---------------------------- */

    /* The playlist is spaced by artist using the ArtistSpacingHelper */

    private static class ArtistSpacingHelper {

        /**
         * Each helper is used for one call only, since its maps are never cleared.
         */
        private ArrayList<ProfiledTrack> input;
        /**
         * The first new artist must wait 5 tracks before repeating; each later new artist waits 2
         * more, as 5, 7, 9.
         */
        private final int SEED_SPACING = 5;
        private final int NEXT_ARTIST_SPACING = 2;

        private HashMap<String,Integer> artistSpacingValues = new HashMap<>();
        private HashMap<String,Integer> localSpacingValues = new HashMap<>();
        private ArrayList<ProfiledTrack> spacedPlayList = new ArrayList<>();

        /**
         *
         * @param track to insert in the result list
         */
        private void insertTrackInResult(ProfiledTrack track){

            //insert the track
            spacedPlayList.add(track);

            //all the other artist spacings are incremented (including current) because one more track is in result
            Set<String> artistKeys = localSpacingValues.keySet();
            // Every artist's gap since its last track grows by one, and the inserted artist's is
            // then reset to 0.
            for(String key : artistKeys){
                int localArtistSpacing = localSpacingValues.get(key);
                localArtistSpacing++;
                localSpacingValues.put(key,localArtistSpacing);
            }
            //current artist spacing value set to 0

            String artist = track.getArtist();
            localSpacingValues.put(artist,0);
        }

        /**
         * call example: (spacing for next artist = 2):<br><br>
         *  artistA:5<br>
         *  artistB:7<br>
         *  artistC:9 ...
         */
        private void initializeArtistSpacing()
        {
            int spacingValue = SEED_SPACING;

            for(ProfiledTrack track : input){
                String artistName = track.getArtist();
                if (!artistSpacingValues.containsKey(artistName)){
                    artistSpacingValues.put(artistName, spacingValue);
                    spacingValue += NEXT_ARTIST_SPACING;
                }
            }

        }

        /**
         *
         * @return if any artist still has a spacing value higher than one
         */
        private boolean anyArtistWithSpacingHigherThanOne(){
             boolean result = false;
             for (int spacingValue : artistSpacingValues.values()){
                 if (spacingValue > 1){
                     result = true;
                     break;
                 }
             }
             return result;
        }


        /**
         * Artists whose required gap has dropped to 1 are removed entirely from the remaining
         * input.
         */
        private void updateArtistSpacingValues(){

            Set<String> keys = artistSpacingValues.keySet();
            for(String artist : keys){
                if (artistSpacingValues.get(artist) == 1){
                    //remove track from list
                    removeAllTracksByArtist(artist);
                }
            }
        }

        /**
         *
         * @param artist name of artist as string
         */
        private void removeAllTracksByArtist(String artist){
            Iterator<ProfiledTrack> itr = input.iterator();

            while (itr.hasNext()){
                ProfiledTrack t = itr.next();
                if (t.getArtist().equals(artist))
                    itr.remove();
            }
        }

        /**
         * Only decrement values higher than 1
         */
        private void decrementArtistSpacing(){
            Set<String> keys = artistSpacingValues.keySet();

            for(String artist : keys){
                int spacingValue = artistSpacingValues.get(artist);
                if (spacingValue > 1){
                    spacingValue--;
                    artistSpacingValues.put(artist,spacingValue);
                }
            }
        }


        public List<ProfiledTrack> applyArtistSpacing(List<ProfiledTrack> tracks)
        {
            //call e.g.:(spacing for next artist = 2, spacing for seed = 5): artistA:5, artistB:7, artistC:9;
            input = new ArrayList<>(tracks);

            // An empty input returns an empty list.
            if(input.size() == 0)
                return input;

            initializeArtistSpacing();

            //decrement spacing until limit is reached (all tracks were removed)

            int numTracksLeftInPlaylist = input.size();

            // Each pass inserts at most one track: the first not yet seen artist, or the first
            // whose gap has reached its required spacing.
            while(!input.isEmpty()){

                //find an element that can be inserted and insert, then break
                int numTracksLeftBeforePass = numTracksLeftInPlaylist;
                Iterator<ProfiledTrack> it = input.iterator();

                while (it.hasNext()) {
                    ProfiledTrack track = it.next();
                    String artist = track.getArtist();
                    boolean isArtistInResult = localSpacingValues.containsKey(artist);

                    if (!isArtistInResult){//prioritize artists which were not yet introduced into the result
                        insertTrackInResult(track);
                        it.remove();
                        numTracksLeftInPlaylist--;
                        break;
                    }
                    else { //check if the local spacing value for track's artist is equal or higher than the default spacing value
                        int localSpacing = localSpacingValues.get(artist);
                        int artistSpacing = artistSpacingValues.get(artist);

                        if (localSpacing >= artistSpacing) {
                            insertTrackInResult(track);
                            it.remove();
                            numTracksLeftInPlaylist--;
                            break;
                        }
                        // otherwise look for the next track in the playlist
                    }
                }

                // A pass that placed no track means none could be placed, so required gaps are
                // relaxed by one.
                if(numTracksLeftInPlaylist == numTracksLeftBeforePass)
                {//decrement spacing
                    // When no required gap is above 1 the loop stops, and any tracks still left
                    // are dropped.
                    if (numTracksLeftInPlaylist >= 1 && anyArtistWithSpacingHigherThanOne()){
                        decrementArtistSpacing();
                        updateArtistSpacingValues();
                    }
                    else
                        break; // no artist spacing left to decrement
                }
            }
            return spacedPlayList;
        }
    }

    private List<ProfiledTrack> applyArtistSpacing(List<ProfiledTrack> tracks)
    {
        ArtistSpacingHelper helper = new ArtistSpacingHelper();
        return helper.applyArtistSpacing(tracks);
    }

    /* ---------------------------- HELPER METHODS ---------------------------- */
    
    public void refreshCurrentPlaylist() {
        
    }

    /**
     * Example: 9 spaced tracks for 20 requested is 0.45, above 0.4, so it passes; a length of 0
     * divides by zero and gives infinity or NaN.
     */
    private Boolean verifyPlaylistSize(List<ProfiledTrack> tracks, int maxPlaylistSize) {

        float sizeArtistSpacedPlaylist = (float) tracks.size();
        return (sizeArtistSpacedPlaylist/maxPlaylistSize) > MIN_SIZE_PERCENTAGE;
    }
}
