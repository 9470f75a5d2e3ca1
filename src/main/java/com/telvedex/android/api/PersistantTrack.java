/*
 * A BaseTrack that also carries a database ID, fixed once at construction; every constructor hands
 * the track fields to BaseTrack and sets only the ID itself.
 */
package com.telvedex.android.api;

class PersistantTrack extends BaseTrack {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "UnprofiledTrack";

    private final Long databaseID;

    protected PersistantTrack(PersistantTrack copy) {
        super(copy);
        // The ID is taken from the other track, so the copy matches it in both BaseTrack fields
        // and ID.
        this.databaseID = copy.databaseID;
    }
    
    protected PersistantTrack(Long databaseID, BaseTrack base) {
        super(base);
        this.databaseID = databaseID;
    }
        
    protected PersistantTrack(Long databaseID, Long mediaStoreID, Long mediaStoreAlbumID, String title, String artist, String album, String composer, int year, String duration, String filepath, String albumArt) {
        super(mediaStoreID, mediaStoreAlbumID, title, artist, album, composer, year, duration, filepath, albumArt);
        this.databaseID = databaseID;
    }
    
    public Long getDatabaseID() {
        return databaseID;
    }
}
