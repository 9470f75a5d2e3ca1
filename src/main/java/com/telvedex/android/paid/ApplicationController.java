package com.telvedex.android.paid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;
import android.widget.Toast;

import com.telvedex.android.api.CommunicationController;
import com.telvedex.android.api.FeatureSet;
import com.telvedex.android.api.ITelveDexServiceExtended;
import com.telvedex.android.api.TelveDexService;
import com.telvedex.android.api.Playlist;
import com.telvedex.android.api.PlaylistDescriptor;
import com.telvedex.android.api.PlaylistEvent;
import com.telvedex.android.api.PlaylistListener;
import com.telvedex.android.api.ProfiledTrack;
import com.telvedex.android.api.ServiceState;
import com.telvedex.android.api.StatusEvent;
import com.telvedex.android.api.StatusListener;
import com.telvedex.android.api.UserMessageEvent;
import com.telvedex.android.api.UserMessageListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton controller between the UI, the TelveDexService and the TelveDexPlayerService. Every
 * call into a service is skipped while its connection field is still null, so callers made before
 * binding finishes silently do nothing or get an empty result.
 */
public enum ApplicationController implements PlayerController.PlayerListener,
        PlaylistListener, UserMessageListener, StatusListener, SeekBar.OnSeekBarChangeListener
 {

    INSTANCE;

    private static final String LOG_TAG = "ApplicationController";

    // Is this the paid version of the application?
    private boolean isPaidVersion = true;
    
    // useful objects:
    private Context context;
    private Handler UIHandler;

    // keep track of the current playlist. Starts out being empty
    private Playlist currentPlaylist = Playlist.EMPTY;

    // we need to talk to the TelveDexService service
    private ITelveDexServiceExtended telveDexService;

    // we need to talk to the TelveDexPlayerService service
    private ITelveDexPlayerService telveDexPlayerService;

    // seed track of the current playlist. Starts out being empty
    private ProfiledTrack currentSeedTrack;

    // keep count of a "renew" ,e.g getting another playlist
    private int currentRenewCount = 0;

    // keep track of pausing due to incoming phone call state
    private boolean isPausedDueToIncommingCall = false;

    // keep track of pausing due to the user initiating the action
    private boolean isPausedByUser = false;
    
    // reference to the the TelveDexSliderMenuView
    private TelveDexSliderMenuView sliderMenu;
    
    // reference to the ApplicationListener subscriber
    private ApplicationListener applicationListener;
    
    /**
     * Bind to the TelveDexService service
     */
    private ServiceConnection telveDexServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Listeners are registered before requestStatus and initialize, so the status reply
            // and any playlist produced during initialization reach this controller.
            telveDexService = (ITelveDexServiceExtended)service;
            telveDexService.addPlaylistListener(ApplicationController.this);
            telveDexService.addStatusListener(ApplicationController.this);
            telveDexService.requestStatus();
            telveDexService.initialize();
        }
    };

    /**
     * Bind to the TelveDexPlayerService service
     */
    private ServiceConnection telveDexPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This field stays null until binding completes. Every player wrapper checks it and
            // becomes a no-op until then.
            telveDexPlayerService = (ITelveDexPlayerService)service;
            telveDexPlayerService.addPlayerListener(ApplicationController.this);
            // Get a status update upon connection
            telveDexPlayerService.requestStatus();
        }
    };

    /**
     * Listen for phone state events
     */
    private PhoneStateListener mPhoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // togglePlayPause sets isPausedByUser when it pauses here, so a playlist that arrives
            // during the call stays paused until IDLE toggles playback back on.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Playback resumes only if this listener paused it. A pause by the user before
                    // the call is left alone.
                    if (isPausedDueToIncommingCall) {
                        // Continue playing after phone call.
                        togglePlayPause();
                    }
                    // User has either answered or declined the incomming call.
                    isPausedDueToIncommingCall = false;

                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    if (ApplicationController.INSTANCE.isPlaying()) {
                        // Pause if phone call rings and audio currently playing
                        togglePlayPause();
                        isPausedDueToIncommingCall = true;
                    }
                    break;

                // If RINGING already paused playback, isPlaying is false here, so answering does
                // not toggle a second time.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (ApplicationController.INSTANCE.isPlaying()) {
                        // Pause if phone call answered and audio currently
                        // playing
                        togglePlayPause();
                        isPausedDueToIncommingCall = true;
                    }

                    break;
                default:
                    return;
            }
        }
    };

    // we need listeners for our player events
    private List<PlayerController.PlayerListener> playerListeners = new ArrayList<PlayerController.PlayerListener>();

    // we need status listeners to give information about service status
    private List<StatusListener> statusListeners = new ArrayList<StatusListener>();

    /**
     * This is a copy-on-write list, unlike the other two listener lists, so listeners may be added
     * or removed while notifications iterate over it.
     */
    private List<UserMessageListener> userMessageListeners = new CopyOnWriteArrayList<UserMessageListener>();

    /** Getter for Is this the paid version of the application? */
    public boolean isPaidVersion() {
        return isPaidVersion;
    }
    
    /** Getter for current playlist. Do not modify the playlist! */
    public final Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Register TelveDexSilderMenuView instance
     * 
     * @param telveDexSliderMenuView
     */
    public synchronized void setSliderMenu(TelveDexSliderMenuView telveDexSliderMenuView) {
    	sliderMenu = telveDexSliderMenuView;
    }
    
    /** Getter for a FeatureSet instance from this latest moved sliders */
    public FeatureSet getCurrentSliderMenuFeatureSet() {
        FeatureSet featureSet = null;
        if (sliderMenu != null) {
            featureSet = sliderMenu.getFeatureSetFromSliders();
        }
        return featureSet;
    }
    
    /** Notify the player service that the application has focus */
    public void notifyApplicationHasFocus() {
    	if (telveDexPlayerService != null) {
    		telveDexPlayerService.notifyHasFocus();
        }
    }
    
    /** Getter for an instance to the currently playing ProfiledTrack. null if no profiled track is playing */ 
    public final synchronized ProfiledTrack getCurrentPlayingTrack() {
    	ProfiledTrack profiledTrack = null;
    	if (telveDexPlayerService != null) {
    		int index = telveDexPlayerService.getIndexOfCurrentTrack();
	    	// The player index is bounds-checked against the current playlist because the player
	    	// may still hold an index from an older or shorter list. Out of range returns null.
	    	if (index >= 0 && index < ApplicationController.INSTANCE.getCurrentPlaylist().size()) {
	    		profiledTrack = ApplicationController.INSTANCE.getCurrentPlaylist().get(index);
	    	}
    	}
    	return profiledTrack;
    }

    /** Initialize this singleton. MUST be called before this singleton can be used */
    public void initialize(Context context, Handler handler) {
        // The handler must belong to the UI thread. Listener callbacks and toasts are posted
        // through it, and every notify method fails with a null handler if initialize was not
        // called.
        this.context = context;
        this.UIHandler = handler;

        ShareController.INSTANCE.initialize(context);

        // bind to the services
        context.bindService(new Intent(context, TelveDexService.class),
                telveDexServiceConnection, Context.BIND_AUTO_CREATE);
        context.bindService(new Intent(context, TelveDexPlayerService.class),
                telveDexPlayerServiceConnection, Context.BIND_AUTO_CREATE);

        // start listeners for phone state
        TelephonyManager tm = (TelephonyManager)context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Call state is watched for the whole process lifetime. Nothing here stops listening.
        tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    /**
     * Add a application listener
     * 
     * @param applicationListener the listener placed by the subscriber
     */
    public void addApplicationListener(ApplicationListener applicationListener) {
        // Only one application listener is kept. Adding a second one replaces the first.
        this.applicationListener = applicationListener;
    }

    /**
     * Remove a application listener
     * 
     * @param applicationListener the listener removed by the subscriber
     */
    public void removeApplicationListener(ApplicationListener applicationListener) {
        // Removal only clears the slot when the same instance is passed, so a stale remove does
        // not drop a newer listener.
        if (this.applicationListener == applicationListener) {
            this.applicationListener = null;
        }
    }

    /**
     * Add a StatusListener
     * 
     * @param listener the listener placed by the subscriber
     */
    public void addStatusListener(StatusListener listener) {
        if (!this.statusListeners.contains(listener)) {
            this.statusListeners.add(listener);
        }
    }

    /**
     * Remove a StatusListener
     * 
     * @param listener the listener removed by the subscriber
     */
    public void removeStatusListener(StatusListener listener) {
        this.statusListeners.remove(listener);
    }

    /**
     * Notifies listeners about status events
     * 
     * @param event the status event
     */
    public void notifyStatusListeners(final StatusEvent event) {
        for (final StatusListener listener : statusListeners) {
            if (listener != null) {
                
                // Delivery is posted, so listeners run later on the UI thread, not on the thread
                // that raised the event.
                this.UIHandler.post(new Runnable() {
                    public void run() {
                        listener.onStatusEvent(event);
                    }
                });
            }
        }
    }

    /**
     * Add a PlayerListener
     * 
     * @param listener the listener placed by the subscriber
     */
    public void addPlayerListener(PlayerController.PlayerListener listener) {
        if (!this.playerListeners.contains(listener)) {
            this.playerListeners.add(listener);
        }
    }

    /**
     * Remove a PlayerListener
     * 
     * @param listener the listener removed by the subscriber
     */
    public void removePlayerListener(PlayerController.PlayerListener listener) {
        this.playerListeners.remove(listener);
    }

    /**
     * Notifies listeners about player events
     * 
     * @param event the player event
     */
    public void notifyPlayerListeners(final PlayerEvent event) {
        for (final PlayerController.PlayerListener listener : playerListeners) {
            if (listener != null) {
                
                this.UIHandler.post(new Runnable() {
                    public void run() {
                        listener.onPlayerEvent(event);
                    }
                });
            }
        }
    }

    /**
     * Shows a Toast, posted on the UI thread
     * 
     * @param message
     */
    private void showToast(final String message) {
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Add a UserMessageListener
     * 
     * @param listener the listener placed by the subscriber
     */
    public void addUserMessageListener(UserMessageListener listener) {
        if (!userMessageListeners.contains(listener))
            userMessageListeners.add(listener);
    }

    /**
     * Remove a UserMessageListener
     * 
     * @param listener the listener removed by the subscriber
     */
    public void removeUserMessageListener(UserMessageListener listener) {
        this.userMessageListeners.remove(listener);
    }

    /**
     * Notifies listeners about new UserMessageEvents
     * 
     * @param event the UserMessageEvents event
     */
    public void notifyUserMessageListeners(final UserMessageEvent event) {
        for (final UserMessageListener listener : userMessageListeners) {
            if (listener != null) {
                
                this.UIHandler.post(new Runnable() {
                    public void run() {
                        listener.onUserMessageEvent(event);
                    }
                });
            }
        }
    }

    /**
     * Wrapper method Tell the player to play the track at index i in the
     * playlist.
     * 
     * @param index the track to play
     */
    public void playTrack(int index) {
        if (telveDexPlayerService != null) {
            isPausedByUser = false;
            telveDexPlayerService.playTrack(index);
        }
    }

    /**
     * Wrapper method Are we playing?
     * 
     * @return True iff currently playing
     */
    public boolean isPlaying() {
        boolean isPlaying = false;
        if (telveDexPlayerService != null) {
            isPlaying = telveDexPlayerService.isPlaying();
        }
        return isPlaying;
    }

    /**
     * Wrapper method Request player status. You'll get a callback later with
     * information.
     */
    public void requestPlayerStatus() {
        if (telveDexPlayerService != null) {
            telveDexPlayerService.requestStatus();
        }
    }

    /**
     * Wrapper method Pause/play
     */
    public void togglePlayPause() {
        if (telveDexPlayerService != null) {
            if (telveDexPlayerService.isPlaying()) {
                telveDexPlayerService.pause();
                isPausedByUser = true;
            } else {
                telveDexPlayerService.play();
                isPausedByUser = false;
            }
        }
    }

    /**
     * Wrapper method Stop playback
     */
    public void stopPlayer() {
        if (telveDexPlayerService != null) {
            telveDexPlayerService.stop();
        }
    }

    /**
     * Wrapper method Go to next track.
     */
    public void nextTrackPlayer() {
        if (telveDexPlayerService != null) {
            telveDexPlayerService.next();
        }
    }

    /**
     * Wrapper method Go to previous track.
     */
    public void prevTrackPlayer() {
        if (telveDexPlayerService != null) {
            telveDexPlayerService.prev();
        }
    }

    /**
     * Wrapper method Set new playlist
     * 
     * @param playlist the new playlist that should be played
     */
    private void setNewPlaylistPlayer(Playlist playlist) {
        // reset comes before setPlaylist so the old track position does not carry over. Playback
        // restarts only if the user had not paused, which keeps a user pause across playlist
        // changes.
        if (telveDexPlayerService != null) {
            telveDexPlayerService.reset();
            telveDexPlayerService.setPlaylist(playlist);
            if (!isPausedByUser) {
                telveDexPlayerService.play();
            }
        }
    }
    
    /**
     * Return playlistLength value from preferences
     * 
     * @return playlistLength
     */
    private int getPlaylistLength() {
        // Falls back to 25 tracks if the preference is missing. A non-numeric stored value is also
        // caught and leaves 25.
        int playlistLength = 25;
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            playlistLength = Integer.parseInt(sp.getString("playlistLength", "25"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return playlistLength;
    }

    /**
     * Get all profiled tracks. Wrapper method
     * 
     * @return a list containing all profiled tracks
     */
    public synchronized List<ProfiledTrack> getProfiledTracks() {
        List<ProfiledTrack> profiledTracks = new ArrayList<ProfiledTrack>();
        if (telveDexService != null) {
            profiledTracks = telveDexService.getProfiledTracks();
        }
        return profiledTracks;
    }
    
    /**
     * Convenience method to get a playlist based on slider movement
     * 
     * @param slideEvent the event containing slider information
     */
    public void slidersMoved(SlideEvent slideEvent) {
        // The five slider positions are passed to the builder in this fixed order: sensual,
        // tender, joy, aggression, tempo. The builder depends on that order.
        if (telveDexService != null) {
            FeatureSet.Builder featureSetBuilder = new FeatureSet.Builder(
                (int) slideEvent.getSensualSliderPosition(), 
                (int) slideEvent.getTenderSliderPosition(), 
                (int) slideEvent.getJoySliderPosition(), 
                (int) slideEvent.getAggressionSliderPosition(), 
                (int) slideEvent.getTempoSliderPosition()
            );
            FeatureSet featureSet = featureSetBuilder.build();
            PlaylistDescriptor.Builder builder = new PlaylistDescriptor.Builder(PlaylistDescriptor.Algorithm.FEATURE_SET);
            builder.setPlaylistLength(getPlaylistLength());
            builder.addFeatureSet(featureSet);
            

        	// The result arrives later through onPlaylistEvent, not as a return value.
        	telveDexService.requestPlaylist(builder.build());
        	
        }
    }
    
    /**
     * Convenience method to delete a playlist
     * 
     * @param playlistName
     */
    public void deletePlaylist(String playlistName) {
        if (telveDexService != null) {
            telveDexService.deletePlaylist(playlistName);
        }
    }
    
    /**
     * Convenience method to get a playlist based on a seed track
     * 
     * @param currentSelectedTrack the currently selected track
     */
    public void requestPlaylistFromSeedTrack(ProfiledTrack currentSelectedTrack) {
        if (telveDexService != null) {
            PlaylistDescriptor.Builder builder = new PlaylistDescriptor.Builder(PlaylistDescriptor.Algorithm.SEED);
            builder.setPlaylistLength(getPlaylistLength());
            builder.addSeed(currentSelectedTrack);
            telveDexService.requestPlaylist(builder.build());
        }
    }
    
    /**
     * Convenience method to get a playlist based on a seed track
     * 
     * @param index the index of the track in the playlist
     */
    public void requestPlaylistFromPlaylistIndex(int index) {
        if (telveDexService != null) {
            // There is no bounds check, so an index outside the current playlist throws.
            ProfiledTrack currentSelectedTrack = currentPlaylist.get(index);
            
            // Create a playlist based on a seedTrack
            PlaylistDescriptor.Builder builder = new PlaylistDescriptor.Builder(PlaylistDescriptor.Algorithm.SEED);
            builder.setPlaylistLength(getPlaylistLength());
            builder.addSeed(currentSelectedTrack);
            telveDexService.requestPlaylist(builder.build());
        }
    }
    
    /** Convenience method to save the current playlist */
    public void savePlaylist(String playlistName) {
        // don't allow empty playlists to be saved!
        if (currentPlaylist.size() > 0) { 	
	        if (telveDexService != null) {
	            
	        	telveDexService.savePlaylist(currentPlaylist, playlistName);
	        }
        }
        else {
        	showToast("Cannot save empty playlist");
        }
    }
    
    /**
     * Convenience method to remove a track from the current playlist
     * @param index the index of the track that is to be removed
     */
    public void removeTrackFromCurrentPlaylist(int index) {
        // The local playlist is changed before the player is consulted. After the removal, the
        // same index points at the following track, so the playTrack call below continues with the
        // next song.
        currentPlaylist.remove(index);

        // update player playlist as well
        if (telveDexPlayerService != null) {
        	int indexOfCurrentTrack = telveDexPlayerService.getIndexOfCurrentTrack(); // this index may be different
        	
        	// If the track is currently playing, continue playing the next track
            if (index == indexOfCurrentTrack && telveDexPlayerService.isPlaying()) {
            	telveDexPlayerService.playTrack(index);
            }
        }

		// update the playlist
        if (applicationListener != null) {
            applicationListener.onNewPlaylist(currentPlaylist, 
                    ApplicationListener.PlaylistAction.UPDATE);
        }
    }
    
    /**
     * Convenience method to include a track just like adding it to the top of the playlist.
     * 
     * @param profiledTrack the ProfiledTrack to include
     */
    public void includeTrack(ProfiledTrack profiledTrack) {
        if (telveDexService != null) {
            // include track and track will appear at top of next playlist 
            telveDexService.includeTrack(profiledTrack);
        }
    }
    
    /**
     * Convenience method to exclude a track
     * @param index the index of the track that is to be excluded
     */
    public void excludeTrack(int index) {
        if (telveDexService != null) {
            // The track is fetched before removeTrackFromCurrentPlaylist shifts the indices.
            ProfiledTrack track = currentPlaylist.get(index);
            telveDexService.excludeTrack(track);
            removeTrackFromCurrentPlaylist(index);
        }
    }
    
    /**
     * Convenience method to exclude an artist
     * 
     * @param index the index of the track that is to be excluded
     */
    public void excludeArtist(int index) {
        if (telveDexService != null) {
            ProfiledTrack profiledTrack = currentPlaylist.get(index);
            telveDexService.excludeArtist(profiledTrack);
            
            // update current playlist
            currentPlaylist.removeArtist(profiledTrack.getArtist());

            // update player playlist as well
            if (telveDexPlayerService != null) {
                
                final boolean isPlaying = telveDexPlayerService.isPlaying();
                // The playing state is captured before reset. A paused player is reset but not
                // restarted, and a playing one restarts at the same index, which now holds the
                // next remaining track.
                if (isPlaying || telveDexPlayerService.isPaused()) {
                    // the currently playing track is excluded
                    if (index == telveDexPlayerService.getIndexOfCurrentTrack()) {
                        // If the excluded artist's tracks ran to the end of the list, the index is
                        // now out of range and the player is left untouched.
                        if (index < currentPlaylist.size()) {
                            telveDexPlayerService.reset();
                            if (isPlaying) {
                                telveDexPlayerService.playTrack(index);
                            }
                        }
                    }
                }
            }

            // update the playlist view
            if (this.applicationListener != null) {
                applicationListener.onNewPlaylist(currentPlaylist, 
                        ApplicationListener.PlaylistAction.UPDATE);
            }
            
        }
    }
    
    /**
     * Convenience method to include an artist 
     * 
     * @param AID the AID of the artist that is to be included
     */
    public void includeArtist(Long AID) {
        if (telveDexService != null) {
            telveDexService.includeArtist(AID);
        }
    }
    
    /**
     * Wrapper method Get all excluded tracks
     * 
     * @return a list of all tracks that are excluded
     */
    public List<ProfiledTrack> getExcludedTracks() {
        List<ProfiledTrack> excludedTracks = new ArrayList<ProfiledTrack>();
        if (telveDexService != null) {
            excludedTracks = telveDexService.getExcludedTracks();
        }
        return excludedTracks;
    }

    /**
     * Wrapper method Get all explicitly excluded artist
     * 
     * @return a map of all artists that are excluded
     */
    public Map<String, Long> getExcludedArtists() {
        Map<String, Long> excludedArtists = new HashMap<String, Long>();
        if (telveDexService != null) {
            excludedArtists = telveDexService.getExcludedArtists();
        }
        return excludedArtists;
    }
    
    /**
     * Convenience method to lock or unlock a track in the current playlist
     * 
     * @param index the index of the track to lock/unlock
     * @param lock true if the track is to be locked, false if it is to be
     *            unlocked
     */
    public synchronized void lockTrack(int index, boolean lock) {
        if (telveDexService != null && index >= 0 && index < currentPlaylist.size()) {
            ProfiledTrack selectedTrack = currentPlaylist.get(index);

            ProfiledTrack replacedTrack = null;
            if (lock) {
                // The service may hand back a different track for this slot. The local list and
                // the view change only when a non-null replacement comes back.
                replacedTrack = telveDexService.lockTrack(selectedTrack, index);
            } else {
                replacedTrack = telveDexService.unlockTrack(selectedTrack, index);
            }
            
            if (replacedTrack != null) {

                currentPlaylist.replace(index, replacedTrack);

				// update the playlist
                if (applicationListener != null) {
                    applicationListener.onNewPlaylist(currentPlaylist, 
                            ApplicationListener.PlaylistAction.UPDATE);
                }
            }
        }
    }
    
    /**
     * Unlock all locked tracks
     */
    public void unlockAllTracks() {
        if (telveDexService != null) {
            
            Map<Integer, ProfiledTrack> unlockedTracks = telveDexService
                    .unlockAllTracks();
            
            for (Integer i : unlockedTracks.keySet()) {
                ProfiledTrack newTrack = unlockedTracks.get(i);
                
                // A replacement is applied only when the slot still holds the same track ID, so
                // results for positions the user has since changed are ignored.
                if (i < currentPlaylist.size() && currentPlaylist.get(i).getTID() == newTrack.getTID()) {
                    currentPlaylist.replace(i, newTrack);
                }
            }

			// update the playlist
            if (applicationListener != null) {
                applicationListener.onNewPlaylist(currentPlaylist, 
                        ApplicationListener.PlaylistAction.UPDATE);
            }
        }
    }
    
    /**
     * Get all locked tracks
     * 
     * @return a map of all locked tracks
     */
    public Map<Integer, ProfiledTrack> getLockedTracks() {
        Map<Integer, ProfiledTrack> lockedTracks = new HashMap<Integer, ProfiledTrack>();
        if (telveDexService != null) {
            lockedTracks = telveDexService.getLockedTracks();
        }
        return lockedTracks;
    }

    /**
     * Wrapper method Get a new playlist
     */
    public void refreshCurrentPlaylist(FeatureSet fs) {
        // Without a seed track, which is set by a FEATURE_SET or SEED result, refreshing does
        // nothing. Each refresh raises the offset by one so the service can return a different
        // list for the same input.
        if (telveDexService != null && currentSeedTrack != null) {
            // inc the renew count
            ++currentRenewCount;

            // Create a playlist based on currentSeedTrack and the slider menu
            // position
            PlaylistDescriptor.Builder builder = new PlaylistDescriptor.Builder(PlaylistDescriptor.Algorithm.FEATURE_SET_WITH_OFFSET);
            builder.setPlaylistLength(getPlaylistLength());
            builder.addSeed(currentSeedTrack);
            builder.addFeatureSet(fs);
            builder.setOffset(currentRenewCount);
            telveDexService.requestPlaylist(builder.build());
        }
    }
    
    /**
     * Wrapper method Set new playlist
     * 
     * @param playlist the new playlist
     */
    public void setPlaylist(Playlist playlist) {
    	// set the new current playlist
    	currentPlaylist = playlist;
    	
		// update the playlist
        if (applicationListener != null) {
            applicationListener.onNewPlaylist(currentPlaylist, 
                    ApplicationListener.PlaylistAction.UPDATE_AND_SET_SLIDERS_FROM_SEED);
        }
        
        // set the new playlist in the player
        setNewPlaylistPlayer(playlist);        
    }
    
    /**
     * Convenience method to get all saved playlists 
     * 
     * @return a list of all saved playlists
     */
    public List<String> getSavedPlaylists() {
        List<String> playlists = new ArrayList<String>();
        if (telveDexService != null) {
            playlists = telveDexService.getSavedPlaylists();
        }
        return playlists;
    }
    
    /**
     * Convenience method to request a saved playlist 
     * 
     * @param playlistName the name of the playlist to get
     */
    public void requestSavedPlaylist(String playlistName) {
        if (telveDexService != null) {
            telveDexService.requestSavedPlaylist(playlistName);
        }
    }

    /**
     * Convenience method to start MediaStore sync
     */
    public void startSync() {
        if (!CommunicationController.INSTANCE.hasInternetConnectivity(context)) {
            if (this.applicationListener != null) {
                applicationListener.onError(
                      ApplicationListener.ErrorMessage.NO_INTERNET_CONNECTIVITY
                );
            }
        }
        else if (telveDexService != null) {
            telveDexService.requestMediaStoreScan();
            telveDexService.startSync();
        }
    }
    
    /**
     * Convenience method to request service status.
     */
    public void requestServiceStatus() {
        if (telveDexService != null) {
            telveDexService.requestStatus();
        }
    }

    /** Called with player events from the player service */
    public void onPlayerEvent(PlayerEvent event) {
        // Player events are dropped while the playlist is empty.
        if (currentPlaylist != null && currentPlaylist.size() > 0) {
            // pass the event along to our listeners
            notifyPlayerListeners(event);
        }
    }

    /**
     * Called to give us new playlists.
     */
    public void onPlaylistEvent(PlaylistEvent event) {
    	// determine from the algorithm
    	PlaylistDescriptor playlistDescriptor = event.getPlaylistDescriptor();
    	// The renew count is resynced from the descriptor's offset so later refreshes continue
    	// from what the service actually used.
    	currentRenewCount = playlistDescriptor.getOffset();
    	
    	switch (playlistDescriptor.getAlgorithm()) {
    	
    	case FEATURE_SET:
            // set playlist and seed
    	    currentPlaylist = event.getPlaylist();
    	    // An empty result keeps the previous seed track.
    	    if (currentPlaylist.size() > 0) {
        	    currentSeedTrack = currentPlaylist.get(0);
    	    }
    	    setNewPlaylistPlayer(event.getPlaylist());
    	    if (applicationListener != null) {
    	        applicationListener.onNewPlaylist(currentPlaylist, 
    	                ApplicationListener.PlaylistAction.UPDATE_AND_RESET_SELECTION);
    	    }
    	    break;
    	    
    	case SEED:
            // set playlist and seed
    	    currentPlaylist = event.getPlaylist();
    	    if (currentPlaylist.size() > 0) {
    	        currentSeedTrack = currentPlaylist.get(0);
    	    }
    	    setNewPlaylistPlayer(event.getPlaylist());
    	    if (applicationListener != null) {
    	        applicationListener.onNewPlaylist(currentPlaylist, 
    	                ApplicationListener.PlaylistAction.UPDATE_AND_SET_SLIDERS_FROM_SEED);
    	    }
    	         
    	    break;
    	    
    	// The seed is kept here, so repeated refreshes stay anchored to the same seed.
    	case FEATURE_SET_WITH_OFFSET:
            currentPlaylist = event.getPlaylist();
            setNewPlaylistPlayer(event.getPlaylist());
            if (applicationListener != null) {
                applicationListener.onNewPlaylist(currentPlaylist, 
                        ApplicationListener.PlaylistAction.UPDATE_AND_RESET_SELECTION);
            }
            
    	    break;
    	}
    	
    	if (currentPlaylist.size() == 0) {
    	    // Context.makeText must run on the UI thread. This assumes playlist events are
    	    // delivered there, unlike showToast, which posts through the handler.
    	    Toast.makeText(context, R.string.NoTracksAvailable, Toast.LENGTH_SHORT).show();
    	}
   }
    
    /**
     * Called to give us an already saved playlist.
     */
    public void onRetrievedSavedPlaylist(Playlist playlist) {
        // set  playlist
        currentPlaylist = playlist;
        setNewPlaylistPlayer(currentPlaylist);
        if (applicationListener != null) {
            applicationListener.onNewPlaylist(currentPlaylist, 
                    ApplicationListener.PlaylistAction.UPDATE_AND_SET_SLIDERS_FROM_SEED);
        }
    }

    public void onUserMessageEvent(UserMessageEvent event) {
        // pass the event along to our listeners
        notifyUserMessageListeners(event);        
    }

    public void onStatusEvent(StatusEvent event) {
        
        final ServiceState serviceState = event.getState();
        Set<ServiceState.State> stateSet = serviceState.getStates();

        // When the media is ejected, the playlist is cleared and the player is reset, so nothing
        // refers to tracks that are gone.
        if (stateSet.contains(ServiceState.State.MEDIA_EJECTED)) {

            // reset current playlist, remove all tracks
            currentPlaylist = Playlist.EMPTY;

            // reset player and set an empty playlist        
            if (telveDexPlayerService != null) {
                telveDexPlayerService.reset();
                telveDexPlayerService.setPlaylist(currentPlaylist);
            }
            
            // update the view
            if (this.applicationListener != null) {
                applicationListener.onNewPlaylist(currentPlaylist, 
                        ApplicationListener.PlaylistAction.UPDATE_AND_RESET_SELECTION);
            }
        }
        
        // pass the event along to our listeners
        notifyStatusListeners(event);
    }

    public void onServiceReady() {
        if (telveDexService != null) {
            telveDexService.startSync();
        }
    }
    
    public void onServiceErrorOccured(ErrorType errorType) {
    }

    /**
     * Change position of slider seek bar on user touch
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && telveDexPlayerService != null) {
            // The position is a fraction of the bar: progress 50 with max 200 seeks to 0.25. The
            // cast avoids integer division giving 0. Only user-made changes are acted on.
            float percentage = (float) progress / seekBar.getMax();
            telveDexPlayerService.seek(percentage);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
