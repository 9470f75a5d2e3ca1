/*
 * Relays storage and media-scanner broadcasts to registered listeners and reads audio tracks from
 * the MediaStore on one background thread. initialize must run first, because it sets the context
 * that every query and preference access uses; shutdown unregisters the receiver it added. Two
 * workers call getNewlyAddedTracks. One does a full pass from time zero. The other polls while the
 * system scanner is busy and saves the newest DATE_ADDED it has seen. Each worker drops repeated
 * MediaStore IDs and missing files, then wraps its track callbacks in started and finished
 * notifications. With a single-thread executor, queued scans run one after another.
 */
package com.telvedex.android.api;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class handles media related things such as receiving broadcasts when
 * SDCard is ejected or something like this.
 */
enum MediaController {

	INSTANCE;

	private final static String LOG_TAG = "MediaController";
	/**
	 * Pause between passes of MediaScannerWorker while the system scanner still reports a volume
	 * being scanned.
	 */
	private final static Integer MEDIA_STORE_POLL_INTVERVAL = 5000;     // Time in milliseconds to wait before testing again whether the media scanner has finished
	/**
	 * Preference key, in the file named by LOG_TAG, for the largest DATE_ADDED value returned by
	 * the last incremental pass.
	 */
	private final static String LAST_MEDIASTORE_SCAN_TIME = "last_mediastore_scan_time";
	private List<MediaListener> mediaListeners;
	/**
	 * Stays null until initialize is called; queries, preferences and receiver registration all go
	 * through it.
	 */
	Context context;
	private BroadcastReceiver mediaBroadcastReceiver;
	/**
	 * One thread, so a second scan request waits until the current worker finishes; the listener
	 * callbacks from scans run on this thread.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Gets the time of the last MediaStore scan
	 */
	private Long getLastMediaStoreScanTime() {
		SharedPreferences prefs = context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
		// Returns 0 when nothing has been stored, so the first incremental pass asks for every
		// track with DATE_ADDED >= 0.
		return prefs.getLong(LAST_MEDIASTORE_SCAN_TIME, 0);
	}

	/**
	 * Sets the time of the last MediaStore scan
	 */
	private void setLastMediaStoreScanTime(Long t) {
		SharedPreferences prefs = context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(LAST_MEDIASTORE_SCAN_TIME, t);
		// commit writes synchronously; the only caller is doWork, which runs on the executor
		// thread rather than the caller's.
		editor.commit();
	}

	MediaController() {
		mediaListeners = new CopyOnWriteArrayList<MediaListener>();
	}

	public void addMediaListener(MediaListener listener) {
		// Uses equals, so a listener added twice is held once and gets each notification once.
		if (!mediaListeners.contains(listener)) {
			mediaListeners.add(listener);
		}
	}

	public void removeMediaListener(MediaListener listener) {
		mediaListeners.remove(listener);
	}

	private void notifyMediaListeners(MediaEvent event) {
		// Listeners are called on the calling thread, so during a scan that is the executor
		// thread. The copy-on-write list lets listeners be added or removed meanwhile.
		for (MediaListener listener : mediaListeners) {
			if (listener != null) {
				listener.onMediaEvent(event);
			}
		}
	}

	private void notifyProcessingNewTracksStarted() {
		for (MediaListener listener : mediaListeners) {
			if (listener != null) {
				listener.onProcessingNewTracksStarted();
			}
		}
	}

	private void notifyProcessingNewTracksFinished() {
		for (MediaListener listener : mediaListeners) {
			if (listener != null) {
				listener.onProcessingNewTracksFinished();
			}
		}
	}

	private void notifyFoundNewTracks(List<BaseTrack> tracks) {
		for (MediaListener listener : mediaListeners) {
			if (listener != null) {
				listener.onFoundNewTracks(tracks);
			}
		}
	}

	private void notifyScanningMediaStoreFinished() {
		for (MediaListener listener : mediaListeners) {
			if (listener != null) {
				listener.onScanningMediaStoreFinished();
			}
		}
	}

	private void notifyScanningMediaStoreStarted() {
		for (MediaListener listener : mediaListeners) {
			if (listener != null) {
				listener.onScanningMediaStoreStarted();
			}
		}
	}

	/**
	 * Only unregisters the receiver; listeners and the executor are left untouched.
	 */
	public void shutdown() {
		context.unregisterReceiver(mediaBroadcastReceiver);
	}

