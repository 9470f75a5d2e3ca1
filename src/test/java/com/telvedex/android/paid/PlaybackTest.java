/*
 * Drives the player through the app's controller, the main screen, the player service, the phone
 * state, the home-screen widget and media-button broadcasts. It checks the playing index, the
 * views, the notification and the intents that get sent. Every test starts from the state setUp
 * builds: a synced library, a five-track seed playlist already playing, and the main list showing
 * five rows. Most checks read the playing index through a binder made on the player service. Each
 * input is followed by a Host.idleUntil call before the assertions run.
 */
package com.telvedex.android.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvedex.android.api.Host;
import com.telvedex.android.api.HostApplication;
import com.telvedex.android.api.Playlist;
import com.telvedex.android.api.WidgetHost;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Playback, phone calls, the widget, headset buttons and scrobbling on a synced library. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class, qualifiers = "w320dp-h800dp", shadows = WidgetHost.class)
public class PlaybackTest {

	/**
	 * Robolectric application, used for preferences and system services, and as the source of the
	 * shadow's records of started services and broadcasts.
	 */
	private Application app;
	/**
	 * Main screen launched in setUp; its list, buttons and texts are what the tests read.
	 */
	private TelveDex main;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The length is stored as a string. "5" gives the five-track playlist that the wait below
		// checks, so valid indexes in the tests run from 0 to 4.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("playlistLength", "5").commit();
		// Built before the main screen is launched; getProfiledTracks below needs at least one
		// entry to seed from.
		Host.syncedLibrary(6, 3);
		main = Host.launch(TelveDex.class);
		// Seeds from the first profiled track. The wait then polls for up to 5000 ms until the
		// playlist has five tracks, the list shows five rows and playback runs.
		ApplicationController.INSTANCE.requestPlaylistFromSeedTrack(ApplicationController.INSTANCE.getProfiledTracks().get(0));
		Host.idleUntil("a playlist that plays", () -> playlist().size() == 5 && main.getListView().getChildCount() == 5
				&& ApplicationController.INSTANCE.isPlaying(), 5000);
	}

	@After
	public void tearDown() {
		Host.stop();
		// Passing null makes TimeZone go back to the JVM's own default, undoing any zone a test
		// set.
		TimeZone.setDefault(null);
	}

	@Test
	public void tappingARowPlaysItAndTheControlsMoveThroughThePlaylist() {
		// The expected duration text below is built by integer division alone, so any zone offset
		// in the app's formatting would make that check fail.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // half an hour off UTC
		ListView list = main.getListView();
		// Clicking position 2 picks the third track. The wait needs both the index and a running
		// player before it ends.
		shadowOf(list).performItemClick(2);
		Host.idleUntil("row 2 to play", () -> playing() == 2 && ApplicationController.INSTANCE.isPlaying(), 5000);
		// The playing row's background must be a ColorDrawable of exactly this ARGB value.
		assertEquals(0xFF2F2C39, ((ColorDrawable) list.getChildAt(2).getBackground()).getColor());
		// getCreatedFromResId tells which drawable resource the toggle shows: the pause image
		// while playing.
		assertEquals(R.drawable.button_pause, shadowOf(((ImageView) main.findViewById(R.id.player_toggle_play)).getDrawable()).getCreatedFromResId());
		// The player service's last foreground notification must carry "artist - title" of the
		// playing track as its text.
		Notification notification = shadowOf(Host.player()).getLastForegroundNotification();
		assertEquals(playlist().get(2).getArtist() + " - " + playlist().get(2).getTitle(),
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Pausing must stop playback and leave the foreground at once. The icon may change later,
		// which is why only the icon is polled.
		click(R.id.player_toggle_play);
		assertFalse(ApplicationController.INSTANCE.isPlaying());
		assertTrue(shadowOf(Host.player()).isForegroundStopped());
		Host.idleUntil("the play button", () -> R.drawable.button_play == shadowOf(
				((ImageView) main.findViewById(R.id.player_toggle_play)).getDrawable()).getCreatedFromResId(), 2000);
		// The second click resumes; restarting may take time, so it is polled for up to 5000 ms.
		click(R.id.player_toggle_play);
		Host.idleUntil("playing again", ApplicationController.INSTANCE::isPlaying, 5000);

		// Next and previous are checked right after the click helper returns: the index goes from
		// 2 to 3 and back.
		click(R.id.player_next);
		assertEquals(3, playing());
		click(R.id.player_previous);
		assertEquals(2, playing());

		// the status fills the texts and the seek bar; the bar seeks in proportion
		SeekBar seeker = (SeekBar) main.findViewById(R.id.seeker);
		// Calls the seek listener directly with fromUser true at half the bar's maximum. The
		// player must then sit within 1000 ms of half the duration; a 200000 ms track, for
		// example, lands near 100000 ms.
		ApplicationController.INSTANCE.onProgressChanged(seeker, seeker.getMax() / 2, true);
		int duration = TelveDexPlayerService.mediaPlayer.getDuration();
		Host.idleUntil("the seek", () -> Math.abs(duration / 2 - TelveDexPlayerService.mediaPlayer.getCurrentPosition()) < 1000, 2000);
		// The duration text reads "0:0" until a status update fills it.
		Host.idleUntil("the status", () -> !text(R.id.text_duration).equals("0:0"), 5000);
		// Minutes and seconds are joined with no zero padding. 200000 ms gives 200000/60000 = 3
		// and 200000/1000%60 = 20, so "3:20"; 65000 ms gives "1:5".
		assertEquals(duration / 60000 + ":" + duration / 1000 % 60, text(R.id.text_duration));
		// The int arguments widen to the double overload, so the bar may be up to 2 steps away
		// from half its maximum.
		assertEquals(seeker.getMax() / 2, seeker.getProgress(), 2);
	}

	@Test
	public void nextWrapsToTheFirstTrackPreviousStopsAtItAndPlayTrackIgnoresBadIndexes() {
		// From the last index, 4, next wraps to 0. Previous at 0 stays at 0 rather than wrapping.
		ApplicationController.INSTANCE.playTrack(4);
		ApplicationController.INSTANCE.nextTrackPlayer();
		assertEquals(0, playing());
		ApplicationController.INSTANCE.prevTrackPlayer();
		assertEquals(0, playing());
		// Index 5 equals the playlist size and -1 is negative; neither call may change the track
		// at index 0.
		ApplicationController.INSTANCE.playTrack(5);
		ApplicationController.INSTANCE.playTrack(-1);
		assertEquals(0, playing());

		// the last two tracks go while the last one is paused: previous goes to the new last one
		ApplicationController.INSTANCE.playTrack(4);
		// The removals happen while playback is paused. Removing 4 and then 3 leaves three tracks,
		// so previous must land on 2, the new last index.
		ApplicationController.INSTANCE.togglePlayPause();
		ApplicationController.INSTANCE.removeTrackFromCurrentPlaylist(4);
		ApplicationController.INSTANCE.removeTrackFromCurrentPlaylist(3);
		ApplicationController.INSTANCE.prevTrackPlayer();
		assertEquals(2, playing());
	}

	@Test
	public void aCallPausesAndItsEndResumesButAUsersPauseStays() {
		// The assertions follow each setCallState call with no wait, so the pause and the resume
		// must already be done by the time it returns.
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(ApplicationController.INSTANCE.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(ApplicationController.INSTANCE.isPlaying());

		// A pause the user made before the call must outlast it: after ringing and then idle,
		// playback stays off.
		ApplicationController.INSTANCE.togglePlayPause();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(ApplicationController.INSTANCE.isPlaying());
	}

	@Test
	public void theWidgetShowsTheCurrentTrackAndItsButtonsReachThePlayer() {
		// Adding a widget leads to started-service intents. They are handed to the player before
		// the view is read, and the view must show the playlist's first track.
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		int id = shadowOf(widgets).createWidget(TelvedexAppWidgetProvider.class, R.layout.telvedex_appwidget);
		deliverStartedServices();

		View widget = shadowOf(widgets).getViewFor(id);
		assertEquals(playlist().get(0).getArtist(), ((TextView) widget.findViewById(R.id.artist)).getText().toString());
		assertEquals(playlist().get(0).getTitle(), ((TextView) widget.findViewById(R.id.title)).getText().toString());
		// With no cover art, the placeholder shows and the image view is gone.
		assertEquals(View.VISIBLE, widget.findViewById(R.id.album_art_no_cover).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.album_art).getVisibility());

		// Widget buttons also arrive as started services, so every click is followed by a
		// delivery. The view is fetched again each time so the check reads the one the manager
		// holds now.
		widget.findViewById(R.id.next).performClick();
		deliverStartedServices();
		assertEquals(1, playing());
		assertEquals(playlist().get(1).getTitle(), ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.title)).getText().toString());

		shadowOf(widgets).getViewFor(id).findViewById(R.id.toggle).performClick();
		deliverStartedServices();
		assertFalse(ApplicationController.INSTANCE.isPlaying());

		// The left area starts the main screen as an activity, so no service delivery is needed
		// before checking.
		shadowOf(widgets).getViewFor(id).findViewById(R.id.left_layout).performClick();
		assertEquals(TelveDex.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void headsetButtonsReachThePlayerWhileHeadsetControlsAreOn() {
		// Clears services queued by setUp so startedActions returns only what the presses below
		// cause.
		shadowOf(app).clearStartedServices();
		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		press(KeyEvent.KEYCODE_MEDIA_STOP);
		// An ACTION_DOWN event must start nothing: the list below has four entries, one per
		// ACTION_UP press.
		app.sendOrderedBroadcast(button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT), null);
		Host.idleUntil("the broadcasts", () -> true, 100);
		assertEquals(java.util.Arrays.asList("action_next", "action_prev", "action_toggle_play", "action_stop"), startedActions());
		// The headset hook maps to toggle, like play/pause, while the separate pause and play keys
		// map to their own actions.
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		press(KeyEvent.KEYCODE_MEDIA_PAUSE);
		press(KeyEvent.KEYCODE_MEDIA_PLAY);
		assertEquals(java.util.Arrays.asList("action_toggle_play", "action_pause", "action_play"), startedActions());
		// Calls onStartCommand directly to check that pause followed by play ends with playback
		// running.
		Host.player().onStartCommand(new Intent(TelveDexPlayerService.ACTION_PAUSE), 0, 1);
		Host.player().onStartCommand(new Intent(TelveDexPlayerService.ACTION_PLAY), 0, 1);
		assertTrue(ApplicationController.INSTANCE.isPlaying());

		// With the preference off, a press starts no service at all.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Preferences.HEADSET_CONTROLS_KEY, false).commit();
		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertTrue(startedActions().isEmpty());
	}

	@Test
	public void scrobblingBroadcastsStartPauseResumeAndCompletionOnlyWhileOn() {
		// The scrobbling broadcasts depend on this preference. Clearing earlier broadcasts makes
		// index 0 below the first one this test causes.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_lastfm_scrobbling", true).commit();
		shadowOf(app).clearBroadcastIntents();
		ApplicationController.INSTANCE.playTrack(1);
		Host.idleUntil("playing", ApplicationController.INSTANCE::isPlaying, 2000);
		ApplicationController.INSTANCE.togglePlayPause();
		ApplicationController.INSTANCE.togglePlayPause();
		// Ends the track through the completion callback instead of waiting for it to finish.
		Host.player().onCompletion(TelveDexPlayerService.mediaPlayer);

		// Indexes 0 to 3 follow the four steps above: metadata on start, paused on the first
		// toggle, metadata again on resume, complete at the end.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("fm.last.android.metachanged", sent.get(0).getAction());
		assertEquals(playlist().get(1).getArtist(), sent.get(0).getStringExtra("artist"));
		assertEquals(playlist().get(1).getAlbum(), sent.get(0).getStringExtra("album"));
		assertEquals(playlist().get(1).getTitle(), sent.get(0).getStringExtra("track"));
		// The extra is the track's duration times 1000, so a duration of 200 arrives as 200000.
		assertEquals(Long.valueOf(playlist().get(1).getDuration()) * 1000, sent.get(0).getLongExtra("duration", 0));
		assertEquals("fm.last.android.playbackpaused", sent.get(1).getAction());
		assertEquals("fm.last.android.metachanged", sent.get(2).getAction());
		// The resume broadcast repeats the start broadcast's duration.
		assertEquals(sent.get(0).getLongExtra("duration", 0), sent.get(2).getLongExtra("duration", 0));
		assertEquals("fm.last.android.playbackcomplete", sent.get(3).getAction());

		// With the preference off, neither playing nor pausing may send any broadcast.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_lastfm_scrobbling", false).commit();
		shadowOf(app).clearBroadcastIntents();
		ApplicationController.INSTANCE.playTrack(2);
		ApplicationController.INSTANCE.togglePlayPause();
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	/**
	 * Sends only ACTION_UP events as ordered broadcasts, then makes the short Host.idleUntil call.
	 */
	private void press(int key) {
		app.sendOrderedBroadcast(button(KeyEvent.ACTION_UP, key), null);
		Host.idleUntil("the broadcast", () -> true, 100);
	}

	/**
	 * setPackage limits the broadcast to this app's receivers; the key event travels in
	 * EXTRA_KEY_EVENT.
	 */
	private static Intent button(int action, int key) {
		return new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage("com.telvedex.android.paid")
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key));
	}

	/**
	 * Drains the shadow's queue of started services and returns their actions in start order. A
	 * second call right after returns an empty list, which the headset test's last assertion
	 * relies on.
	 */
	private List<String> startedActions() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	/** Android's part: started-service intents reach the player service. */
	private void deliverStartedServices() {
		// Only intents addressed to the player service are passed on; others are just taken off
		// the queue. Each delivery uses flags 0 and start id 1.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (TelveDexPlayerService.class.getName().equals(intent.getComponent().getClassName())) {
				Host.player().onStartCommand(intent, 0, 1);
			}
		}
		Host.idleUntil("the player", () -> true, 100);
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		Host.idleUntil("the click", () -> true, 100);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * The binder is created on the service instance without binding, and it reads the service's
	 * current index.
	 */
	private int playing() {
		return Host.player().new TelveDexPlayerServiceBinder().getIndexOfCurrentTrack();
	}

	/**
	 * Read anew on every call, so it reflects tracks that were removed.
	 */
	private static Playlist playlist() {
		return ApplicationController.INSTANCE.getCurrentPlaylist();
	}
}
