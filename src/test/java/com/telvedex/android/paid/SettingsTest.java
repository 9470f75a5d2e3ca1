/*
 * Checks that choices made on the settings screen take effect elsewhere: the main screen's slider
 * icons, the next seed playlist's length, media-button handling, the scrobbling option and logging
 * out of one sharing provider. Preferences are changed by tapping their rows through the click
 * helper, as a user would. Each test then reads the result from the main screen, the shared
 * preferences, the controllers, or the shadow's records of services and broadcasts.
 */
package com.telvedex.android.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telvedex.android.api.Host;
import com.telvedex.android.api.HostApplication;
import com.telvedex.android.api.ServiceState;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class SettingsTest {

	/**
	 * Robolectric application; used for shared preferences, the package manager and the shadow's
	 * records.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void sliderLabelsChangeTheBarsWhenTheMainScreenStartsAgain() throws Exception {
		// Before any change, bar 0 shows the labelled icon.
		TelveDex main = Host.launch(TelveDex.class);
		assertEquals(R.drawable.slider_icon_sensual_label, icon(main, 0));

		// One tap switches the labels off. The main screen is restarted before the check, since
		// the test expects the change only when it starts again.
		click(Host.launch(Preferences.class), Preferences.SHOW_SLIDER_LABELS_KEY);
		Host.restart(main);

		// Once labels are off, bars 0 and 4 show their plain icons.
		assertEquals(R.drawable.slider_icon_sensual, icon(main, 0));
		assertEquals(R.drawable.slider_icon_tempo, icon(main, 4));
	}

	@Test
	public void thePlaylistLengthLimitsTheNextPlaylistAndANonNumberFallsBackTo25() {
		// The fallback check below needs more than ten tracks to tell the fallback apart from a
		// length of 10.
		Host.syncedLibrary(30, 10);
		Preferences settings = Host.launch(Preferences.class);
		click(settings, "playlistLength");
		// Item 0 of the list dialog is the choice stored as "10".
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Host.idleUntil("the choice", () -> true, 100);
		assertEquals("10", PreferenceManager.getDefaultSharedPreferences(app).getString("playlistLength", null));
		assertEquals(10, seedPlaylistSize());

		// A value that is not a number must fall back; only "more than 10" is asserted.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("playlistLength", "ten").commit();
		assertTrue(seedPlaylistSize() > 10);
	}

	@Test
	public void headsetControlsTurnTheHeadsetButtonsOff() {
		// Presses reach the player without this setting being changed, so one tap turns the
		// headset controls off. After that, a next-track press starts no service.
		click(Host.launch(Preferences.class), Preferences.HEADSET_CONTROLS_KEY);

		shadowOf(app).clearStartedServices();
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)), null);
		Host.idleUntil("the broadcast", () -> true, 100);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void scrobblingIsOfferedOnlyWithAScrobblerAndTurningItOffCompletesPlayback() {
		Preferences settings = Host.launch(Preferences.class);
		// With no receiver for the metadata action, the option is disabled. The install entry
		// carries the same data as ScrobblerHelper's market intent.
		assertFalse(settings.findPreference("enable_lastfm_scrobbling").isEnabled());
		assertEquals(ScrobblerHelper.INSTANCE.getScrobblerMarketIntent().getData(),
				settings.findPreference("installLastfm").getIntent().getData());

		// A receiver with a filter for the metadata action makes the option available. The screen
		// is restarted to read this again, and the install entry is then gone.
		ComponentName scrobbler = new ComponentName("fm.last.android", "fm.last.android.ScrobblerReceiver");
		shadowOf(app.getPackageManager()).addReceiverIfNotPresent(scrobbler);
		shadowOf(app.getPackageManager()).addIntentFilterForReceiver(scrobbler, new IntentFilter("fm.last.android.metachanged"));
		Host.restart(settings);
		assertTrue(settings.findPreference("enable_lastfm_scrobbling").isEnabled());
		assertNull(settings.findPreference("installLastfm"));

		// The first tap turns scrobbling on. Broadcasts are cleared before the second tap, so
		// index 0 is what turning it off sends: a playback-complete.
		click(settings, "enable_lastfm_scrobbling");
		assertTrue(ScrobblerHelper.INSTANCE.isScrobblingEnabled(app));
		shadowOf(app).clearBroadcastIntents();
		click(settings, "enable_lastfm_scrobbling");
		assertFalse(ScrobblerHelper.INSTANCE.isScrobblingEnabled(app));
		assertEquals("fm.last.android.playbackcomplete", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void logOutEndsThatProvidersLoginOnly() {
		// Both providers start logged in, so the test shows that only the one logged out changes.
		ShareController.INSTANCE.setAuthenticated(ShareController.Provider.FACEBOOK, true);
		ShareController.INSTANCE.setAuthenticated(ShareController.Provider.TWITTER, true);

		click(Host.launch(Preferences.class), "logoutFacebook");
		// Logging out asks for confirmation; the positive button confirms, and the wait ends once
		// the dialog closes.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil("the dialog to close", () -> !dialog.isShowing(), 2000);

		assertFalse(ShareTest.loggedIn("Facebook"));
		assertTrue(ShareTest.loggedIn("Twitter"));
	}


	/**
	 * Seeds from the first profiled track and waits until the service state no longer lists
	 * playlist creation, then returns the size. It is called again after each change to the length
	 * preference.
	 */
	private int seedPlaylistSize() {
		ApplicationController.INSTANCE.requestPlaylistFromSeedTrack(ApplicationController.INSTANCE.getProfiledTracks().get(0));
		Host.idleUntil("a playlist", () -> !Host.serviceState().getStates().contains(ServiceState.State.CREATING_PLAYLIST), 5000);
		return ApplicationController.INSTANCE.getCurrentPlaylist().size();
	}

	/** Taps a preference in the settings list, as the user does. */
	private static void click(Preferences settings, String key) {
		// Rows are matched by identity with the Preference object and the first match is clicked.
		// If no row matches, fail ends the test.
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				shadowOf(list).performItemClick(i);
				Host.idleUntil("the click", () -> true, 100);
				return;
			}
		}
		fail("no preference " + key);
	}

	/**
	 * Reads a bar's private icon field by reflection and returns the drawable resource it was made
	 * from. The bars are the children of the slider menu's second child.
	 */
	private static int icon(TelveDex main, int bar) throws Exception {
		TelveDexSliderMenuView menu = (TelveDexSliderMenuView) main.findViewById(R.id.TelveDexSliderMenu);
		Object view = ((ViewGroup) menu.getChildAt(1)).getChildAt(bar);
		Field icon = TelveDexSliderBarView.class.getDeclaredField("icon");
		icon.setAccessible(true);
		return shadowOf((Drawable) icon.get(view)).getCreatedFromResId();
	}
}
