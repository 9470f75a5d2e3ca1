/*
 * Android service that keeps one shared ServiceState (media, initialization, scanning, caching,
 * syncing and playlist flags plus track counts) and reports every change to registered listeners.
 * onCreate sets up the controllers and executors and registers the service as their listener. A
 * media mount calls initialize, which queues the integrity task and a full media store sync;
 * onIntegrityCheckDone then sets READY. startSync only runs once READY is set and no sync is
 * active. It submits a SyncTask that sends batches of tracks to the server and writes the results
 * to the database and cache. Status callbacks are posted through a Handler, while playlist work
 * runs in AsyncTasks over the cached profiled tracks.
 */
package com.telvedex.android.api;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteFullException;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.telvedex.android.api.ServiceState.State;
import com.telvedex.android.api.StatusListener.ErrorType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service that keeps track of the media, database and sync state and creates playlists for registered listeners.
 */
public class TelveDexService extends Service implements MediaListener, DataListener, SyncListener {

    /**
     * Tag passed to LogController.logD in notifyStateChange, where every state change is logged.
     */
    private static final String LOG_TAG = "TelveDexService";
    /**
     * Intent action that requests a sync with the server.
     */
    static final String ACTION_REQUEST_SYNC = "moodagentservice.request.sync";
    /**
     * The amount of tracks to be included in a profile request. Decides how often synchronization updates occur.
     */
    private static final int NUM_TRACKS_PER_PROFILE_REQUEST = 25;
    /**
     * Listeners for playlist events.
     * 
     * @see PlaylistListener
     * @see PlaylistEvent
     */
    private List<PlaylistListener> playlistListeners = new CopyOnWriteArrayList<PlaylistListener>();
    /**
     * Listeners for user messages.
     * 
     * @see UserMessageListener
     */
    private List<UserMessageListener> userMessageListeners = new CopyOnWriteArrayList<UserMessageListener>();
    /**
     * Listeners for status events.
     * 
     * @see StatusListener
     */
    private List<StatusListener> statusListeners = new CopyOnWriteArrayList<StatusListener>();
    /**
     * Executes the sync task that communicates with the server.
     * 
     * @see SyncTask
     */
    private ExecutorService syncExecutor;
    /**
     * Executes small tasks such as integrity checks and <code>ProfiledTrack</code>-caching.
     * 
     * @see CacheController
     */
    private ExecutorService cachedThreadPoolExecutor;
    /**
     * Current state of the service. Can be read by any registered StatusListeners
     * 
     * @see StatusListener
     */
    private volatile ServiceState currentState;
    /**
     * Integrity check task, run when the service initializes and when the media scanner starts.
     * 
     * @see IntegrityTask
     */
    private IntegrityTask integrityTask;
    /**
     * Task for playlist creation.
     * 
     * @see ExecutePlaylistDescriptorTask
     */
    private AsyncTask<?, Integer, Playlist> createPlaylistTask;
    /**
     * Task for synchronizing with server.
     * 
     * @see SyncTask
     */
    private SyncTask syncTask;
    /**
     * A handler connecting a Message Queue to the UI thread. Used to post messages if Listeners need to be executed in
     * the UI thread.
     */
    private Handler handler;

    /**
     * Each bind returns a new ServiceBinderExtended built around this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinderExtended(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Every start intent goes to handleStart, and only an intent carrying ACTION_REQUEST_SYNC has
     * an effect there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        // START_NOT_STICKY asks Android not to recreate the service after its process is killed,
        // so a pending sync request is not replayed.
        return START_NOT_STICKY;
    }

    /**
     * The order matters: SettingsController must be initialized before the SyncTask is built,
     * because the SyncTask constructor reads the session id from it. DataController must be ready
     * before refreshCurrentStateCounts queries it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        SettingsController.INSTANCE.initialize(this);
        // This placeholder SyncTask is never submitted. It gives stopSync an object to act on
        // before the first startSync replaces it.
        this.syncTask = new SyncTask(this);
        this.integrityTask = new IntegrityTask();
        // A Handler made with no arguments binds to the looper of the thread running onCreate,
        // which is the main thread for a Service. Every StatusListener callback is posted to it.
        this.handler = new Handler();
        cachedThreadPoolExecutor = Executors.newCachedThreadPool();
        // A single-thread executor runs submitted SyncTasks one after another, so two sync loops
        // never run in parallel on it.
        syncExecutor = Executors.newSingleThreadExecutor();
        DataController.INSTANCE.initialize(this);
        DataController.INSTANCE.addDataListener(this);
        // The service subscribes before MediaController.initialize runs, so it is already
        // listening when the controller starts.
        MediaController.INSTANCE.addMediaListener(this);
        MediaController.INSTANCE.initialize(this);
        this.currentState = new ServiceState();
        // The service starts as NOT_INITIALIZED. That flag is cleared by initialize or
        // onIntegrityCheckDone, never here.
        this.currentState.addState(State.NOT_INITIALIZED);
        if (!MediaController.isSDCardPresent()) {
            this.currentState.addState(State.MEDIA_EJECTED);
        }
        // The counts are filled in before the first notification, so the first StatusEvent already
        // carries the track totals.
        refreshCurrentStateCounts();
        this.notifyStateChange();
    }

    /**
     * Runs only with a card present and no initialization in progress. INITIALIZING stays set
     * until onIntegrityCheckDone, so repeated mount events cannot queue a second integrity task
     * meanwhile. No notification is sent here; the new flags reach listeners with the next
     * notifyStateChange.
     */
    void initialize() {
        if (MediaController.isSDCardPresent() && !this.currentState.getStates().contains(State.INITIALIZING)) {
            this.currentState.removeState(State.NOT_INITIALIZED);
            this.currentState.addState(State.INITIALIZING);
            // SCANNING_MEDIA_STORE is set before the sync is requested, so a requestMediaStoreScan
            // call in between is skipped.
            this.currentState.addState(State.SCANNING_MEDIA_STORE);
            this.cachedThreadPoolExecutor.execute(integrityTask);
            MediaController.INSTANCE.requestFullMediaStoreSync();
        }
    }

