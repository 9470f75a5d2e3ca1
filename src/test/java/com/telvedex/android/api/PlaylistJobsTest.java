/*
 * Tests that work the main screen as a user would, through slider touches, row icons, context
 * menus, option menu items and confirmation dialogs, then check the playlist ApplicationController
 * holds and what the list and dialogs show. Playlist work finishes on the main looper, so each
 * action is followed by Host.idleUntil with a condition and a time limit instead of an immediate
 * assertion.
 */
package com.telvedex.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.telvedex.android.paid.ApplicationController;
import com.telvedex.android.paid.R;
import com.telvedex.android.paid.Search;
import com.telvedex.android.paid.TelveDex;
import com.telvedex.android.paid.TelveDexSliderMenuView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The playlist jobs, run from the main screen on a synced library of 12 tracks by 4 artists. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, qualifiers = "w320dp-h800dp")
public class PlaylistJobsTest {

	private TelveDex main;
	private TelveDexSliderMenuView sliders;

	@Before
	public void setUp() {
		// Committed before the library syncs and the screen launches, so the screen starts with
		// playlists of 8 tracks, which the size checks below depend on, and with slider animation
		// off.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("playlistLength", "8").putBoolean("show_slider_animation", false).commit();
		// Track i goes to artist i % 4, giving each of the 4 artists exactly 3 tracks; the helper
		// returns only when all 12 are cached.
		Host.syncedLibrary(12, 4);
		main = Host.launch(TelveDex.class);
		sliders = (TelveDexSliderMenuView) main.findViewById(R.id.TelveDexSliderMenu);
	}

	@After
	public void tearDown() {
		// Runs even when a test fails, so the next test starts from reset singletons and an empty
		// cache.
		Host.stop();
	}

	@Test
	public void releasingASliderMakesAMoodPlaylistThatPlays() {
		// The sensual slider is the first child of the menu's second child; dragging it from y 100
		// up to 20 and releasing at 0 should leave it at 7, the top value.
		View sensual = ((ViewGroup) sliders.getChildAt(1)).getChildAt(0);
		touch(sensual, MotionEvent.ACTION_DOWN, 100);
		touch(sensual, MotionEvent.ACTION_MOVE, 20);
		touch(sensual, MotionEvent.ACTION_UP, 0);
		Host.idleUntil("a mood playlist", () -> playlist().size() == 8, 5000);

		FeatureSet mood = sliders.getFeatureSetFromSliders();
		assertEquals(7, mood.getSensualValue());
		// The lowest distance from the mood over every cached track; ties are allowed, so only the
		// lead track's distance is compared, not which track it is.
		int nearest = Integer.MAX_VALUE;
		for (ProfiledTrack track : CacheController.INSTANCE.getProfiledTracks()) {
			nearest = Math.min(nearest, track.getFeatureSet().getDistanceTo(mood));
		}
		assertEquals(nearest, playlist().get(0).getFeatureSet().getDistanceTo(mood));
		assertEquals(8, main.getListView().getCount());
		assertTrue(ApplicationController.INSTANCE.isPlaying());

		// a pause by the user stays over the next playlist
		ApplicationController.INSTANCE.togglePlayPause();
		// A press and release at y 400 with no move sets the slider to 1, the bottom value; the
		// wait also needs playlist creation to have ended before play state is checked.
		touch(sensual, MotionEvent.ACTION_DOWN, 400);
		touch(sensual, MotionEvent.ACTION_UP, 400);
		Host.idleUntil("another mood playlist", () -> sliders.getFeatureSetFromSliders().getSensualValue() == 1
				&& !Host.serviceState().getStates().contains(ServiceState.State.CREATING_PLAYLIST), 5000);
		assertFalse(ApplicationController.INSTANCE.isPlaying());
	}

