/*
 * Drives the Search browser opened from TelveDex's search button over a small synced library. The
 * tests check list order, drill-down into artists and albums, seeding a playlist, re-including
 * excluded tracks and artists, empty-list headers and cover art. The helpers chain: open clicks a
 * top-bar view or a list row and launches the Search activity that click started. items reads the
 * adapter past its header rows, and header renders the first header view. main is set by library
 * or by the empty-list test and used by the rest.
 */
package com.telvedex.android.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvedex.android.api.Host;
import com.telvedex.android.api.HostApplication;
import com.telvedex.android.api.ProfiledTrack;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, qualifiers = "w320dp-h800dp")
public class BrowseTest {

	private TelveDex main;

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void theBrowserSortsItsListsDrillsDownAndSeedsAPlaylist() {
		library();
		Search browser = open(main, TelveDexTopView.SEARCH_BUTTON_ID);
		// The top-level browser lists six categories in this order; the later tests open them by
		// index, 0 to 5.
		assertEquals(Arrays.asList("Tracks", "Artists", "Albums", "Playlists", "Excluded tracks", "Excluded artists"),
				items(browser));

		Search tracks = open(browser, 0);
		// Titles sort alphabetically ignoring case, so apple comes before Banana and cherry before
		// date; artists likewise put Alpha before beta.
		assertEquals(Arrays.asList("apple", "Banana", "cherry", "date"), items(tracks));
		Search artists = open(browser, 1);
		assertEquals(Arrays.asList("Alpha", "beta"), items(artists));
		// Row 0 of artists is Alpha, whose tracks are Banana and cherry; row 0 of albums is north,
		// holding apple and Banana.
		assertEquals(Arrays.asList("Banana", "cherry"), items(open(artists, 0)));
		Search albums = open(browser, 2);
		assertEquals(Arrays.asList("north", "South"), items(albums));
		assertEquals(Arrays.asList("apple", "Banana"), items(open(albums, 0)));

		// Row 2 is cherry; clicking it returns to TelveDex and seeds a playlist that starts with
		// cherry.
		shadowOf(tracks.getListView()).performItemClick(2);
		Intent back = shadowOf(tracks).getNextStartedActivity();
		assertEquals(TelveDex.class.getName(), back.getComponent().getClassName());
		Host.idleUntil("the seed playlist", () -> ApplicationController.INSTANCE.getCurrentPlaylist().size() > 0
				&& ApplicationController.INSTANCE.getCurrentPlaylist().get(0).getTitle().equals("cherry"), 5000);
	}

	@Test
	public void tappingAnExcludedTrackOrArtistIncludesItAgain() {
		library();
		ProfiledTrack apple = track("apple");
		ApplicationController.INSTANCE.requestPlaylistFromSeedTrack(apple);
		// The library has four tracks, so a full playlist from the seed holds four.
		Host.idleUntil("a playlist", () -> ApplicationController.INSTANCE.getCurrentPlaylist().size() == 4, 5000);
		ApplicationController.INSTANCE.excludeTrack(0);
		ApplicationController.INSTANCE.excludeArtist(indexOf("Alpha"));
		// Excluding the seed apple at index 0 and the artist Alpha, which removes Banana and
		// cherry, leaves only date.
		assertEquals(1, ApplicationController.INSTANCE.getProfiledTracks().size());

		Search browser = open(main, TelveDexTopView.SEARCH_BUTTON_ID);
		Search excludedTracks = open(browser, 4);
		assertEquals(Arrays.asList("apple"), items(excludedTracks));
		// Tapping the only excluded track includes it again, so the list empties and its header
		// shows the missing text.
		shadowOf(excludedTracks.getListView()).performItemClick(0);
		assertEquals(header(excludedTracks), excludedTracks.getString(R.string.MissingExcludedTracks));

		Search excludedArtists = open(browser, 5);
		assertEquals(Arrays.asList("Alpha"), items(excludedArtists));
		shadowOf(excludedArtists.getListView()).performItemClick(0);
		assertEquals(header(excludedArtists), excludedArtists.getString(R.string.MissingExcludedArtists));

		// Both inclusions bring back all four profiled tracks, so a new playlist can again reach
		// four.
		assertEquals(4, ApplicationController.INSTANCE.getProfiledTracks().size());
		ApplicationController.INSTANCE.requestPlaylistFromSeedTrack(track("Banana"));
		Host.idleUntil("a playlist with them back", () -> ApplicationController.INSTANCE.getCurrentPlaylist().size() == 4, 5000);
	}

