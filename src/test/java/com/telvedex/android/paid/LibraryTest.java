/*
 * Checks library-wide behaviour from the paid UI. One test reads the Help screen's track counts
 * after a sync; the other ejects the SD card while a playlist plays and then mounts it again. Both
 * add tracks through Host, launch TelveDex and wait for the sync before acting.
 */
package com.telvedex.android.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.telvedex.android.api.Host;
import com.telvedex.android.api.HostApplication;
import com.telvedex.android.api.ServiceState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class LibraryTest {

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void helpShowsTheTrackCounts() {
		Host.addTrack(1, "Alpha", "One", "First", 1, 200000);
		Host.addTrack(2, "Beta", "Two", "Second", 2, 200000);
		// The "<unknown>" memo counts toward the total but stays unprofiled, so only two tracks
		// sync, and Help shows 3 total, 2 profiled and 1 unprofiled.
		Host.addTrack(3, "<unknown>", "Memo", "Memos", 3, 200000);
		Host.launch(TelveDex.class);
		Host.idleUntilSynced(2);

		Help help = Host.launch(Help.class);
		// The counts fill in after Help launches, so the test waits on the total before reading
		// the other two.
		Host.idleUntil("the counts", () -> text(help, R.id.total_tracks).equals("3"), 5000);

		assertEquals("2", text(help, R.id.total_profiled_tracks));
		assertEquals("1", text(help, R.id.total_unprofiled_tracks));
	}

	@Test
	public void removingTheSdCardStopsEverythingAndMountingItInitializesAgain() {
		Host.addTrack(1, "Alpha", "One", "First", 1, 200000);
		Host.addTrack(2, "Beta", "Two", "Second", 2, 200000);
		TelveDex main = Host.launch(TelveDex.class);
		Host.idleUntilSynced(2);
		// Seeding from the first profiled track builds a two-track playlist that starts playing.
		ApplicationController.INSTANCE.requestPlaylistFromSeedTrack(ApplicationController.INSTANCE.getProfiledTracks().get(0));
		Host.idleUntil("a playlist", () -> main.getListView().getCount() == 2, 5000);
		assertTrue(ApplicationController.INSTANCE.isPlaying());

		// The storage state is set before the broadcast is sent, so it already reads as removed
		// when the eject is handled.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
		Host.idleUntil("the no SD card dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& main.getString(R.string.NoSDCardDialogTitle).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()), 5000);

		// Ejecting clears the playlist view, stops playback and empties the profiled tracks.
		assertEquals(0, main.getListView().getCount());
		assertFalse(ApplicationController.INSTANCE.isPlaying());
		assertEquals(0, ApplicationController.INSTANCE.getProfiledTracks().size());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		// Mounting runs initialization again, and the same two tracks sync.
		Host.idleUntilSynced(2);
		// MEDIA_EJECTED must be gone from the service state once the card is mounted.
		assertFalse(Host.serviceState().getStates().contains(ServiceState.State.MEDIA_EJECTED));
		// Robolectric's removeDialog forgets the dialog without dismissing it
		assertEquals(null, shadowOf(main).getDialogById(DialogManager.DialogType.NO_SDCARD.getValue()));
	}

	/**
	 * Returns the text shown by the activity's TextView with this id.
	 */
	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
