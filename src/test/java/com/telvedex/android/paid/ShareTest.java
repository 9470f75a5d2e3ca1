/*
 * Drives sharing from the main screen: pick a provider from the share button's list, log in
 * through the login screen's web view when needed, then post from the dialog that follows. It
 * checks dialog texts, stored login flags and the posts recorded by Host.social(). setUp adds
 * three tracks, waits until all three are synced and launches the main screen. Tests either mark a
 * provider authenticated beforehand to get the post dialog at once, or go through login, whose
 * address must point at 127.0.0.1.
 */
package com.telvedex.android.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.telvedex.android.api.Host;
import com.telvedex.android.api.HostApplication;
import com.telvedex.android.api.ProfiledTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing the playlist from the main screen's share button through the social service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ShareTest {

	/**
	 * Positions of the items in the provider list dialog, passed to share.
	 */
	private static final int FACEBOOK = 0, TWITTER = 1;

	private TelveDex main;

	@Before
	public void setUp() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("show_slider_animation", false).commit();
		Host.addTrack(1, "Alpha", "One", "First", 1, 200000);
		Host.addTrack(2, "Beta", "Two", "Second", 2, 200000);
		// This artist name is long enough that the full tweet would pass 140 characters, which the
		// last test relies on.
		Host.addTrack(3, "Gamma Delta Epsilon Zeta Eta Theta Iota Kappa Lambda Mu Nu Xi Omicron Pi Rho Sigma Tau",
				"A Rather Long Title", "Third", 3, 200000);
		// Waits for three synced tracks, one per addTrack call above.
		Host.idleUntilSynced(3);
		main = Host.launch(TelveDex.class);
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void aFirstShareLogsInAndPostsATweet() {
		// as before the first profiling request: no client id stored yet
		RuntimeEnvironment.getApplication().getSharedPreferences("TelveDexSharedPreferences", Context.MODE_PRIVATE)
				.edit().remove("client_id").commit();
		// With no client id stored, login() still expects the address to end with clientId=
		// followed by whatever the settings controller reports now.
		ProfiledTrack playing = play("One");
		share(TWITTER);
		// A provider that is not logged in first gets a loading dialog while the login screen is
		// started.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		// Status OK must finish the login screen and store the provider's auth flag; the post
		// dialog then follows.
		ShareLoginActivity login = login("OK");
		assertTrue(login.isFinishing());
		assertTrue(loggedIn("Twitter"));

		AlertDialog tweet = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.PostStatusTwitterDialogTitle), shadowOf(tweet).getTitle());
		String text = ((EditText) tweet.findViewById(R.id.content)).getText().toString();
		// The text joins the tag, the artist and title, and a fixed suffix. The counter shows 140
		// minus the text's length.
		assertEquals("#nowplaying " + playing.getArtist() + " - " + playing.getTitle()
				+ " from a mood playlist via @sample_account #Android", text);
		assertEquals((140 - text.length()) + " characters left", ((TextView) tweet.findViewById(R.id.char_count)).getText().toString());

		tweet.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil("the post", () -> main.getString(R.string.ShareStatusSuccessfullyPostedTwitter)
				.equals(ShadowToast.getTextOfLatestToast()), 5000);
		// The recorded post is form-encoded, so "#" arrives as %23 and spaces as "+"; Alpha and
		// One come from setUp.
		assertTrue(last().contains("%23nowplaying+Alpha+-+One"));
	}

	@Test
	public void aLoggedInFacebookShareShowsThePostDialogAtOnceAndSendsMoodTrackAndPlaylist() {
		// With the provider already authenticated there is no login and no loading dialog, so the
		// latest dialog is the post dialog.
		ShareController.INSTANCE.setAuthenticated(ShareController.Provider.FACEBOOK, true);
		ProfiledTrack playing = play("Two");
		share(FACEBOOK);

		AlertDialog post = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.PostStatusFacebookDialogTitle), shadowOf(post).getTitle());
		assertEquals(main.getString(R.string.FacebookStoryText), ((TextView) post.findViewById(R.id.text)).getText().toString());
		EditText content = (EditText) post.findViewById(R.id.content);
		assertEquals(main.getString(R.string.PostStatusFacebookDialogHint), content.getHint().toString());
		content.setText("Great mix");
		post.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil("the post", () -> main.getString(R.string.ShareStatusSuccessfullyPostedFacebook)
				.equals(ShadowToast.getTextOfLatestToast()), 5000);

		String sent = last();
		// The typed status arrives form-encoded inside XML, with the space as "+".
		assertTrue(sent.contains("<Status>Great+mix</Status>"));
		// the sliders moved to the seed's mood
		com.telvedex.android.api.FeatureSet mood = playing.getFeatureSet();
		// The five mood values are concatenated with no separator, in the order sensual, tender,
		// joy, aggression, tempo.
		assertTrue(sent.contains("<SliderFv>" + mood.getSensualValue() + mood.getTenderValue() + mood.getJoyValue()
				+ mood.getAggressionValue() + mood.getTempoValue() + "</SliderFv>"));
		assertTrue(sent.contains("<CurrentTrack><TID>" + playing.getTID() + "</TID>"));
		// There is one TID for the current track plus one per playlist track, so a three-track
		// playlist gives 4. split yields one more piece than there are tags, hence the minus one.
		assertEquals(ApplicationController.INSTANCE.getCurrentPlaylist().size() + 1, sent.split("<TID>").length - 1);
	}

	@Test
	public void aLoginThatEndsInErrorLeavesTheProviderLoggedOut() {
		play("One");
		share(TWITTER);

		// Status ERROR stores no auth flag, and the loading dialog stays the latest one.
		login("ERROR");

		assertFalse(loggedIn("Twitter"));
		// no post dialog follows the loading one
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void aFailedLoginAddressClosesTheLoadingDialogWithAToast() {
		play("One");
		// With the social service unavailable, the loading dialog must close with a
		// communication-error toast, and no login screen may start.
		Host.social().setAvailable(false);
		share(TWITTER);

		Host.idleUntil("the toast", () -> main.getString(R.string.ShareCommunicationError).equals(ShadowToast.getTextOfLatestToast()), 5000);
		// getDialogById returns null once the dialog with the loading type's DialogManager id is
		// gone.
		assertNull(shadowOf(main).getDialogById(DialogManager.DialogType.SHARE_LOADING.getValue()));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void anEmptyPostShowsTheNotUpdatedDialog() {
		ShareController.INSTANCE.setAuthenticated(ShareController.Provider.TWITTER, true);
		play("One");
		share(TWITTER);
		AlertDialog tweet = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) tweet.findViewById(R.id.content)).setText("");
		// Posting empty text must lead to the not-updated dialog; the wait checks both the
		// dialog's type and its title string.
		tweet.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Host.idleUntil("the not updated dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& main.getString(R.string.ShareCommunicationErrorDialogTittle).equals(
						shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()), 5000);
	}

	@Test
	public void aTweetLeavesOutWhatDoesNotFitIn140Characters() {
		ShareController.INSTANCE.setAuthenticated(ShareController.Provider.TWITTER, true);
		ProfiledTrack playing = play("A Rather Long Title");
		share(TWITTER);

		AlertDialog tweet = (AlertDialog) ShadowDialog.getLatestDialog();
		String text = ((EditText) tweet.findViewById(R.id.content)).getText().toString();
		// Compared with the full form, the title and the "from a mood playlist" part are dropped,
		// while the tag, the artist and the suffix stay. The result must be at most 140
		// characters.
		assertEquals("#nowplaying " + playing.getArtist() + " via @sample_account #Android", text);
		assertTrue(text.length() <= 140);
	}

	/** Plays a seed playlist led by the track with that title. */
	private ProfiledTrack play(String title) {
		// Seeds from the first profiled track with exactly that title, then waits until a track
		// with that title plays. A title that matches no track throws an AssertionError naming it.
		for (ProfiledTrack track : ApplicationController.INSTANCE.getProfiledTracks()) {
			if (track.getTitle().equals(title)) {
				ApplicationController.INSTANCE.requestPlaylistFromSeedTrack(track);
				Host.idleUntil("the playlist", () -> ApplicationController.INSTANCE.getCurrentPlayingTrack() != null
						&& ApplicationController.INSTANCE.getCurrentPlayingTrack().getTitle().equals(title), 5000);
				return ApplicationController.INSTANCE.getCurrentPlayingTrack();
			}
		}
		throw new AssertionError(title);
	}

	/** Share button, then a provider in its dialog. */
	private void share(int provider) {
		// The provider dialog is recognised by its title before an item is clicked, so an
		// unexpected dialog fails here instead of later.
		main.findViewById(R.id.share).performClick();
		AlertDialog providers = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.ShareProvidersTitle), shadowOf(providers).getTitle());
		shadowOf(providers).clickOnItem(provider);
		Host.idleUntil("the provider", () -> true, 100);
	}

	/** Opens the login screen the app starts and leads its web view to the result address. */
	private ShareLoginActivity login(String status) {
		Host.idleUntil("the login screen", () -> shadowOf(main).peekNextStartedActivity() != null, 5000);
		Intent intent = shadowOf(main).getNextStartedActivity();
		String url = intent.getStringExtra("url");
		assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("/login?providerId=2&clientId="
				+ ApplicationSettingsController.INSTANCE.getClientID()));
		// The login screen is launched with that same intent and must load that url into its web
		// view.
		ShareLoginActivity login = Host.launch(ShareLoginActivity.class, intent);
		WebView web = (WebView) login.findViewById(R.id.webview);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		String done = url.substring(0, url.indexOf("/login")) + "/login/done?status=" + status;
		shadowOf(web).getWebViewClient().onPageStarted(web, done, null);
		Host.idleUntil("the login result", () -> true, 100);
		return login;
	}

	/** Whether ShareController holds that provider as logged in. */
	static boolean loggedIn(String provider) {
		// Flags are stored under the provider name followed by "_provider_auth" in
		// TelveDexSharedPreferences, and count as false when absent; the name must match its
		// stored case exactly.
		return RuntimeEnvironment.getApplication().getSharedPreferences("TelveDexSharedPreferences", Context.MODE_PRIVATE)
				.getBoolean(provider + "_provider_auth", false);
	}

	private static String last() {
		// The most recent post; get(-1) throws an IndexOutOfBoundsException if none has been
		// recorded.
		java.util.List<String> posts = Host.social().posts();
		return posts.get(posts.size() - 1);
	}
}