	@Test
	public void emptyListsShowTheirMissingText() {
		// No tracks were added, so every browser list is empty.
		Host.idleUntilSynced(0);
		main = Host.launch(TelveDex.class);
		Search browser = open(main, TelveDexTopView.SEARCH_BUTTON_ID);
		// The missing-text strings follow the browser's six categories in order, so index i pairs
		// each list with its expected header.
		int[] missing = { R.string.MissingTracks, R.string.MissingArtists, R.string.MissingAlbums, R.string.MissingPlaylists,
				R.string.MissingExcludedTracks, R.string.MissingExcludedArtists };
		for (int i = 0; i < missing.length; i++) {
			Search list = open(browser, i);
			assertEquals(list.getString(missing[i]), header(list));
		}
	}

	@Test
	public void coverArtLoadsIntoTheRowsOfAlbumsThatHaveIt() throws Exception {
		File cover = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cover.png");
		// Writes a 200 by 200 PNG into the app's files directory, which is then registered as the
		// art for album 1.
		ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", cover);
		library();
		Host.mediaStore().putAlbumArt(1, cover);

		Search tracks = open(open(main, TelveDexTopView.SEARCH_BUTTON_ID), 0);
		ListView list = tracks.getListView();
		// Row 0 is apple on album 1; its art arrives after the list is shown, so the test waits
		// for it to replace the placeholder.
		Host.idleUntil("the cover", () -> art(list, 0) != R.drawable.no_coverart, 5000);
		assertEquals(-1, art(list, 1)); // Banana, album north too
		assertEquals(R.drawable.no_coverart, art(list, 2)); // cherry, album South
	}

	/** apple, Banana (Alpha, north), cherry, date (beta, South), synced. */
	private void library() {
		// Tracks are added out of title order, so only the browser's sorting can put apple first.
		Host.addTrack(1, "beta", "date", "South", 2, 200000);
		Host.addTrack(2, "Alpha", "Banana", "north", 1, 200000);
		Host.addTrack(3, "beta", "apple", "north", 1, 200000);
		Host.addTrack(4, "Alpha", "cherry", "South", 2, 200000);
		Host.idleUntilSynced(4);
		// main is launched only after all four tracks have synced.
		main = Host.launch(TelveDex.class);
	}

	private static int art(ListView list, int row) {
		// getChildAt only covers rows that are laid out, so the row must be on screen; the image
		// is found by the CoverArt id.
		ImageView image = (ImageView) list.getChildAt(row).findViewById(R.id.CoverArt);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Finds a profiled track by title in the application controller, failing if it is absent.
	 */
	private static ProfiledTrack track(String title) {
		for (ProfiledTrack track : ApplicationController.INSTANCE.getProfiledTracks()) {
			if (track.getTitle().equals(title)) {
				return track;
			}
		}
		throw new AssertionError(title);
	}

	/**
	 * Returns the playlist position of the first track by the artist, which is the index that
	 * excludeArtist is called with.
	 */
	private static int indexOf(String artist) {
		List<ProfiledTrack> playlist = ApplicationController.INSTANCE.getCurrentPlaylist().asList();
		for (int i = 0; i < playlist.size(); i++) {
			if (playlist.get(i).getArtist().equals(artist)) {
				return i;
			}
		}
		throw new AssertionError(artist);
	}

	/** Clicks a view of the top bar, or a row of a browser list, and opens the browser it starts. */
	private static Search open(android.app.Activity from, int idOrRow) {
		// A Search activity gets a row click at that position, while any other activity gets a
		// click on the view with that id, so idOrRow is read according to the activity's type.
		if (from instanceof Search) {
			shadowOf(((Search) from).getListView()).performItemClick(idOrRow);
		} else {
			from.findViewById(idOrRow).performClick();
		}
		// The click only records the started intent; that intent is then used to launch the Search
		// activity that is returned.
		return Host.launch(Search.class, shadowOf(from).getNextStartedActivity());
	}

	private static List<String> items(Search browser) {
		ListAdapter adapter = browser.getListView().getAdapter();
		List<String> items = new ArrayList<String>();
		// The adapter's positions include the header views, so reading starts after them; each row
		// is either a ProfiledTrack, read by title, or a plain string.
		for (int i = browser.getListView().getHeaderViewsCount(); i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			items.add(item instanceof ProfiledTrack ? ((ProfiledTrack) item).getTitle() : (String) item);
		}
		return items;
	}

	private static String header(Search browser) {
		ListView list = browser.getListView();
		// The missing text lives in a header view, so a list with no headers fails here; adapter
		// position 0 is the first header.
		assertTrue(list.getHeaderViewsCount() > 0);
		View header = list.getAdapter().getView(0, null, list);
		return ((TextView) header.findViewById(android.R.id.text1)).getText().toString();
	}
}
