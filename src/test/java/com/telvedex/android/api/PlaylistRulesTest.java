/*
 * Tests the playlist model directly under a plain Application, so the app's singletons stay
 * uninitialized except DataController, set up before each test. They cover how FeatureSet parses,
 * validates and measures distance; how PlaylistController builds seed, mood and refresh playlists
 * from a caller's list; and how PlaylistDescriptor rejects builders missing inputs and filters by
 * artist and years. Tracks come from helpers that vary a 34-digit vector per index.
 */
package com.telvedex.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the playlist jobs rest on: FeatureSet, PlaylistDescriptor and PlaylistController. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlaylistRulesTest {

	/**
	 * 34 digits, all within 1 to 6: twelve 1s, six 2s, then four each of 3 to 6; a valid vector
	 * the tests vary.
	 */
	private static final String BASE = "1111111111112222223333444455556666";

	@Before
	public void setUp() {
		DataController.INSTANCE.initialize(RuntimeEnvironment.getApplication());
	}

	@Test
	public void featureSetsReadTheirStringAndByteFormsAndRejectBadValues() {
		FeatureSet fs = new FeatureSet.Builder("1234567123456712345671234567123456").build();
		assertEquals(7, fs.getSensualValue()); // EROTIC, index 13
		assertEquals(4, fs.getTenderValue()); // index 17
		assertEquals(6, fs.getTempoValue()); // TEMPO_FEEL, index 33
		assertEquals(fs, new FeatureSet.Builder(fs.getFeatureValuesAsBytes()).build());

		// Rejected in turn: a 3-digit string, a digit 8, a digit 0, a byte array one short of 34,
		// and an 8 among the five mood values.
		assertThrows(IllegalArgumentException.class, () -> new FeatureSet.Builder("123"));
		assertThrows(IllegalArgumentException.class, () -> new FeatureSet.Builder(BASE.replace('6', '8')));
		assertThrows(IllegalArgumentException.class, () -> new FeatureSet.Builder(BASE.replace('1', '0')));
		assertThrows(IllegalArgumentException.class, () -> new FeatureSet.Builder(new byte[33]));
		assertThrows(IllegalArgumentException.class, () -> new FeatureSet.Builder(8, 1, 1, 1, 1));

		// a set once built keeps its values when its builder goes on
		FeatureSet.Builder builder = new FeatureSet.Builder(2, 2, 2, 2, 2);
		FeatureSet built = builder.build();
		builder.setJoy(5);
		builder.mask(fs);
		// Joy is checked alone and then the whole set, so neither setJoy nor mask may reach the
		// built set.
		assertEquals(2, built.getJoyValue());
		assertEquals(new FeatureSet.Builder(2, 2, 2, 2, 2).build(), built);
	}

	@Test
	public void distanceWeighsEachFeatureAndSkipsUnsetOnes() {
		FeatureSet a = new FeatureSet.Builder(BASE).build();
		// ROCK (index 11, weight 3) from 1 to 5 adds 4^3; JOY (15, weight 2) from 2 to 5 adds 3^2
		FeatureSet b = new FeatureSet.Builder(BASE.substring(0, 11) + "5222" + "5" + BASE.substring(16)).build();
		assertEquals(64 + 9, a.getDistanceTo(b));
		assertEquals(a.getDistanceTo(b), b.getDistanceTo(a));

		// a mood sets five features only; the other 29 add nothing
		FeatureSet mood = new FeatureSet.Builder(2, 2, 2, 2, 6).build();
		// Each of the five values matches BASE, tempo being 6 at index 33, so the distance is 0.
		assertEquals(0, a.getDistanceTo(mood));
		// Tempo one step off adds 1, as 1 raised to any weight is 1.
		assertEquals(1, a.getDistanceTo(new FeatureSet.Builder(2, 2, 2, 2, 5).build()));
	}

	@Test
	public void aSeedPlaylistLeadsWithTheSeedDropsDuplicatesSpacesArtistsAndKeepsItsLength() {
		List<ProfiledTrack> tracks = new ArrayList<ProfiledTrack>();
		for (int i = 0; i < 12; i++) {
			// Artist i % 4 gives each artist 3 tracks, so spacing artists can fill 8 places.
			tracks.add(track(i, "Artist " + (i % 4), "Song " + i, vector(i)));
		}
		// Same artist, title and vector as track 0 under another id, so the playlist must drop one
		// copy.
		tracks.add(track(12, "Artist 0", "Song 0", vector(0))); // the same song again
		ProfiledTrack seed = tracks.get(5);

		List<ProfiledTrack> library = new ArrayList<ProfiledTrack>(tracks);
		Playlist playlist = PlaylistController.INSTANCE.createPlaylistFromSeedTrack(seed, library, 8);
		assertEquals(13, library.size()); // the caller's library keeps both copies

		assertEquals(8, (int) playlist.size());
		assertEquals(seed, playlist.get(0));
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); i++) {
			titles.add(playlist.get(i).getTitle());
			if (i > 0) {
				assertNotEquals(playlist.get(i - 1).getArtist(), playlist.get(i).getArtist());
			}
		}
		// First and last index agree, so Song 0 appears at most once.
		assertEquals(titles.indexOf("Song 0"), titles.lastIndexOf("Song 0"));

		assertTrue(PlaylistController.INSTANCE.createPlaylistFromSeedTrack(seed, new ArrayList<ProfiledTrack>(), 8).isEmpty());
	}

	@Test
	public void aLockedTrackTakesItsPlaceInThePlaylistAndNotInTheCallersLibrary() {
		ProfiledTrack locked = track(1, "Other", "Locked", vector(9));
		// Stored, given profiling data and locked at position 0, since it is not in the library
		// passed in below.
		DataController.INSTANCE.insertTracks(Arrays.<BaseTrack>asList(locked));
		DataController.INSTANCE.updateTracksWithProfilingData(Arrays.asList(locked), 1, 0L);
		DataController.INSTANCE.lockTrackToPosition(locked, 0);
		// one artist only: spacing leaves too few tracks twice, so the unspaced list is used
		List<ProfiledTrack> library = new ArrayList<ProfiledTrack>();
		for (int i = 0; i < 6; i++) {
			library.add(track(10 + i, "Solo", "Song " + i, vector(i)));
		}
		List<ProfiledTrack> before = new ArrayList<ProfiledTrack>(library);

		Playlist playlist = PlaylistController.INSTANCE.createPlaylistFromSeedTrack(library.get(0), library, 8);

		assertEquals("Locked", playlist.get(0).getTitle());
		// The caller's six tracks are all still in its list.
		assertTrue(library.containsAll(before));
	}

	@Test
	public void aMoodPlaylistLeadsWithTheNearestTrackAndARefreshWithTheNextOne() {
		List<ProfiledTrack> tracks = new ArrayList<ProfiledTrack>();
		for (int i = 0; i < 6; i++) {
			tracks.add(track(i, "Artist " + i, "Song " + i, vector(i)));
		}
		// A mood built from track 3's five values, so track 3 is at distance 0 from it.
		FeatureSet nearTrack3 = new FeatureSet.Builder(tracks.get(3).getFeatureSet().getSensualValue(),
				tracks.get(3).getFeatureSet().getTenderValue(), tracks.get(3).getFeatureSet().getJoyValue(),
				tracks.get(3).getFeatureSet().getAggressionValue(), tracks.get(3).getFeatureSet().getTempoValue()).build();

		Playlist playlist = PlaylistController.INSTANCE.createPlaylistFromFeatureSet(nearTrack3, tracks, 5);
		assertEquals("Song 3", playlist.get(0).getTitle());

		PlaylistController.INSTANCE.resetRefreshState();
		// Offset 1 with the same seed and mood must lead with some track other than the nearest.
		Playlist refreshed = PlaylistController.INSTANCE.createPlaylistFromRenew(tracks.get(3), nearTrack3, 1, tracks, 5);
		assertNotEquals("Song 3", refreshed.get(0).getTitle());
		assertTrue(PlaylistController.INSTANCE.createPlaylistFromFeatureSet(nearTrack3, tracks, 0).isEmpty());
	}

	@Test
	public void descriptorsNeedTheirInputsAndFilterByTheirConstraints() {
		// Each algorithm needs its input: FEATURE_SET and SEED fail with none, and
		// FEATURE_SET_WITH_OFFSET fails with a seed alone.
		assertThrows(IllegalArgumentException.class,
				() -> new PlaylistDescriptor.Builder(PlaylistDescriptor.Algorithm.FEATURE_SET).build());
		assertThrows(IllegalArgumentException.class,
				() -> new PlaylistDescriptor.Builder(PlaylistDescriptor.Algorithm.SEED).build());
		ProfiledTrack seed = track(0, "Abba", "Waterloo", vector(0));
		assertThrows(IllegalArgumentException.class, () -> new PlaylistDescriptor.Builder(
				PlaylistDescriptor.Algorithm.FEATURE_SET_WITH_OFFSET).addSeed(seed).build());

		List<ProfiledTrack> tracks = Arrays.asList(seed, track(1, "ABBA", "Fernando", vector(1)),
				track(2, "Queen", "Innuendo", vector(2)));
		PlaylistDescriptor.Builder builder = new PlaylistDescriptor.Builder(PlaylistDescriptor.Algorithm.SEED);
		// The artist constraint is lower-case while the tracks use Abba and ABBA; 2000 to 2020
		// covers the 2010 passed for every track.
		builder.addSeed(seed).addArtistConstraint("abba").addTimeFrameConstraint(new PlaylistDescriptor.TimeFrame(2000, 2020));
		Playlist playlist = builder.build().applyTo(tracks);

		// Both Abba tracks pass, so the artist match ignores case; Queen is left out.
		assertEquals(2, (int) playlist.size());
		for (ProfiledTrack track : playlist) {
			assertFalse(track.getArtist().equals("Queen"));
		}
		assertTrue(new PlaylistDescriptor.Builder(PlaylistDescriptor.Algorithm.SEED).addSeed(seed)
				.addTimeFrameConstraint(new PlaylistDescriptor.TimeFrame(1990, 1999)).build().applyTo(tracks).isEmpty());
	}

	/** A 34-digit feature vector that moves further from vector(0) as i grows. */
	private static String vector(int i) {
		char[] digits = BASE.toCharArray();
		// Raises indexes 12 to 17 in turn, one per step below i: steps 0 to 5 write 3, 6 to 11
		// write 4, capped at 7. For i = 2, indexes 12 and 13 become 3.
		for (int k = 0; k < i && k < digits.length; k++) {
			digits[12 + (k % 6)] = (char) ('1' + Math.min(6, k / 6 + 2));
		}
		// Tempo cycles through 1 to 7 with i, so vector(2) ends in 3 and vector(7) in 1.
		digits[33] = (char) ('1' + i % 7);
		return new String(digits);
	}

	private static ProfiledTrack track(long id, String artist, String title, String vector) {
		FeatureSet fs = new FeatureSet.Builder(vector).build();
		// The lower-cased artist's hashCode goes in as a long, so artists differing only in case
		// share that value; the one vector fills both feature-set arguments.
		return new ProfiledTrack(id, id, id, title, artist, "Album", "", 2010, "200", "/music/" + id, "", 100 + id,
				(long) artist.toLowerCase().hashCode(), fs, fs, 1, 1);
	}
}
