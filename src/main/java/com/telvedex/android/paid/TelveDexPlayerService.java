/*
 * Plays the tracks of a playlist through one shared static MediaPlayer and keeps listeners, a
 * home-screen widget, remote controls, a scrobbler and a foreground notification in step with it.
 * Commands arrive either through the binder, which forwards to the service's own methods, or as
 * intent actions routed by handleStart. Each transport method adjusts indexOfCurrentTrack and
 * isPaused, loads or resumes audio through startPlayback or resumePlayback, then sends a
 * PlayerEvent through notifyPlayerListeners, which also derives the isPlaying flag and refreshes
 * the widget. A daemon timer separately pushes a STATUS event with position and duration every
 * second, and each finished track advances to the next one.
 */
package com.telvedex.android.paid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.telvedex.android.api.Playlist;
import com.telvedex.android.api.ProfiledTrack;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TelveDexPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
	private final static String LOG_TAG = "TelveDexPlayerService";

	/**
	 * Starting as Playlist.EMPTY lets the size and isEmpty checks run before any setPlaylist call.
	 */
	private Playlist currentPlaylist = Playlist.EMPTY;

	/**
	 * Duplicates are refused by addPlayerListener; the list is walked on both the calling thread
	 * and the status timer thread.
	 */
	private ArrayList<PlayerController.PlayerListener> playerListeners = new ArrayList<PlayerController.PlayerListener>();

	// This is the actual mediaplayer that plays music
	public final static MediaPlayer mediaPlayer = new MediaPlayer();

	private NotificationManager notificaitonManager;
	private static final int NOTIFICATION_PLAYING = 1;
	
	public static final String ACTION_PLAY = "action_play";

	public static final String ACTION_PAUSE = "action_pause";
	
	public static final String ACTION_PREV = "action_prev";
	
	public static final String ACTION_NEXT = "action_next";
	
	public static final String ACTION_STOP = "action_stop";
	
	public static final String ACTION_TOGGLE_PLAY = "action_toggle_play";

	public static final String ACTION_UPDATE_WIDGET = "action_update_widget";
	
	/**
	 * The last event sent through notifyPlayerListeners, replayed by requestStatus; it starts as a
	 * STOP event until something plays.
	 */
	private PlayerEvent currentEventStatus;
	
	public enum PlayerStatus {
		STOPPED, PLAYING, PAUSED, UNKNOWN
	}

	TelveDexPlayerServiceBinder binder = new TelveDexPlayerServiceBinder();
	
	/**
	 * Index into currentPlaylist of the track to load: next wraps to 0 after the last track, prev
	 * stops at 0, and stop and resetPlay put it back to 0.
	 */
	private int indexOfCurrentTrack = 0;
	
	private ProfiledTrack currentTrack;
	
	/**
	 * Set by pause and cleared by every play path, so play() resumes the paused track instead of
	 * loading it again.
	 */
	private boolean isPaused = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind registers the remote control again, so a client that binds also takes the
		// remote control back.
		remoteControlHelper.registerRemoteControl();
		return binder;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		notificaitonManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            // When these methods are missing, both fields stay null and the compat methods fall
            // back on setForeground and the notification manager.
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
        } 

        remoteControlHelper = new RemoteControlHelper(this);
        timer = new Timer(true);
        // Daemon timer, so it never keeps the process alive; first run after one second, then
        // every second until onDestroy cancels it.
        timer.schedule(new StatusTask(this), 1000, 1000);
        
        currentEventStatus = new PlayerEvent(PlayerEvent.EventType.STOP);
        
        // The player is static, so each new service instance re-points its callbacks at itself.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
	}

    @Override
    public void onStart(Intent intent, int startId) {
        handleStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        // Not sticky: after the system kills the service it is not recreated just to receive a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
        // The player is static and outlives this service: it stops playing here.
        mediaPlayer.reset();
        ScrobblerHelper.INSTANCE.playbackComplete(this);
        remoteControlHelper.unregisterRemoteControl();
    }

    private void handleStart(Intent intent, int startId) {
        // The first chain handles navigation and play, and ACTION_PLAY is ignored while the player
        // is already playing; pause and widget refresh sit in a second chain. The widget refresh
        // passes the isPlaying field, the state last derived from an event, not the player's live
        // state.
        String action = intent.getAction();
        if (action != null) {
        	if (action.equals(ACTION_NEXT)) {
        		next();
        	} else if (action.equals(ACTION_PREV)) {
        		prev();
        	} else if (action.equals(ACTION_TOGGLE_PLAY)) {
        		togglePlay();
        	} else if (action.equals(ACTION_STOP)) {
        		stop();
        	} else if (action.equals(ACTION_PLAY) && !isPlaying()) {
        		play();
        	} 
        	
        	if (action.equals(ACTION_PAUSE)) {
        		pause();
        	} else if (action.equals(ACTION_UPDATE_WIDGET)) {
        		TelvedexAppWidgetProvider.updateWidgetInfo(getApplication(), currentTrack, isPlaying);
        	}
        }
    }

    private Method mStartForeground;
    private Method mStopForeground;
    private RemoteControlHelper remoteControlHelper;
    private Timer timer;
    private volatile boolean isPlaying = false;
    private static final Class[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
    private static final Class[] mStopForegroundSignature = new Class[] {
        boolean.class};
    /**
     * Both argument arrays are filled in again on each call instead of being allocated per call.
     */
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            try {
                mStartForeground.invoke(this, mStartForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
                Log.w(LOG_TAG, "Unable to invoke startForeground", e);
            } catch (IllegalAccessException e) {
                // Should not happen.
                Log.w(LOG_TAG, "Unable to invoke startForeground", e);
            }
            return;
        }

        // Fall back on the old API.
        setForeground(true);
        notificaitonManager.notify(id, notification);
    }

    void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
                Log.w("MyApp", "Unable to invoke stopForeground", e);
            } catch (IllegalAccessException e) {
                // Should not happen.
                Log.w("MyApp", "Unable to invoke stopForeground", e);
            }
            return;
        }
        
        // Fall back on the old API.  
        notificaitonManager.cancel(id);

        setForeground(false);
    } 
    
	/**
	 * Handed to bound clients; each method runs on the caller's thread and forwards to the
	 * service.
	 */
	public class TelveDexPlayerServiceBinder extends Binder implements ITelveDexPlayerService {
		public void pause() {
			TelveDexPlayerService.this.pause();
		}

		public void play() {
			TelveDexPlayerService.this.play();
		}
		
		public void playTrack(int indexOfTrack) {
			TelveDexPlayerService.this.playTrack(indexOfTrack);
		}

		public void stop() {
			TelveDexPlayerService.this.stop();
		}

		public boolean isPlaying() {
			return TelveDexPlayerService.this.isPlaying();
		}
		
		public boolean isPaused() {
			return TelveDexPlayerService.this.isPaused();
		}

		public void next() {
			TelveDexPlayerService.this.next();
		}

		public void prev() {
			TelveDexPlayerService.this.prev();
		}

		public void reset() {
			TelveDexPlayerService.this.resetPlay();
		}
		
		public void requestStatus() {
			// Resends the last event, which also refreshes the widget and the remote control
			// registration.
			notifyPlayerListeners(currentEventStatus);
		}

		public void addPlayerListener(PlayerController.PlayerListener playerListener) {
			TelveDexPlayerService.this.addPlayerListener(playerListener);
		}

		public void removePlayerListener(PlayerController.PlayerListener playerListener) {
			TelveDexPlayerService.this.removePlayerListener(playerListener);
		}

		public void setPlaylist(Playlist playlist) {
			// Swaps the playlist without touching the index or the current playback; startPlayback
			// clamps the index on the next load.
			currentPlaylist = playlist;	
		}
		
		public int getIndexOfCurrentTrack() {
			return indexOfCurrentTrack;
		}
		
		public void seek(float percentage) {
			TelveDexPlayerService.this.seek(percentage);
		}
		
		public void notifyHasFocus() {
			remoteControlHelper.registerRemoteControl();
		}
	}

	private static class StatusTask extends TimerTask {
		private TelveDexPlayerService service;

		StatusTask(TelveDexPlayerService service) {
			this.service = service;
		}

		@Override
		public void run() {
			// An exception that escapes a TimerTask ends the Timer thread, so any failure, for
			// example querying the player in a state that does not allow it, is dropped to keep
			// the updates coming.
			try {
				int duration = mediaPlayer.getDuration();
				int position = mediaPlayer.getCurrentPosition();
				PlayerEvent event = new PlayerEvent(PlayerEvent.EventType.STATUS);
				event.setCurrentTrackDuration(duration);
				event.setCurrentTrackPosition(position);
				event.setIndexOfCurrentTrack(service.indexOfCurrentTrack);
				// Status events go to listeners only, bypassing the widget and the isPlaying flag.
				service.notifyStatusPlayerListeners(event);
			} catch (Exception e) {
			}
		}
	};

	public TelveDexPlayerService() {
		super();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Reached after prepareAsync in startPlayback finishes, so this is where a loaded track
		// actually starts.
		if (mp != null) {
			mp.start();
		}
	}

	public void addPlayerListener(PlayerController.PlayerListener listener) {
		if (!playerListeners.contains(listener)) {
			playerListeners.add(listener);
		}
	}

	public void removePlayerListener(PlayerController.PlayerListener listener) {
		playerListeners.remove(listener);
	}
	
	public void notifyPlayerListeners(PlayerEvent event) {
		for (PlayerController.PlayerListener listener: playerListeners) {
			if (listener != null) {
				// Only PLAY, NEXT and PREV count as playing; every other event type, such as
				// PAUSE, STOP or RESTART, leaves isPlaying false for the widget.
				currentEventStatus = event;
				listener.onPlayerEvent(event);
			}
		}
		
		isPlaying = false;
		switch (event.getEventType()) {
		case PLAY:
		case NEXT:
		case PREV:
			isPlaying = true;
			break;
		}
		
		TelvedexAppWidgetProvider.updateWidgetInfo(getApplication(), currentTrack, isPlaying);
		remoteControlHelper.registerRemoteControl();
	}

	public void notifyStatusPlayerListeners(PlayerEvent event) {
		for (PlayerController.PlayerListener listener: playerListeners) {
			if (listener != null) {
				listener.onPlayerEvent(event);
			}
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes the MediaPlayer call onCompletion, so a track that fails moves on
		// through next().
		return false;
	}

	private void seek(float percentage) {
		// The argument is a fraction of the duration: 0.25 on a 200000 ms track seeks to 50000 ms.
		mediaPlayer.seekTo((int) (mediaPlayer.getDuration() * percentage));
	}

	
	public void togglePlay() {
		if (isPlaying()) {
			pause();
		} else {
			play();
		}
	}
	
	public void play() {
		// A paused track continues from its position; otherwise the track at indexOfCurrentTrack
		// is loaded from the start.
		if (isPaused) {
			resumePlayback();
		} else {
			startPlayback();
		}

		PlayerEvent event = new PlayerEvent(PlayerEvent.EventType.PLAY);
		event.setIndexOfCurrentTrack(indexOfCurrentTrack);
		notifyPlayerListeners(event);
	}

	public void playTrack(int indexOfTrack) {
		// Clearing the flag makes play() reload from the start; an index outside the playlist,
		// such as 5 in a five-track list, plays nothing.
		isPaused = false;
		if (indexOfTrack >= 0 && indexOfTrack < currentPlaylist.size()) {
			indexOfCurrentTrack = indexOfTrack;
			play();
		}
	}

	public void pause() {
		mediaPlayer.pause();
		isPaused = true;
		// Leaving the foreground removes the playing notification; resumePlayback posts it again.
		stopForegroundCompat(NOTIFICATION_PLAYING);
		ScrobblerHelper.INSTANCE.pause(this, currentTrack);
		PlayerEvent event = new PlayerEvent(PlayerEvent.EventType.PAUSE);
		event.setIndexOfCurrentTrack(indexOfCurrentTrack);
		notifyPlayerListeners(event);
	}

	public void stop() {
		// Unlike pause, this resets the player, so the next play loads track 0 from the start.
		indexOfCurrentTrack = 0;
		mediaPlayer.reset();
		isPaused = false;
		stopForegroundCompat(NOTIFICATION_PLAYING);
		PlayerEvent event = new PlayerEvent(PlayerEvent.EventType.STOP);
		event.setIndexOfCurrentTrack(indexOfCurrentTrack);
		notifyPlayerListeners(event);
	}

	public void onCompletion(MediaPlayer mediaPlayer) {
		ScrobblerHelper.INSTANCE.playbackComplete(this);
		// Also reached after a playback error, since onError returns false.
		next();
	}

	public void next() {
		// This disables when the sdcard is removed while the app is playing. 
    	if (ApplicationSettingsController.INSTANCE.isSDCardPresent()) {
			// Wraps around: in a three-track list, index 2 becomes 0; with an empty playlist the
			// index stays 0 and startPlayback loads nothing.
			if (indexOfCurrentTrack < currentPlaylist.size() - 1) {
				indexOfCurrentTrack++;
			} else {
				indexOfCurrentTrack = 0;
			}
			isPaused = false;
			startPlayback();
	
			PlayerEvent event = new PlayerEvent(PlayerEvent.EventType.NEXT);
			event.setIndexOfCurrentTrack(indexOfCurrentTrack);
			notifyPlayerListeners(event);
    	}
	}

	public void prev() {
		// No wrap: at the first track, prev restarts that same track.
		if (indexOfCurrentTrack > 0) {
			indexOfCurrentTrack--;
		} else {
			indexOfCurrentTrack = 0;
		}

		isPaused = false;
		startPlayback();

		PlayerEvent event = new PlayerEvent(PlayerEvent.EventType.PREV);
		event.setIndexOfCurrentTrack(indexOfCurrentTrack);
		notifyPlayerListeners(event);
	}

	public void resetPlay() {
		isPaused = false;
		// Like stop, but sends RESTART and leaves the foreground notification as it is.
		mediaPlayer.reset();
		indexOfCurrentTrack = 0;
		PlayerEvent event = new PlayerEvent(PlayerEvent.EventType.RESTART);
		event.setIndexOfCurrentTrack(indexOfCurrentTrack);
		notifyPlayerListeners(event);
	}

	public boolean isPlaying() {
		// Asks the player directly, so this is false while a track is still preparing, unlike the
		// isPlaying field that events set.
		return mediaPlayer.isPlaying();
	}
	
	public boolean isPaused() {
		return isPaused;
	}

	/**
	 * Continue playing from where it left off
	 */
	private void resumePlayback() {
        Notification notification = NotificationBuilder.INSTANCE.getPlayerForegroundNotification(NOTIFICATION_PLAYING, this, currentTrack);
        // The notification is posted before playback starts so the service is in the foreground
        // while audio runs.
        startForegroundCompat(NOTIFICATION_PLAYING, notification);
		mediaPlayer.start();
		isPaused = false;
		// The scrobbler gets the position reached, in milliseconds, when playback resumes.
		ScrobblerHelper.INSTANCE.resume(this, currentTrack, mediaPlayer.getCurrentPosition());
	}

	/**
	 * Start playing the current track of the current playlist
	 */
	private synchronized void startPlayback() {
		// setDataSource is only accepted by a player in its idle state, which reset guarantees
		// whatever the player was doing.
		mediaPlayer.reset();

		if (! currentPlaylist.isEmpty()) {
			// The playlist may have shrunk below the index since it was set; the last track is
			// then the nearest.
			indexOfCurrentTrack = Math.min(indexOfCurrentTrack, currentPlaylist.size() - 1);
			try {
				ProfiledTrack track = currentPlaylist.get(indexOfCurrentTrack);
				mediaPlayer.setDataSource(track.getFilepath());
				// Returns at once; playback starts in onPrepared.
				mediaPlayer.prepareAsync();
				// Reached only when setDataSource and prepareAsync did not throw; after a failure
				// currentTrack keeps the previous track and no notification or scrobble is sent.
				this.currentTrack = track;
		        Notification notification = NotificationBuilder.INSTANCE.getPlayerForegroundNotification(NOTIFICATION_PLAYING, this, currentTrack);
		        startForegroundCompat(NOTIFICATION_PLAYING, notification);
				ScrobblerHelper.INSTANCE.start(this, currentTrack);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
