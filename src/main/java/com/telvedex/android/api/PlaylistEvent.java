package com.telvedex.android.api;

/**
 * Objects of this class represent actual events that occured while running, namely
 * the complete playlist and, if possible, corresponding descriptor
 * 
 */
public final class PlaylistEvent
{
    private final Playlist playlist;
    private final PlaylistDescriptor descriptor;

    /**
     * The descriptor may be null when no descriptor goes with the playlist.
     */
    PlaylistEvent(Playlist playlist, PlaylistDescriptor descriptor)
    {
        this.playlist = playlist;
        this.descriptor = descriptor;
    }
    
    public Playlist getPlaylist()
    {
        return playlist;
    }
    
    public PlaylistDescriptor getPlaylistDescriptor()
    {
        return descriptor;
    }
}
