/*
 * Checks where the launcher activity leads and what the about screen shows. Without the beta flag
 * in shared preferences, the launcher ends in a closed-beta dialog that finishes it once
 * confirmed. With the flag set, it starts the main screen and finishes straight away.
 */
package com.telvedex.android.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.telvedex.android.api.Host;
import com.telvedex.android.api.HostApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class StartTest {

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void aNewDeviceEndsInTheClosedBetaDialog() {
		IMEIActivity launcher = Host.launch(IMEIActivity.class);
		// Up to 60000 ms is allowed for the dialog, and no activity may have started by the time
		// it shows.
		Host.idleUntil("the beta dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 60000);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Telvedex closed beta", shadowOf(dialog).getTitle());
		assertNull(shadowOf(launcher).getNextStartedActivity());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil("the launcher to close", launcher::isFinishing, 5000);
	}

	@Test
	public void aRegisteredDeviceGoesOnToTheMainScreen() {
		// This file is TelveDexSharedPrefs, not the TelveDexSharedPreferences file ShareTest uses;
		// key_beta set to true takes the registered path.
		RuntimeEnvironment.getApplication().getSharedPreferences("TelveDexSharedPrefs", Context.MODE_PRIVATE)
				.edit().putBoolean("key_beta", true).commit();

		IMEIActivity launcher = Host.launch(IMEIActivity.class);

		// The main screen must already have been started when launch returns, so no wait comes
		// before this read.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(TelveDex.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void aboutShowsTheManifestsVersion() {
		About about = Host.launch(About.class);
		// The expected text is the label and version exactly as read from the manifest.
		assertEquals("Telvedex v. 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
	}
}