    /**
     * Skips the request while a scan is flagged. onScanningMediaStoreFinished clears the flag and
     * re-enables it.
     */
    void requestMediaStoreScan() {
        if (!this.currentState.getStates().contains(State.SCANNING_MEDIA_STORE)) {
            this.currentState.addState(State.SCANNING_MEDIA_STORE);
            MediaController.INSTANCE.requestSyncWithMediaStore();
        }
    }

    /**
     * A new StatusEvent is built around currentState for each change. The same event object is
     * shared by all status listeners, and the state text is then logged.
     */
    void notifyStateChange() {
        StatusEvent event = new StatusEvent(this.currentState);
        this.notifyStatusListeners(event);
        LogController.INSTANCE.logD(LOG_TAG, event.getState().toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The sync is only flagged to stop and the executors take no new tasks. The running batch
        // finishes on the sync executor while the controllers below are shut down.
        stopSync();
        syncExecutor.shutdown();
        cachedThreadPoolExecutor.shutdown();
        MediaController.INSTANCE.removeMediaListener(this);
        MediaController.INSTANCE.shutdown();
        DataController.INSTANCE.removeDataListener(this);
        DataController.INSTANCE.close();
    }

    /**
     * Reads the action from the intent, so the intent must not be null. A null action or any other
     * action leaves the service idle.
     */
    private void handleStart(Intent intent, int startId) {
        String action = intent.getAction();
        if (action != null && action.equals(ACTION_REQUEST_SYNC)) {
            startSync();
        }
    }

    /**
     * The contains check keeps each listener in the list once, however often it registers. The
     * copy-on-write lists let notify loops iterate a snapshot while listeners are added or removed
     * on other threads.
     */
    void addPlaylistListener(PlaylistListener listener) {
        if (!this.playlistListeners.contains(listener)) {
            this.playlistListeners.add(listener);
        }
    }

    void removePlaylistListener(PlaylistListener listener) {
        this.playlistListeners.remove(listener);
    }

    /**
     * Playlist listeners are called directly on the caller's thread. When called from
     * ExecutePlaylistDescriptorTask.onPostExecute, that is the main thread. Null entries are
     * skipped.
     */
    void notifyPlaylistListeners(PlaylistEvent event) {
        for (PlaylistListener listener : playlistListeners) {
            if (null != listener) {
                listener.onPlaylistEvent(event);
            }
        }
    }

    /**
     * Receives whatever RetrieveSavedPlaylistTask got from DataController.getPlaylist, passed on
     * unchanged.
     */
    void notifyPlaylistListenersRetrivedSavedPlaylist(Playlist playlist) {
        for (PlaylistListener listener : playlistListeners) {
            if (null != listener) {
                listener.onRetrievedSavedPlaylist(playlist);
            }
        }
    }

    private void addUserMessageListener(UserMessageListener listener) {
        if (!this.userMessageListeners.contains(listener)) {
            this.userMessageListeners.add(listener);
        }
    }

    private void removeUserMessageListener(UserMessageListener listener) {
        this.userMessageListeners.remove(listener);
    }

    /**
     * Unlike the status notifications, user message listeners run synchronously on the caller's
     * thread rather than through the handler.
     */
    public void notifyUserMessageListeners(UserMessageEvent event) {
        for (UserMessageListener listener : userMessageListeners) {
            if (null != listener) {
                listener.onUserMessageEvent(event);
            }
        }
    }

    void addStatusListener(StatusListener listener) {
        if (!this.statusListeners.contains(listener)) {
            this.statusListeners.add(listener);
        }
    }

    void removeStatusListener(StatusListener listener) {
        this.statusListeners.remove(listener);
    }

    /**
     * Each listener call is posted to the handler, so this returns at once even when called from
     * the sync or integrity threads. Listeners run later on the main thread, in the order they
     * were posted.
     */
    private void notifyStatusListeners(final StatusEvent event) {
        for (final StatusListener listener : statusListeners) {
            if (null != listener) {
                this.handler.post(new Runnable() {
                    public void run() {
                        listener.onStatusEvent(event);
                    }
                });
            }
        }
    }

    /**
     * Reached with DATABASE_FULL from onFoundNewTracks and from SyncTask when a database write
     * fails for lack of space.
     */
    private void notifyErrorOccured(final ErrorType type) {
        for (final StatusListener listener : statusListeners) {
            if (null != listener) {
                this.handler.post(new Runnable() {
                    public void run() {
                        listener.onServiceErrorOccured(type);
                    }
                });
            }
        }
    }

    /**
     * Posted by onIntegrityCheckDone after the READY state change, so listeners get onStatusEvent
     * before onServiceReady.
     */
    private void notifyServiceReady() {
        for (final StatusListener listener : statusListeners) {
            if (null != listener) {
                this.handler.post(new Runnable() {
                    public void run() {
                        listener.onServiceReady();
                    }
                });
            }
        }
    }

    /**
     * Only sets the stop flag of the most recent SyncTask. The loop reads that flag at the top of
     * each iteration, so it ends at the next batch boundary.
     */
    void stopSync() {
        if (this.syncTask != null) {
            syncTask.stop();
        }
    }

    /**
     * Sync needs READY, which only onIntegrityCheckDone sets. SYNCING is added by the task itself
     * through onSyncStarted once the executor starts it. Replacing the field lets stopSync reach
     * the newest task.
     */
    void startSync() {
        if (!this.currentState.getStates().contains(State.SYNCING) && this.currentState.getStates().contains(State.READY)) {
            this.syncTask = new SyncTask(this);
            this.syncExecutor.submit(this.syncTask);
        }
    }

    /**
     * Checks tracks by the dataController and its stored in the cache, and update the current amount of unprofiled
     * tracks, profiled track, and the total amount of tracks.
     * 
     * @see #currentState
     * @see DataController#getCountProfiledTracks()
     * @see DataController#getCountTotalTracks()
     * @see DataController#getCountUnprofiledTracks()
     * @see CacheController#getProfiledTracksCount()
     * @see ServiceState#setProfiledTracksCount(int)
     * @see ServiceState#setProfiledTracksInCacheCount(int)
     * @see ServiceState#setTracksCount(int)
     * @see ServiceState#setUnprofiledTracksCount(int)
     */
    private void refreshCurrentStateCounts() {
        // Reads all three database counts and the cache count, then stores them together in the
        // shared state without notifying. Callers send the notification themselves.
        int numTracks = DataController.INSTANCE.getCountTotalTracks();
        int numProfiledTracks = DataController.INSTANCE.getCountProfiledTracks();
        int numUnprofiledTracks = DataController.INSTANCE.getCountUnprofiledTracks();
        int profiledTracksInCacheCount = CacheController.INSTANCE.getProfiledTracksCount();
        this.currentState.setTracksCount(numTracks);
        this.currentState.setUnprofiledTracksCount(numUnprofiledTracks);
        this.currentState.setProfiledTracksCount(numProfiledTracks);
        this.currentState.setProfiledTracksInCacheCount(profiledTracksInCacheCount);
    }

    /**
     * cancel(true) may interrupt the running background work. A cancelled AsyncTask skips
     * onPostExecute, so listeners only get the result of the latest descriptor.
     */
    void requestPlaylist(PlaylistDescriptor playlistDescriptor) {
        if (this.createPlaylistTask != null)
            this.createPlaylistTask.cancel(true);

        // AsyncTask.execute is meant to be called from the main thread, since onPreExecute runs on
        // the thread that calls it.
        this.createPlaylistTask = new ExecutePlaylistDescriptorTask();
        ((ExecutePlaylistDescriptorTask) this.createPlaylistTask).execute(playlistDescriptor);
    }

    /**
     * Call <code>notifyPlaylistListenersRetrivedSavedPlaylist(Playlist)</code> when result is found.
     * 
     * @param id
     *            the name of the playlist
     */
    void requestSavedPlaylist(String id) {
        // Each call starts its own task with no cancellation, so overlapping requests each deliver
        // a result to the listeners.
        new RetrieveSavedPlaylistTask().execute(id);
    }

    public void onMediaEvent(MediaEvent event) {
        switch (event.getType()) {
        // Removing READY blocks startSync until the next integrity check. The cache is cleared
        // before the counts are refreshed, so the reported cached profiled count comes from the
        // emptied cache.
        case MEDIA_EJECT:
            this.currentState.addState(State.MEDIA_EJECTED);
            this.currentState.addState(State.NOT_INITIALIZED);
            this.currentState.removeState(State.READY);
            CacheController.INSTANCE.clearCache();
            this.refreshCurrentStateCounts();
            this.notifyStateChange();
            break;
        // Listeners learn the card is back before initialize runs. initialize then checks for the
        // card itself.
        case MEDIA_MOUNTED:
            this.currentState.removeState(State.MEDIA_EJECTED);
            this.notifyStateChange();
            this.initialize();
            break;
        // The flag is set without a notification, so listeners see it only with the next state
        // change.
        case MEDIA_UNMOUNTED:
            this.currentState.addState(State.MEDIA_EJECTED);
            break;
        // While ANDROID_MEDIA_SCANNER_SCANNING is set, a sync that runs out of tracks keeps
        // polling instead of ending. The integrity task and an incremental media store sync are
        // queued at the same time.
        case MEDIA_SCANNER_STARTED:
            this.currentState.addState(State.ANDROID_MEDIA_SCANNER_SCANNING);
            this.refreshCurrentStateCounts();
            this.notifyStateChange();
            this.cachedThreadPoolExecutor.execute(integrityTask);
            MediaController.INSTANCE.requestSyncWithMediaStore();
            break;
        // A full media store sync is requested before the scanner flag is cleared, and listeners
        // then hear of the change.
        case MEDIA_SCANNER_FINISHED:
            MediaController.INSTANCE.requestFullMediaStoreSync();
            this.currentState.removeState(State.ANDROID_MEDIA_SCANNER_SCANNING);
            this.notifyStateChange();
            break;
        }
    }

    public void onProcessingNewTracksStarted() {
        this.currentState.addState(State.PROCESSING_NEW_TRACKS);
        this.notifyStateChange();
    }

    public void onProcessingNewTracksFinished() {
        this.currentState.removeState(State.PROCESSING_NEW_TRACKS);
        this.notifyStateChange();
    }

    /**
     * A full database is reported to status listeners as DATABASE_FULL. Any other exception from
     * insertTracks propagates to the caller.
     */
    public void onFoundNewTracks(List<BaseTrack> tracks) {
        try {
            DataController.INSTANCE.insertTracks(tracks);
        } catch (SQLiteFullException e) {
            notifyErrorOccured(ErrorType.DATABASE_FULL);
        }
    }

    public void onScanningMediaStoreStarted() {
        this.currentState.addState(State.SCANNING_MEDIA_STORE);
        this.notifyStateChange();
    }

    public void onScanningMediaStoreFinished() {
        this.currentState.removeState(State.SCANNING_MEDIA_STORE);
        this.notifyStateChange();
    }

    /**
     * Only the cached count is updated here. The database profiled count is refreshed by
     * onSyncUpdate and onTracksDeleted.
     */
    public void onProfiledTracksLoaded(List<ProfiledTrack> profiledTracks) {
        CacheController.INSTANCE.addProfiledTracks(profiledTracks);
        int profiledTracksCountInCache = CacheController.INSTANCE.getProfiledTracksCount();
        this.currentState.setProfiledTracksInCacheCount(profiledTracksCountInCache);
        this.notifyStateChange();
    }

    public void onBuildingCacheStarted() {
        this.currentState.addState(State.BUILDING_CACHE);
        this.notifyStateChange();
    }

    public void onBuildingCacheFinished() {
        this.currentState.removeState(State.BUILDING_CACHE);
        this.notifyStateChange();
    }

    /**
     * Only the total and unprofiled counts are re-read after an insert. The profiled count is left
     * as it was.
     */
    public void onTracksAdded() {
        int totalTracks = DataController.INSTANCE.getCountTotalTracks();
        int totalUnprofiledTracks = DataController.INSTANCE.getCountUnprofiledTracks();
        this.currentState.setTracksCount(totalTracks);
        this.currentState.setUnprofiledTracksCount(totalUnprofiledTracks);
        this.notifyStateChange();
    }

    /**
     * Deletion can also remove profiled tracks, so the profiled count is re-read along with the
     * total and unprofiled counts.
     */
    public void onTracksDeleted() {
        int countTotaltTracks = DataController.INSTANCE.getCountTotalTracks();
        int countUnprofiledTracks = DataController.INSTANCE.getCountUnprofiledTracks();
        int countProfiledTracks = DataController.INSTANCE.getCountProfiledTracks();
        this.currentState.setTracksCount(countTotaltTracks);
        this.currentState.setUnprofiledTracksCount(countUnprofiledTracks);
        this.currentState.setProfiledTracksCount(countProfiledTracks);
        this.notifyStateChange();
    }

    /**
     * This is the only place READY is added. Both NOT_INITIALIZED and INITIALIZING are cleared,
     * which lets a later initialize run again.
     */
    public void onIntegrityCheckDone() {
        this.currentState.removeState(State.INITIALIZING);
        this.currentState.removeState(State.NOT_INITIALIZED);
        this.currentState.addState(State.READY);
        this.notifyStateChange();
        this.notifyServiceReady();
    }

    /**
     * These sync callbacks come from sync executor threads. They synchronize on the service so
     * that start, update and finish changes to the state do not interleave with each other.
     */
    public synchronized void onSyncFinished() {
        currentState.removeState(State.SYNCING);
        notifyStateChange();
    }

    public synchronized void onSyncStarted() {
        currentState.addState(State.SYNCING);
        notifyStateChange();
    }

    /**
     * Called after every batch a SyncTask applies, and after a batch whose writes failed. The
     * counts reflect whatever reached the database and cache.
     */
    public synchronized void onSyncUpdate() {
        int profiledTracksCount = DataController.INSTANCE.getCountProfiledTracks();
        int numUnprofiledTracks = DataController.INSTANCE.getCountUnprofiledTracks();
        int profiledTracksInCacheCount = CacheController.INSTANCE.getProfiledTracksCount();
        this.currentState.setProfiledTracksCount(profiledTracksCount);
        this.currentState.setUnprofiledTracksCount(numUnprofiledTracks);
        this.currentState.setProfiledTracksInCacheCount(profiledTracksInCacheCount);
        notifyStateChange();
    }

    /**
     * Synchronization task to be executed in an <code>ExecutorService</code>. This is a basic <code>SyncTask</code>.
     * 
     * @see SyncTaskMultithreaded
     * 
     */
    private static class SyncTask implements Runnable {

        /**
         * Determines the interval of milliseconds between polling for new tracks to profile if the sdcard is still busy
         * updating mediastore after start of service.
         */
        private static final Integer SYNC_SLEEP_TIME = 5000;
        /**
         * Controls the sync loop
         */
        private volatile Boolean doSync;
        /**
         * Reference to the service that acts as a SyncListener
         */
        private SyncListener listener;
        /**
         * Reference to the service, in the event this task is run when MediaStore-Scan is running.
         */
        private WeakReference<TelveDexService> telveDexService;
        /**
         * The session ID used to identify this device in the communication with the server.
         */
        private String sessionID;
        /**
         * The amount of tracks sent to the server for profiling data
         */
        private Integer tracksForProfiling;

        /**
         * The session id is read once, at construction. Because startSync builds a new SyncTask
         * each time, every sync run uses the current id.
         */
        public SyncTask(TelveDexService service) {
            this.doSync = true;
            // The service is held weakly. If it has been collected, the loop condition fails on
            // the null check.
            this.telveDexService = new WeakReference<TelveDexService>(service);
            this.listener = service;
            this.sessionID = SettingsController.INSTANCE.getSessionID().toString();
            this.tracksForProfiling = 0;
        }

        /**
         * The volatile write is seen by the loop on its next condition check. The batch in
         * progress is still finished and written.
         */
        public synchronized void stop() {
            this.doSync = false;
        }

        /**
         * The loop runs until it is stopped, goes offline or loses the service. Each pass takes up
         * to 25 tracks, sends them, stores the results and reports progress. onSyncStarted and
         * onSyncFinished bracket the loop.
         */
        public void run() {
            if (this.listener != null) {
                listener.onSyncStarted();
            }
            // A single timestamp is taken at the start of the run and passed to every fetch and
            // update call, so all batches of one run share it.
            Date now = new Date();
            Long timestamp = now.getTime();
            List<PersistantTrack> tracks;
            TelveDexService service = telveDexService.get();
            while (this.doSync && CommunicationController.INSTANCE.hasInternetConnectivity(service) && (service != null)) {
                tracks = DataController.INSTANCE.getTracksForProfiling(NUM_TRACKS_PER_PROFILE_REQUEST, timestamp);
                // This is a running total for the run and is sent with every request. After three
                // full batches of 25 it is 75.
                this.tracksForProfiling += tracks.size();
                if (tracks.size() != 0) {
                    int numTracks = DataController.INSTANCE.getCountTotalTracks();
                    ProfilingMetaDataXMLHandler profilingMetaDataHandler = CommunicationController.INSTANCE.performSyncRequest(tracks,
                            numTracks, this.tracksForProfiling, this.sessionID);

                    List<TrackInfo> trackInfoList = profilingMetaDataHandler.getTrackInfoList();
                    // Results are paired by index, so trackInfoList.get(i) describes
                    // tracks.get(i). When the counts differ, the batch is not written and no
                    // onSyncUpdate is sent for it.
                    if (tracks.size() == trackInfoList.size()) {
                        List<ProfiledTrack> profiledTracks = new ArrayList<ProfiledTrack>();
                        List<PersistantTrack> unprofiledTracks = new ArrayList<PersistantTrack>();

                        for (int i = 0; i < tracks.size(); i++) {
                            TrackInfo trackInfo = trackInfoList.get(i);
                            PersistantTrack persistantTrack = tracks.get(i);
                            // A track whose info fails to build a ProfiledTrack is logged and
                            // lands in neither list, so this batch leaves its status unchanged.
                            if (trackInfo.isProfiled()) {
                                ProfiledTrack profiledTrack;
                                try {
                                    profiledTrack = new ProfiledTrack(persistantTrack, trackInfo);
                                    profiledTracks.add(profiledTrack);
                                } catch (InvalidPropertiesFormatException e) {
                                    Log.e("SyncTask", e.toString());
                                }
                            } else {
                                unprofiledTracks.add(persistantTrack);
                            }
                        }

                        // Unprofiled tracks are marked first, then profiling data is written. The
                        // cache only receives the profiled tracks once both database writes have
                        // succeeded.
                        try {
                            DataController.INSTANCE.updateTrackStatus(unprofiledTracks, DataController.TrackStatus.UNPROFILED,
                                    NUM_TRACKS_PER_PROFILE_REQUEST, timestamp);
                            DataController.INSTANCE.updateTracksWithProfilingData(profiledTracks, NUM_TRACKS_PER_PROFILE_REQUEST,
                                    timestamp);

                            CacheController.INSTANCE.addProfiledTracks(profiledTracks);
                        } catch (SQLiteFullException e) {
                            this.stop();
                            service.notifyErrorOccured(ErrorType.DATABASE_FULL);
                        } catch (Exception e) {
                            this.stop();
                            e.printStackTrace();
                        }

                        if (this.listener != null) {
                            this.listener.onSyncUpdate();
                        }

                    }
                } else {
                    // An empty batch means nothing is left to send for now. If a media store scan
                    // is still flagged, more tracks may arrive, so the task sleeps 5000 ms and
                    // polls again; otherwise the loop ends.
                    Set<State> state = service.currentState.getStates();
                    if (state.contains(State.ANDROID_MEDIA_SCANNER_SCANNING) || state.contains(State.SCANNING_MEDIA_STORE)) {
                        try {
                            Thread.sleep(SYNC_SLEEP_TIME);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // An interrupt during the wait ends the loop, so SYNCING is still
                            // cleared below.
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }

            // Reached on every loop exit that does not throw, which removes SYNCING and lets
            // startSync run again.
            if (this.listener != null) {
                this.listener.onSyncFinished();
            }
        }
    }

    /**
     * Synchronization task to be executed in a <code>ExecutorService</code>. Splits each batch of tracks in three and
     * sends the three sync requests to the server in parallel.
     * 
     * @see CountDownLatch
     * @see ExecutorService
     * 
     */
    private static class SyncTaskMultithreaded implements Runnable {

        /**
         * Determines the interval of milliseconds between polling for new tracks to profile if the sdcard is still busy
         * updating mediastore after start of service.
         */
        private static final Integer SYNC_SLEEP_TIME = 5000;
        /**
         * Controls the sync loop
         */
        private volatile Boolean doSync;
        /**
         * Thread pool executor for running the concurrent sync requests.
         */
        private ExecutorService cachedThreadPoolExecutor;
        /**
         * Reference to the service that acts as a SyncListener
         */
        private SyncListener listener;
        /**
         * Reference to the service, in the event this task is run when MediaStore-Scan is running.
         */
        private WeakReference<TelveDexService> telveDexService;
        /**
         * The session ID used to identify this device in the communication with the server.
         */
        private String sessionID;
        /**
         * The amount of tracks sent to the server for profiling data
         */
        private Integer tracksForProfiling;

        /**
         * This variant owns its own cached thread pool, separate from the service's executor, for
         * its three parallel requests.
         */
        public SyncTaskMultithreaded(TelveDexService service) {
            this.doSync = true;
            this.cachedThreadPoolExecutor = Executors.newCachedThreadPool();
            this.telveDexService = new WeakReference<TelveDexService>(service);
            this.listener = service;
            this.sessionID = SettingsController.INSTANCE.getSessionID().toString();
            this.tracksForProfiling = 0;
        }

        public synchronized void stop() {
            this.doSync = false;
        }

        /**
         * Uses the same index pairing and splitting as SyncTask.run, but runs on pool threads,
         * with up to three calls at once. Database exceptions are not caught here and end the
         * calling worker, whose finally still counts down the latch.
         */
        private void handleResult(ProfilingMetaDataXMLHandler profilingMetaDataHandler, List<PersistantTrack> tracks,
                Long timestamp) {
            List<TrackInfo> trackInfoList = profilingMetaDataHandler.getTrackInfoList();
            if (tracks.size() == trackInfoList.size()) {
                List<ProfiledTrack> profiledTracks = new ArrayList<ProfiledTrack>();
                List<PersistantTrack> unprofiledTracks = new ArrayList<PersistantTrack>();

                for (int i = 0; i < tracks.size(); i++) {
                    TrackInfo trackInfo = trackInfoList.get(i);
                    PersistantTrack persistantTrack = tracks.get(i);
                    if (trackInfo.isProfiled()) {
                        ProfiledTrack profiledTrack;
                        try {
                            profiledTrack = new ProfiledTrack(persistantTrack, trackInfo);
                            profiledTracks.add(profiledTrack);
                        } catch (InvalidPropertiesFormatException e) {
                            Log.e("SyncTask", e.toString());
                        }
                    } else {
                        unprofiledTracks.add(persistantTrack);
                    }
                }

                DataController.INSTANCE.updateTrackStatus(unprofiledTracks, DataController.TrackStatus.UNPROFILED,
                        NUM_TRACKS_PER_PROFILE_REQUEST, timestamp);
                DataController.INSTANCE.updateTracksWithProfilingData(profiledTracks, NUM_TRACKS_PER_PROFILE_REQUEST, timestamp);

                CacheController.INSTANCE.addProfiledTracks(profiledTracks);

                if (this.listener != null) {
                    this.listener.onSyncUpdate();
                }

            }
        }

        /**
         * A starting gate: each of the concurrency workers counts down ready and then blocks on
         * start. The caller waits for all of them, opens start once, and waits on done. With
         * concurrency 3, all three actions begin only after every worker is running. The executor
         * must be able to run that many threads at once, or ready.await never returns.
         */
        private static void time(Executor exec, final int concurrency, final Runnable action) throws InterruptedException {
            final CountDownLatch ready = new CountDownLatch(concurrency);
            final CountDownLatch start = new CountDownLatch(1);
            final CountDownLatch done = new CountDownLatch(concurrency);
            for (int i = 0; i < concurrency; i++) {
                exec.execute(new Runnable() {
                    public void run() {
                        ready.countDown(); // Tell caller we're ready
                        try {
                            start.await(); // Wait till peers are ready
                            action.run();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        } finally {
                            // The countdown sits in a finally block, so done reaches zero even
                            // when an action throws.
                            done.countDown(); // Tell caller we're done
                        }
                    }
                });
            }
            ready.await(); // Wait for all threads ready
            start.countDown(); // Start all threads together
            done.await(); // Wait for all threads done
        }

        /**
         * Each pass fetches up to 75 tracks, splits them three ways and waits for all three
         * requests before fetching the next batch.
         */
        @Override
        public void run() {
            if (this.listener != null) {
                listener.onSyncStarted();
            }
            Date now = new Date();
            Long timestamp = now.getTime();
            List<PersistantTrack> tracks;
            TelveDexService service = telveDexService.get();
            while (this.doSync && CommunicationController.INSTANCE.hasInternetConnectivity(service)) {
                // When the service is gone, this returns directly, so onSyncFinished below is not
                // called on this path.
                if (service == null) {
                    return;
                }
                tracks = DataController.INSTANCE.getTracksForProfiling(NUM_TRACKS_PER_PROFILE_REQUEST * 3, timestamp);
                this.tracksForProfiling += tracks.size();
                if (tracks.size() != 0) {
                    final int numTracks = DataController.INSTANCE.getCountTotalTracks();
                    final int size = tracks.size();
                    // The first two parts get size / 3 tracks each and the third takes the rest.
                    // With 75 tracks the ranges are 0–25, 25–50 and 50–75. With 10 tracks they are
                    // 0–3, 3–6 and 6–10. With 2 tracks, frac is 0, so the first two parts are
                    // empty and the third holds both.
                    final int frac = size / 3;
                    // These sublists are views on tracks. The list is only reassigned, not
                    // modified, in the next pass, so the views stay valid while the workers use
                    // them.
                    final List<PersistantTrack> tracks1 = tracks.subList(0, frac);
                    final List<PersistantTrack> tracks2 = tracks.subList(frac, frac * 2);
                    final List<PersistantTrack> tracks3 = tracks.subList(frac * 2, size);
                    // Each worker counts this latch down in finally, so the await below returns
                    // even when a request or write throws.
                    final CountDownLatch cdl = new CountDownLatch(3);
                    this.cachedThreadPoolExecutor.execute(new Runnable() {
                        public void run() {
                            try {
                                // Every worker sends the run's total so far, already including
                                // this batch of up to 75.
                                ProfilingMetaDataXMLHandler handler = CommunicationController.INSTANCE.performSyncRequest(tracks1,
                                        numTracks, tracksForProfiling, sessionID);
                                handleResult(handler, tracks1, timestamp);
                            } finally {
                                cdl.countDown();
                            }
                        }
                    });
                    this.cachedThreadPoolExecutor.execute(new Runnable() {
                        public void run() {
                            try {
                                ProfilingMetaDataXMLHandler handler = CommunicationController.INSTANCE.performSyncRequest(tracks2,
                                        numTracks, tracksForProfiling, sessionID);
                                handleResult(handler, tracks2, timestamp);

                            } finally {
                                cdl.countDown();
                            }
                        }
                    });
                    this.cachedThreadPoolExecutor.execute(new Runnable() {
                        public void run() {
                            try {
                                ProfilingMetaDataXMLHandler handler = CommunicationController.INSTANCE.performSyncRequest(tracks3,
                                        numTracks, tracksForProfiling, sessionID);
                                handleResult(handler, tracks3, timestamp);

                            } finally {
                                cdl.countDown();
                            }
                        }
                    });
                    // Blocking here keeps batches from overlapping. An interrupt is printed and
                    // the loop goes on to its next check.
                    try {
                        cdl.await();
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                } else {
                    // Same rule as SyncTask: wait 5000 ms and poll again while a media store scan
                    // is flagged, otherwise end the loop.
                    Set<State> state = service.currentState.getStates();
                    if (state.contains(State.ANDROID_MEDIA_SCANNER_SCANNING) || state.contains(State.SCANNING_MEDIA_STORE)) {
                        try {
                            Thread.sleep(SYNC_SLEEP_TIME);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }

            if (this.listener != null) {
                this.listener.onSyncFinished();
            }
        }
    }

    /**
     * <code>Asynctask</code> that applies a <code>PlaylistDescriptor</code> to the cached profiled tracks. The
     * resulting <code>Playlist</code> is communicated to the listeners in the <code>onPostExecute</code> method.
     */
    private class ExecutePlaylistDescriptorTask extends AsyncTask<PlaylistDescriptor, Integer, Playlist> {

        /**
         * Set in doInBackground so that onPostExecute can put the descriptor into the
         * PlaylistEvent next to its result.
         */
        private PlaylistDescriptor descriptor;

        /**
         * Runs on the thread that called execute, before the background work starts, so listeners
         * see CREATING_PLAYLIST first.
         */
        @Override
        protected void onPreExecute() {
            TelveDexService.this.currentState.addState(State.CREATING_PLAYLIST);
            TelveDexService.this.notifyStateChange();
        }

        /**
         * Only the first descriptor is used. Any exception from applyTo leaves Playlist.EMPTY, so
         * listeners still receive an event.
         */
        @Override
        protected Playlist doInBackground(PlaylistDescriptor... params) {
            descriptor = params[0];
            Playlist playlist = Playlist.EMPTY;
            try {
                playlist = descriptor.applyTo(CacheController.INSTANCE.getProfiledTracks());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return playlist;
        }

        /**
         * Runs on the main thread after doInBackground, and is skipped if requestPlaylist
         * cancelled this task.
         */
        @Override
        protected void onPostExecute(Playlist result) {
            TelveDexService.this.currentState.removeState(State.CREATING_PLAYLIST);
            TelveDexService.this.notifyStateChange();
            PlaylistEvent event = new PlaylistEvent(result, descriptor);
            notifyPlaylistListeners(event);
        }
    }

    /**
     * Loads a saved playlist by name on a background thread. It reuses the CREATING_PLAYLIST flag
     * while the lookup runs.
     */
    private class RetrieveSavedPlaylistTask extends AsyncTask<String, Integer, Playlist> {

        @Override
        protected void onPreExecute() {
            TelveDexService.this.currentState.addState(State.CREATING_PLAYLIST);
            TelveDexService.this.notifyStateChange();
        }

        @Override
        protected Playlist doInBackground(String... params) {
            // Only the first name is used. The lookup result is returned unchanged, with no
            // fallback like Playlist.EMPTY.
            String name = params[0];
            Playlist result = DataController.INSTANCE.getPlaylist(name);
            return result;
        }

        /**
         * The flag is cleared and listeners are told before the playlist is handed to the
         * saved-playlist callback.
         */
        @Override
        protected void onPostExecute(Playlist result) {
            TelveDexService.this.currentState.removeState(State.CREATING_PLAYLIST);
            TelveDexService.this.notifyStateChange();
            notifyPlaylistListenersRetrivedSavedPlaylist(result);
        }
    }

    /**
     * Integrity task. Runs the cache build and integrity check in the datacontroller.
     * 
     * @see DataController#buildCacheAndPerformIntegrity()
     */
    private class IntegrityTask implements Runnable {

        /**
         * One instance is created in onCreate and queued again on each initialize and media
         * scanner start. It holds no fields, so overlapping runs share nothing through it.
         */
        @Override
        public void run() {
            DataController.INSTANCE.buildCacheAndPerformIntegrity();
        }
    }

    /**
     * Name of the sharedPreferences relevant for abstraction of the api.
     */
    public static final String sharedPreferencesName = "TelveDexSharedPreferences";

}
