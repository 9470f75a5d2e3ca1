package com.telvedex.android.api;

/**
 * Interface used to notify clients of changes inside <code>TelveDexService</code>
 * 
 */
public interface PlaylistListener
{
    /**
     * Called with the playlist loaded by a saved-playlist request.
     */
    public void onRetrievedSavedPlaylist (Playlist playlist);
    public void onPlaylistEvent(PlaylistEvent event);
}
