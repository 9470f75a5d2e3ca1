/*
 * Covers library syncing end to end. Tracks added through Host are read, profiled and cached once
 * TelveDex is launched, and the tests then check the DataController counts, the cached
 * ProfiledTrack list and the service state. Other tests press the sync button with no network and
 * send media scanner broadcasts that trigger an integrity check or media events. They also build a
 * ProfiledTrack directly from a TrackInfo and feed StatusEvents to TelveDexTopView to check its
 * progress text.
 */
package com.telvedex.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telvedex.android.paid.R;
import com.telvedex.android.paid.TelveDex;
import com.telvedex.android.paid.TelveDexTopView;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SyncTest {

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void theLibrarySyncsByItselfOnceTheServiceIsReady() {
		Host.addTrack(1, "Alpha", "One", "First", 1, 200000);
		Host.addTrack(2, "Alpha", "Two", "First", 1, 180000);
		Host.addTrack(3, "Beta", "Three", "Second", 2, 240000);

		Host.launch(TelveDex.class);
		Host.idleUntilSynced(3);

		assertEquals(3, DataController.INSTANCE.getCountTotalTracks());
		assertEquals(3, DataController.INSTANCE.getCountProfiledTracks());
		// The service state's profiled count must agree with the data controller's.
		assertEquals(3, Host.serviceState().getProfiledTracksCount());
		List<ProfiledTrack> cached = CacheController.INSTANCE.getProfiledTracks();
		ProfiledTrack one = track(cached, "One"), two = track(cached, "Two"), three = track(cached, "Three");
		// One and Two share artist Alpha, so they get the same artist ID and artist feature set
		// but different track IDs; Three is by Beta and gets another artist ID.
		assertEquals(one.getAID(), two.getAID());
		assertNotEquals(one.getAID(), three.getAID());
		assertNotEquals(one.getTID(), two.getTID());
		assertEquals(one.getArtistFeatureSet(), two.getArtistFeatureSet());
	}

	@Test
	public void theSyncButtonWithoutConnectivityShowsTheNoConnectionDialog() {
		TelveDex main = Host.launch(TelveDex.class);
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is cleared after launch, so the click that follows finds no connection and
		// shows the dialog instead of syncing.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		main.findViewById(TelveDexTopView.SYNC_BUTTON_ID).performClick();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.NoConnectionTitle), shadowOf(dialog).getTitle());
	}

	@Test
	public void onlyTracksLongerThan30sAreReadAndOnlyProfiledOnesCached() {
		Host.addTrack(1, "Alpha", "One", "First", 1, 200000);
		Host.addTrack(2, "<unknown>", "Voice memo", "Memos", 3, 90000);
		Host.addTrack(3, "Beta", "Jingle", "Second", 2, 30000);

		Host.launch(TelveDex.class);
		// Only one of the three tracks can be profiled, so the wait is for one.
		Host.idleUntilSynced(1);

		// The 30000 ms jingle is not longer than 30 s, so it is never read, which leaves two total
		// tracks; the 90000 ms memo by "<unknown>" is read but stays unprofiled, so only "One"
		// reaches the cache.
		assertEquals(2, DataController.INSTANCE.getCountTotalTracks());
		assertEquals(1, DataController.INSTANCE.getCountUnprofiledTracks());
		assertEquals("One", CacheController.INSTANCE.getProfiledTracks().get(0).getTitle());
	}

	@Test
	public void theIntegrityCheckDropsTracksWhoseFilesAreGone() {
		Host.addTrack(1, "Alpha", "One", "First", 1, 200000);
		File gone = Host.addTrack(2, "Beta", "Two", "Second", 2, 200000);
		Host.launch(TelveDex.class);
		Host.idleUntilSynced(2);

		// The file is deleted first, and the scanner-started broadcast then runs the check; the
		// wait needs both the data controller and the service state to drop to one track.
		assertTrue(gone.delete());
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, Uri.parse("file:///sdcard")));
		Host.idleUntil("the gone track to be dropped", () -> DataController.INSTANCE.getCountTotalTracks() == 1
				&& Host.serviceState().getTracksCount() == 1, 10000);

		assertEquals("One", CacheController.INSTANCE.getProfiledTracks().get(0).getTitle());
	}

	@Test
	public void aTrackProfiledWithoutAnArtistVectorTakesItsOwnVector() throws Exception {
		TrackInfo info = new TrackInfo();
		info.setFeatureVector("1234567123456712345671234567123456");
		// The TrackInfo has no artist vector set, so the constructor is expected to reuse the
		// track's own feature set as its artist feature set.
		ProfiledTrack track = new ProfiledTrack(new PersistantTrack(1L, 1L, 1L, "One", "Alpha", "First", "", 2010, "200", "/1.mp3", ""), info);
		assertEquals(track.getFeatureSet(), track.getArtistFeatureSet());
	}

	@Test
	public void aMediaListenerMayLeaveWhileMediaEventsAreSent() {
		Host.launch(TelveDex.class);
		Host.idleUntilSynced(0);
		// The listener removes itself inside onMediaEvent, while the controller is still
		// dispatching; the test passes as long as the broadcast and the following idle complete
		// without an exception.
		MediaController.INSTANCE.addMediaListener(new MediaListener() {
			public void onMediaEvent(MediaEvent event) {
				MediaController.INSTANCE.removeMediaListener(this);
			}
			public void onFoundNewTracks(List<BaseTrack> tracks) {}
			public void onScanningMediaStoreStarted() {}
			public void onScanningMediaStoreFinished() {}
			public void onProcessingNewTracksStarted() {}
			public void onProcessingNewTracksFinished() {}
		});

		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard")));
		Host.idleUntilSynced(0);
	}

	@Test
	public void theTopViewShowsLoadingAndSyncingProgress() {
		TelveDexTopView top = new TelveDexTopView(RuntimeEnvironment.getApplication());
		// Child 1 of the top view holds the flipper as its first child, and the flipper's second
		// child is the status text; these indexes follow the view's layout order.
		ViewFlipper flipper = (ViewFlipper) ((android.view.ViewGroup) top.getChildAt(1)).getChildAt(0);
		TextView text = (TextView) flipper.getChildAt(1);
		ServiceState state = new ServiceState();

		state.addState(ServiceState.State.SCANNING_MEDIA_STORE);
		top.onStatusEvent(new StatusEvent(state));
		assertEquals("Loading…", text.getText().toString());
		// Displayed child 1 is the status text, shown while loading.
		assertEquals(1, flipper.getDisplayedChild());

		state.addState(ServiceState.State.SYNCING);
		state.setTracksCount(3);
		state.setProfiledTracksCount(1);
		top.onStatusEvent(new StatusEvent(state));
		// With SYNCING added, the text reports profiled over total: 1 of 3.
		assertEquals("Syncing 1 of 3", text.getText().toString());

		state.addState(ServiceState.State.BUILDING_CACHE);
		state.setProfiledTracksInCacheCount(2);
		top.onStatusEvent(new StatusEvent(state));
		// With BUILDING_CACHE and SYNCING both set, the cache text wins and shows the in-cache
		// count, 2.
		assertEquals("Loading track 2", text.getText().toString());

		// Replacing every state with READY flips back to child 0 and clears the text.
		state.setStates(java.util.EnumSet.of(ServiceState.State.READY));
		top.onStatusEvent(new StatusEvent(state));
		assertEquals(0, flipper.getDisplayedChild());
		assertFalse(text.getText().length() > 0);
	}

	/**
	 * Returns the first track whose title matches, failing the test if none does.
	 */
	private static ProfiledTrack track(List<ProfiledTrack> tracks, String title) {
		for (ProfiledTrack track : tracks) {
			if (track.getTitle().equals(title)) {
				return track;
			}
		}
		throw new AssertionError("no track " + title);
	}
}
