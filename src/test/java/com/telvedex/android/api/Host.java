package com.telvedex.android.api;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.MediaStore;

import com.telvedex.android.paid.ApplicationController;
import com.telvedex.android.paid.ResourceManager;
import com.telvedex.android.paid.TelveDexPlayerService;
import com.telvedex.android.paid.TelveDexSliderMenuView;
import com.telvedex.android.stubs.MediaStoreProvider;
import com.telvedex.android.stubs.ProfilingServer;
import com.telvedex.android.stubs.SocialServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Android's part for the tests: the stand-ins, the media store's rows and files, running the main
 * looper until something happens, and ending what a test started.
 */
public final class Host {

	/**
	 * Static, so they outlive a test; startStandIns and stop set them up and close them for each
	 * test.
	 */
	private static ProfilingServer profiling;
	private static SocialServer social;
	private static MediaStoreProvider mediaStore;
	private static final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
	private static File music;

	static void startStandIns() {
		// once for each Robolectric sandbox, before its app classes read the addresses
		if (profiling == null) {
			try {
				profiling = new ProfilingServer();
				social = new SocialServer();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty(ProfilingServer.PROPERTY, profiling.url());
			System.setProperty(SocialServer.PROPERTY, social.url());
		}
		// Switched on for every test, whatever the test before left it as.
		social.setAvailable(true);
		// A new provider per test; stop() shuts it down.
		mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
		music = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Music");
		// addTrack creates its files in this folder.
		music.mkdirs();
	}

	public static SocialServer social() {
		return social;
	}

	public static MediaStoreProvider mediaStore() {
		return mediaStore;
	}

	/** Adds a media store row for a real (empty) file; returns the file. */
	public static File addTrack(long id, String artist, String title, String album, long albumId, long durationMs) {
		// Named by id; the same id twice reuses the existing file.
		File file = new File(music, id + ".mp3");
		try {
			file.createNewFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		ContentValues row = new ContentValues();
		row.put("_id", id);
		row.put("title", title);
		row.put("artist", artist);
		row.put("album", album);
		row.put("album_id", albumId);
		row.put("composer", "");
		row.put("year", 2010);
		row.put("duration", durationMs);
		// Grows with id, so ordering by date added matches ordering by id.
		row.put("date_added", 1000 + id);
		row.put("_data", file.getAbsolutePath());
		mediaStore.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
		// Gives the shadow media player this file's duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
		return file;
	}

	/** A library of tracks by that many artists, track i by artist i % artists, synced through the stand-ins. */
	public static void syncedLibrary(int tracks, int artists) {
		for (int i = 1; i <= tracks; i++) {
			// Example: 12 tracks over 4 artists makes Artist 0 own tracks 4, 8 and 12, and one
			// album per artist; track 1 lasts 201000 ms.
			addTrack(i, "Artist " + (i % artists), "Song " + i, "Album " + (i % artists), i % artists, 200000 + i * 1000);
		}
		idleUntilSynced(tracks);
	}

	/** Starts an activity as Android would and keeps it to be destroyed by stop(). */
	public static <A extends Activity> A launch(Class<A> activityClass, android.content.Intent intent) {
		// setup() takes the activity through create, start and resume before the test sees it.
		ActivityController<A> controller = Robolectric.buildActivity(activityClass, intent).setup();
		activities.add(controller);
		return controller.get();
	}

	/** The user leaves the activity and comes back to it. */
	public static void restart(Activity activity) {
		// Activities not started through launch are left alone.
		for (ActivityController<?> controller : activities) {
			if (controller.get() == activity) {
				controller.pause().stop().restart().start().resume();
			}
		}
	}

	public static <A extends Activity> A launch(Class<A> activityClass) {
		return launch(activityClass, null);
	}

	/** Runs the main looper until the condition holds, failing after the time limit. */
	public static void idleUntil(String what, BooleanSupplier condition, long timeoutMs) {
		// The limit is wall-clock time; each round moves the looper's clock 20 ms, and the sleep
		// lets background threads work.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// fail throws, which ends the loop.
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the main looper until the service is ready, done syncing and caches that many tracks. */
	public static void idleUntilSynced(int cached) {
		idleUntil("the library to sync", () -> {
			java.util.Set<ServiceState.State> states = serviceState().getStates();
			// READY alone is not enough, since syncing or a media store scan may still be under
			// way.
			return states.contains(ServiceState.State.READY) && !states.contains(ServiceState.State.SYNCING)
					&& !states.contains(ServiceState.State.SCANNING_MEDIA_STORE)
					&& CacheController.INSTANCE.getProfiledTracksCount() == cached;
		}, 30000);
	}

	public static ServiceState serviceState() {
		try {
			// Reads the private field by name; renaming it in TelveDexService breaks this.
			Field field = TelveDexService.class.getDeclaredField("currentState");
			field.setAccessible(true);
			return (ServiceState) field.get(HostApplication.service.get());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static TelveDexService service() {
		return HostApplication.service.get();
	}

	public static TelveDexPlayerService player() {
		return HostApplication.player.get();
	}

	/**
	 * Looks the field up on the runtime class only; inherited fields need the overload that takes
	 * a type.
	 */
	private static void set(Object target, String name, Object value) {
		set(target, target.getClass(), name, value);
	}

	private static void set(Object target, Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Ends what the test started, as the end of the process would. */
	public static void stop() {
		for (ActivityController<?> controller : activities) {
			try {
				// pause, stop and destroy in that order, as Android ends an activity.
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished by the test
			}
		}
		activities.clear();
		// Android delivers pending service connections long before a bound service is destroyed
		shadowOf(Looper.getMainLooper()).idle();
		HostApplication.service.destroy();
		HostApplication.player.destroy();
		mediaStore.shutdown();
		// the singletons outlive a test in this JVM: give the next one a new process's state
		set(ApplicationController.INSTANCE, "currentPlaylist", Playlist.EMPTY);
		set(ApplicationController.INSTANCE, "currentSeedTrack", null);
		set(ApplicationController.INSTANCE, "isPausedByUser", false);
		set(ApplicationController.INSTANCE, "isPausedDueToIncommingCall", false);
		// These names must match the static slider fields; 4 is the value each is reset to.
		for (String mood : new String[] { "sensual", "tender", "joy", "aggression", "tempo" }) {
			set(null, TelveDexSliderMenuView.class, mood, 4);
		}
		PlaylistController.INSTANCE.resetRefreshState();
		set(ResourceManager.INSTANCE, "bitmapResources", new java.util.HashMap<Object, Object>());
		// Only collection and map fields are emptied, in place; other fields keep their values.
		for (Field field : CacheController.class.getDeclaredFields()) {
			if (Collection.class.isAssignableFrom(field.getType()) || Map.class.isAssignableFrom(field.getType())) {
				try {
					field.setAccessible(true);
					Object value = field.get(CacheController.INSTANCE);
					if (value instanceof Collection) {
						((Collection<?>) value).clear();
					} else {
						((Map<?, ?>) value).clear();
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