	@Test
	public void aRowsSeedIconMakesASeedPlaylistAndMovesTheSliders() {
		ApplicationController.INSTANCE.requestPlaylistFromSeedTrack(CacheController.INSTANCE.getProfiledTracks().get(0));
		// More than 3 child rows must exist before row(2) below can be found.
		Host.idleUntil("a playlist", () -> main.getListView().getChildCount() > 3, 5000);
		ProfiledTrack seed = playlist().get(2);

		// The first seed click shows a confirmation dialog instead of acting at once.
		row(2).findViewById(R.id.Seed).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.SeedDialogTitle), shadowOf(dialog).getTitle());
		((CheckBox) dialog.findViewById(R.id.check_box)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil("the seed playlist", () -> playlist().get(0).getTID() == seed.getTID(), 5000);
		assertEquals(seed.getFeatureSet().getSensualValue(), sliders.getFeatureSetFromSliders().getSensualValue());
		assertEquals(seed.getFeatureSet().getTempoValue(), sliders.getFeatureSetFromSliders().getTempoValue());

		// "do not show again": the next seed goes straight on
		ProfiledTrack next = playlist().get(1);
		row(1).findViewById(R.id.Seed).performClick();
		// No new dialog: the latest dialog is still the first one, so the ticked box skipped the
		// confirmation.
		assertSame(dialog, ShadowDialog.getLatestDialog());
		Host.idleUntil("the second seed playlist", () -> playlist().get(0).getTID() == next.getTID(), 5000);
	}

	@Test
	public void refreshMakesAPlaylistFromTheNextTrackNearTheSeedOrNothingWithoutOne() {
		// Menu item 2 is refresh; with no seed yet it ends without making a playlist.
		shadowOf(main).clickMenuItem(2);
		Host.idleUntil("the service", () -> !Host.serviceState().getStates().contains(ServiceState.State.CREATING_PLAYLIST), 2000);
		assertTrue(playlist().isEmpty());

		ProfiledTrack seed = CacheController.INSTANCE.getProfiledTracks().get(0);
		ApplicationController.INSTANCE.requestPlaylistFromSeedTrack(seed);
		Host.idleUntil("a playlist", () -> playlist().size() == 8, 5000);
		shadowOf(main).clickMenuItem(2);
		// After a seeded playlist, refresh must lead with a track other than the seed.
		Host.idleUntil("the refreshed playlist", () -> playlist().get(0).getTID() != seed.getTID(), 5000);
	}

	@Test
	public void removingThePlayingTrackGoesOnWithTheNext() {
		seedPlaylist();
		ProfiledTrack second = playlist().get(1);

		contextMenu(0, 0);

		assertEquals(7, (int) playlist().size());
		// The same instance that was second becomes current, and playback resumes with it.
		assertSame(second, ApplicationController.INSTANCE.getCurrentPlayingTrack());
		Host.idleUntil("the next track to play", ApplicationController.INSTANCE::isPlaying, 5000);
	}

	@Test
	public void excludedTracksAndArtistsLeaveThisAndLaterPlaylists() {
		seedPlaylist();
		ProfiledTrack track = playlist().get(3);
		// Entry 1 excludes the track; its confirmation is answered with do-not-show-again ticked.
		contextMenu(3, 1);
		confirm(R.string.ExcludeTrackDialogTitle, true);
		assertFalse(titles(playlist()).contains(track.getTitle()));
		// The excluded track is recorded, not only dropped from this list.
		assertEquals(track.getTID(), ApplicationController.INSTANCE.getExcludedTracks().get(0).getTID());

		String artist = playlist().get(1).getArtist();
		// Entry 2 excludes the row's artist, confirmed without ticking the box.
		contextMenu(1, 2);
		confirm(R.string.ExcludeArtistDialogTitle, false);
		assertFalse(artists(playlist()).contains(artist));
		assertTrue(ApplicationController.INSTANCE.getExcludedArtists().containsKey(artist));

		// the track dialog is off now; later playlists leave both out
		int size = playlist().size();
		// The menu is still the latest dialog, so excluding a track now skips confirmation, while
		// the playlist still loses one track.
		assertSame(contextMenu(0, 1), ShadowDialog.getLatestDialog());
		assertEquals(size - 1, (int) playlist().size());
		// A fresh playlist from the list's first track must also leave out the excluded title and
		// artist.
		ApplicationController.INSTANCE.requestPlaylistFromSeedTrack(playlist().get(0));
		Host.idleUntil("a new playlist", () -> !Host.serviceState().getStates().contains(ServiceState.State.CREATING_PLAYLIST), 5000);
		assertFalse(titles(playlist()).contains(track.getTitle()));
		assertFalse(artists(playlist()).contains(artist));
	}

	@Test
	public void aLockedTrackKeepsItsPositionUntilUnlocked() {
		seedPlaylist();
		ProfiledTrack track = playlist().get(5);
		// Entry 3 locks the track to its position, which the row shows with its lock icon.
		contextMenu(5, 3);
		confirm(R.string.LockTrackToPlaylistDialogTitle, true);
		assertTrue(playlist().get(5).isLocked());
		assertEquals(View.VISIBLE, row(5).findViewById(R.id.Lock).getVisibility());

		// The wait expects the cached track at index 7 to be Song 8, so a different playlist is
		// known to have arrived.
		ApplicationController.INSTANCE.requestPlaylistFromSeedTrack(CacheController.INSTANCE.getProfiledTracks().get(7));
		Host.idleUntil("a new playlist", () -> playlist().get(0).getTitle().equals("Song 8"), 5000);
		assertEquals(track.getTID(), playlist().get(5).getTID());
		assertTrue(playlist().get(5).isLocked());

		// Entry 3 on a locked row unlocks it with no confirmation, the box having been ticked.
		contextMenu(5, 3);
		assertFalse(playlist().get(5).isLocked());
		assertTrue(ApplicationController.INSTANCE.getLockedTracks().isEmpty());
	}

	@Test
	public void unlockAllUnlocksEveryLockedTrack() {
		seedPlaylist();
		// The first lock is confirmed with the box ticked, so the second needs no confirm call.
		contextMenu(1, 3);
		confirm(R.string.LockTrackToPlaylistDialogTitle, true);
		contextMenu(4, 3);
		assertEquals(2, ApplicationController.INSTANCE.getLockedTracks().size());

		shadowOf(main).clickMenuItem(7);

		assertFalse(playlist().get(1).isLocked());
		assertFalse(playlist().get(4).isLocked());
		assertTrue(ApplicationController.INSTANCE.getLockedTracks().isEmpty());
	}

	@Test
	public void aPlaylistIsSavedOpenedFromTheBrowserAndDeleted() {
		shadowOf(main).clickMenuItem(0);
		assertEquals(main.getString(R.string.SavePlaylistEmptyTitle),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

		seedPlaylist();
		List<String> saved = titles(playlist());
		shadowOf(main).clickMenuItem(0);
		AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
		// The suggested name is the first track's artist and title joined by a spaced hyphen.
		String name = playlist().get(0).getArtist() + " - " + playlist().get(0).getTitle();
		assertEquals(name, ((EditText) save.findViewById(R.id.name)).getText().toString());
		save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil("the save dialog to close", () -> !save.isShowing(), 2000);
		assertEquals(java.util.Arrays.asList(name), ApplicationController.INSTANCE.getSavedPlaylists());

		// Another playlist must replace the saved one before it is opened, or restoring it would
		// prove nothing.
		ApplicationController.INSTANCE.requestPlaylistFromSeedTrack(CacheController.INSTANCE.getProfiledTracks().get(6));
		Host.idleUntil("another playlist", () -> !titles(playlist()).equals(saved), 5000);
		shadowOf(main).clickMenuItem(1);
		// Menu item 1 starts the browser; its intent is launched by hand, as Robolectric only
		// records started activities.
		Search browser = Host.launch(Search.class, shadowOf(main).getNextStartedActivity());
		shadowOf(browser.getListView()).performItemClick(0);
		assertEquals(TelveDex.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
		Host.idleUntil("the saved playlist", () -> titles(playlist()).equals(saved), 5000);
		Host.idleUntil("it to play", ApplicationController.INSTANCE::isPlaying, 5000);

		ListView list = browser.getListView();
		list.getChildAt(0).showContextMenu();
		// Item 0 of a saved row's menu deletes it, leaving the list with one header view.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Host.idleUntil("the playlist to go", () -> ApplicationController.INSTANCE.getSavedPlaylists().isEmpty(), 2000);
		assertEquals(1, list.getHeaderViewsCount());
		// the "no saved playlists" line has the menu too; its Delete deletes nothing
		list.getChildAt(0).showContextMenu();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertFalse(browser.isFinishing());
	}

	/**
	 * Waits for 8 tracks, more than 5 rows and playback, so callers can use rows 0 to 5 at once.
	 */
	private void seedPlaylist() {
		ApplicationController.INSTANCE.requestPlaylistFromSeedTrack(CacheController.INSTANCE.getProfiledTracks().get(0));
		Host.idleUntil("a playlist that plays", () -> {
			return playlist().size() == 8 && main.getListView().getChildCount() > 5 && ApplicationController.INSTANCE.isPlaying();
		}, 5000);
	}

	/** Long-presses a row and picks an entry of its context menu. */
	private AlertDialog contextMenu(int position, int entry) {
		row(position).showContextMenu();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(menu).clickOnItem(entry);
		Host.idleUntil("the menu to close", () -> !menu.isShowing(), 2000);
		// The menu is returned so callers can check whether a confirmation followed it.
		return menu;
	}

	/** Answers OK to the confirmation dialog, ticking "do not show again" or not. */
	private void confirm(int title, boolean doNotShowAgain) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(title), shadowOf(dialog).getTitle());
		((CheckBox) dialog.findViewById(R.id.check_box)).setChecked(doNotShowAgain);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil("the dialog to close", () -> !dialog.isShowing(), 2000);
	}

	private static List<String> titles(Playlist playlist) {
		return values(playlist, ProfiledTrack::getTitle);
	}

	private static List<String> artists(Playlist playlist) {
		return values(playlist, ProfiledTrack::getArtist);
	}

	private static List<String> values(Playlist playlist, java.util.function.Function<ProfiledTrack, String> value) {
		List<String> values = new java.util.ArrayList<String>();
		for (ProfiledTrack track : playlist) {
			values.add(value.apply(track));
		}
		return values;
	}

	private Playlist playlist() {
		return ApplicationController.INSTANCE.getCurrentPlaylist();
	}

	private View row(int position) {
		ListView list = main.getListView();
		// List children are only the visible rows, so the adapter position is shifted by the first
		// visible position.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
	}
}
