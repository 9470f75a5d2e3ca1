/*
 * Preference screen loaded from an XML resource, with behaviour wired onto some of its entries.
 * The two social logout entries get their providers. Turning scrobbling off tells the scrobbler
 * that playback is complete. The headset-controls checkbox registers or unregisters remote
 * control. On each resume the scrobbling checkbox is enabled only if a scrobbler is present, and
 * in that case the install entry is removed from the screen.
 */
package com.telvedex.android.paid;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity {
	public static String SHOW_SLIDER_ANIMATION_KEY = "show_slider_animation";
	public static String SHOW_SLIDER_LABELS_KEY = "show_slider_labels";
	public static String HEADSET_CONTROLS_KEY = "headset_controls";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// The cast assumes this key maps to a LogoutSocialDialogPreference in the XML; a missing
		// key gives null and the next call throws NullPointerException.
		LogoutSocialDialogPreference facebookPreference = (LogoutSocialDialogPreference) findPreference("logoutFacebook");
		facebookPreference
				.setProvider(ShareController.Provider.FACEBOOK);

		LogoutSocialDialogPreference twitterPreference = (LogoutSocialDialogPreference) findPreference("logoutTwitter");
		twitterPreference
				.setProvider(ShareController.Provider.TWITTER);

		Preference lastfmCheckbox = findPreference("enable_lastfm_scrobbling");
		lastfmCheckbox
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						Boolean val = (Boolean) newValue;
						// tell the scrobbler playback is complete when scrobbling is disabled
						if (val == false) {
							ScrobblerHelper.INSTANCE
									.playbackComplete(getApplicationContext());
						}
						// Returning true lets the preference store the new value.
						return true;
					}
				});

		Preference headsetCheckbox = findPreference(HEADSET_CONTROLS_KEY);
		headsetCheckbox
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						Boolean val = (Boolean) newValue;
						// A new helper is built on every change, from the application context
						// rather than this activity.
						RemoteControlHelper rc = new RemoteControlHelper(
								getApplicationContext());

						// Register/unregister media button
						if (val) {
							rc.registerRemoteControl();
						} else {
							rc.unregisterRemoteControl();
						}

						return true;
					}
				});
	}

	protected Dialog onCreateDialog(int id) {
		// Every dialog id yields the SD-card-not-present dialog, because the id is not checked.
		Dialog dialog = DialogManager.INSTANCE.createSDCardNotPresentDialog();

		return dialog;
	}

	protected void onResume() {
		super.onResume();
		Preference lastfmCheckbox = findPreference("enable_lastfm_scrobbling");
		boolean isScrobblerPresent = ScrobblerHelper.INSTANCE
				.isScrobblerPresent(this);
		if (isScrobblerPresent) {
			Preference lastfmPreference = findPreference("installLastfm");
			// The null check matters because the entry is removed on the first resume with a
			// scrobbler present and stays gone on later resumes.
			if (lastfmPreference != null) {
				getPreferenceScreen().removePreference(lastfmPreference);
			}
			lastfmCheckbox.setEnabled(true);
		} else {
			lastfmCheckbox.setEnabled(false);
		}
	}
}
