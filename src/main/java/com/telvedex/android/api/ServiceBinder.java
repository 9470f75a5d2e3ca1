/*
 * Binder returned to clients that implements ITelveDexService by forwarding each call.
 * Service-level actions go to the bound TelveDexService: sync, media scans, listener registration,
 * status and playlist requests. Track data and saved playlists are read or written directly
 * through the CacheController and DataController singletons. Apart from the service reference it
 * holds no state of its own.
 */
package com.telvedex.android.api;

import android.os.Binder;

import java.util.List;

/**
 * Objects of this class acts as an interface between <code>TelveDexService</code>
 * and clients. This class should be considered the basic form of an object
 * returned when connecting to the Mood Agent Service.
 * 
 */
class ServiceBinder extends Binder implements ITelveDexService
{
    /**
     * Protected so that ServiceBinderExtended can reach the same service instance.
     */
    protected TelveDexService service;

    public ServiceBinder (TelveDexService service)
    {
        this.service = service;
    }

    @Override
    public void startSync()
    {
        service.startSync();
    }

    @Override
    public List<ProfiledTrack> getProfiledTracks()
    {
        // Served from the in-memory cache rather than the service, so it reflects whatever
        // CacheController holds at the moment, including removals made by the extended binder's
        // exclude methods.
        return CacheController.INSTANCE.getProfiledTracks();
    }

    @Override
    public void addPlaylistListener(PlaylistListener listener)
    {
        service.addPlaylistListener(listener);
    }

    @Override
    public void removePlaylistListener(PlaylistListener listener)
    {
        service.removePlaylistListener(listener);
    }

    @Override
    public void requestSavedPlaylist(String name)
    {
        this.service.requestSavedPlaylist(name);
    }

    @Override
    public void savePlaylist(Playlist playlist, String name)
    {
        // Saving, deleting and listing playlists bypass the service and go straight to
        // DataController.
        DataController.INSTANCE.savePlaylist(playlist, name);
    }

    @Override
    public void deletePlaylist(String name)
    {
        DataController.INSTANCE.deletePlaylist(name);
    }
    
    @Override
    public List<String> getSavedPlaylists()
    {
        return DataController.INSTANCE.getSavedPlaylists();
    }

    @Override
    public ProfiledTrack getProfiledTrackFromMediaStoreID(int mediaStoreID)
    {
        return DataController.INSTANCE.getProfiledTrackFromMediaStoreID(mediaStoreID);
    }

    @Override
    public void addStatusListener(StatusListener listener)
    {
        service.addStatusListener(listener);
    }

    @Override
    public void removeStatusListener(StatusListener listener)
    {
        service.removeStatusListener(listener);
    }

    @Override
    public void requestStatus()
    {
        // There is no separate status getter; this makes the service call notifyStateChange, and
        // no value is returned from this method.
        service.notifyStateChange();
    }

    @Override
    public void stopSync()
    {
        service.stopSync();
    }

    @Override
    public void initialize()
    {
        service.initialize();
    }

    @Override
    public void requestMediaStoreScan()
    {
        service.requestMediaStoreScan();
    }

    @Override
    public void requestPlaylist (PlaylistDescriptor descriptor)
    {
        // Only forwards the descriptor; this method returns nothing.
        service.requestPlaylist(descriptor);
    }
}