	public void initialize(Context context) {
		this.context = context;

		IntentFilter mediaFilter = new IntentFilter();
		mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		mediaFilter.addAction(Intent.ACTION_UMS_CONNECTED);
		mediaFilter.addAction(Intent.ACTION_UMS_DISCONNECTED);
		// Media broadcasts carry a file URI for the volume, and an IntentFilter with no data
		// scheme would not match them.
		mediaFilter.addDataScheme("file");

		mediaBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				// Eject sits outside the else-if chain, so it is tested independently; the UMS
				// actions pass the filter but produce no event.
				if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
					MediaEvent event = new MediaEvent(MediaEvent.EventType.MEDIA_EJECT);
					notifyMediaListeners(event);
				}

				if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
					MediaEvent event = new MediaEvent(MediaEvent.EventType.MEDIA_MOUNTED);
					notifyMediaListeners(event);
				} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
					MediaEvent event = new MediaEvent(MediaEvent.EventType.MEDIA_UNMOUNTED);
					notifyMediaListeners(event);
				} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
					MediaEvent event = new MediaEvent(MediaEvent.EventType.MEDIA_SCANNER_FINISHED);
					notifyMediaListeners(event);
				} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
					MediaEvent event = new MediaEvent(MediaEvent.EventType.MEDIA_SCANNER_STARTED);
					notifyMediaListeners(event);
				}
			}
		};
		context.registerReceiver(mediaBroadcastReceiver, mediaFilter);
	}

	private class FullMediaStoreScanWorker implements Runnable {

		/**
		 * Each request builds a new worker, so this map removes repeated IDs only within one scan.
		 */
		private Map<Long, BaseTrack> foundTrackIDs;

		public FullMediaStoreScanWorker() {
			foundTrackIDs = new HashMap<Long, BaseTrack>();
		}

		@Override
		public void run() {
			try {
				notifyScanningMediaStoreStarted();

				List<BaseTrack> tracks = new ArrayList<BaseTrack>();
				// Passing 0 selects every qualifying track; the returned time is discarded and the
				// stored scan time is left unchanged.
				getNewlyAddedTracks(tracks, 0l);

				List<BaseTrack> newTracks = new ArrayList<BaseTrack>();
				for (BaseTrack t : tracks) {
					Long key = t.getMediaStoreID();
					// put returns null only for an ID not seen before, so a repeated row adds
					// nothing to newTracks.
					if (foundTrackIDs.put(key, t) == null) {
						newTracks.add(t);
					}
				}

				if (newTracks.size() > 0) {
					notifyProcessingNewTracksStarted();

					// remove files that are not existing
					Iterator<BaseTrack> iter = newTracks.iterator();
					// Runs after the ID check, so a track removed here stays in foundTrackIDs.
					while (iter.hasNext()) {
						BaseTrack bt = iter.next();
						File f = new File(bt.getFilepath());
						if (!f.exists()) {
							iter.remove();
						}
					}

					notifyFoundNewTracks(newTracks);
					notifyProcessingNewTracksFinished();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Sent even when an exception was caught, whereas the processing-finished callback
				// is skipped in that case.
				notifyScanningMediaStoreFinished();
			}
		}
	}

	private class MediaScannerWorker implements Runnable {

		/**
		 * Set once the system scanner is idle, which gives one final pass before the loop ends.
		 */
		private Boolean requestStop = false;
		/**
		 * Kept across passes because the query uses >=. If a pass stored time 100, the next pass
		 * returns tracks added at 100 again, and this map stops them from being reported twice.
		 */
		private Map<Long, BaseTrack> foundTrackIDs;

		public MediaScannerWorker() {
			foundTrackIDs = new HashMap<Long, BaseTrack>();
		}

		private void doWork() {
			Long lastMediaStoreScanTime = getLastMediaStoreScanTime();
			List<BaseTrack> tracks = new ArrayList<BaseTrack>();
			// Gets the largest DATE_ADDED seen, or the same value back when no rows come back.
			lastMediaStoreScanTime = getNewlyAddedTracks(tracks, lastMediaStoreScanTime);
			setLastMediaStoreScanTime(lastMediaStoreScanTime);

			List<BaseTrack> newTracks = new ArrayList<BaseTrack>();
			for (BaseTrack t : tracks) {
				Long key = t.getMediaStoreID();
				if (foundTrackIDs.put(key, t) == null) {
					newTracks.add(t);
				}
			}

			if (newTracks.size() > 0) {
				notifyProcessingNewTracksStarted();
				// remove files that are not existing
				Iterator<BaseTrack> iter = newTracks.iterator();
				while (iter.hasNext()) {
					BaseTrack bt = iter.next();
					File f = new File(bt.getFilepath());
					if (!f.exists()) {
						iter.remove();
					}
				}
				notifyFoundNewTracks(newTracks);
				notifyProcessingNewTracksFinished();
			}
		}

		@Override
		public void run() {
			try {
				notifyScanningMediaStoreStarted();

				while (!requestStop) {
					// Queries the same singleton as the enclosing instance.
					boolean isMediaScannerRunning = MediaController.INSTANCE.isMediaScannerScanning();
					if (isMediaScannerRunning) {
						doWork();
						// An interrupt during the sleep throws, and the catch below handles it,
						// ending the loop.
						Thread.sleep(MEDIA_STORE_POLL_INTVERVAL);
					} else {
						requestStop = true;
						// A last pass after the scanner goes idle picks up tracks it added after
						// the previous poll.
						doWork();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				notifyScanningMediaStoreFinished();
			}
		}
	}

	/**
	 * Requests a complete scan of the MediaStore
	 */
	public void requestFullMediaStoreSync() {
		try {
			executor.execute(new FullMediaStoreScanWorker());
		} catch (Exception e) {
			Log.d(LOG_TAG, e.toString());
		}
	}

	/**
	 * Requests to synchronise with the tracks newly added to the Android MediaStore.
	 */
	public void requestSyncWithMediaStore() {
		MediaScannerWorker worker = new MediaScannerWorker();
		try {
			executor.execute(worker);
		} catch (Exception e) {
			Log.d(LOG_TAG, e.toString());
		}
	}

	/**
	 * Tests if MediaScanner is busy.
	 */
	private boolean isMediaScannerScanning() {
		boolean result = false;
		Uri scanUri = MediaStore.getMediaScannerUri();
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(scanUri, new String[]{MediaStore.MEDIA_SCANNER_VOLUME}, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				// True only for exactly one row naming the external volume; an internal-volume
				// scan or no row gives false.
				result = "external".equals(cursor.getString(0));
			}
			cursor.close();
		}
		return result;
	}

	public static boolean isSDCardPresent() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public Long getNewlyAddedTracks(List<BaseTrack> newTracks, Long lastMediaStoreScanTime) {

		try {

			// Data for a track
			Long mediaStoreID;
			Long mediaStoreAlbumID;
			Long date;
			String title;
			String artist;
			String album;
			Integer duration;
			String filepath;
			String composer;
			int year;
			String albumArt;

			Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.COMPOSER, MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DATA};
			// DURATION is in milliseconds, so a 25000 ms clip is excluded; >= means rows at
			// exactly the stored time come back again.
			String whereClause = MediaStore.Audio.Media.DATE_ADDED + " >= ? AND " + MediaStore.Audio.Media.DURATION + " > 30000";
			String[] whereClauseArray = {String.valueOf(lastMediaStoreScanTime)};
			Cursor mCursor = context.getContentResolver().query(media, projection, whereClause, whereClauseArray, null);
			mediaStoreID = 0l;
			mediaStoreAlbumID = 0l;
			// Never set from the cursor, so every track gets an empty album-art string.
			albumArt = "";
			// If an exception stops the loop partway, the tracks already added stay in the
			// caller's list, and the catch returns the latest time reached.
			while (mCursor.moveToNext()) {
				mediaStoreID = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
				mediaStoreAlbumID = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
				title = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
				artist = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
				album = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
				// Truncates to whole seconds, so 215999 ms becomes 215.
				duration = Integer.parseInt(mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))) / 1000;
				filepath = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
				composer = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.COMPOSER));
				year = mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR));
				date = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
				BaseTrack t = new BaseTrack(mediaStoreID, mediaStoreAlbumID, title, artist, album, composer, year, duration.toString(), filepath, albumArt);
				newTracks.add(t);
				// With input 50 and rows dated 100, 250 and 180, the method returns 250.
				if (date > lastMediaStoreScanTime) {
					lastMediaStoreScanTime = date;
				}
			}
			mCursor.close();
		} catch (Exception e) {
			Log.d(LOG_TAG, "getNewlyAddedTracks:" + e.toString());
		}
		return lastMediaStoreScanTime;
	}
}
