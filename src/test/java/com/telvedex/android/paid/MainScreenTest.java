/*
 * Checks the main TelveDex screen. Its views must exist, and the intro dialog must appear on the
 * first launch but not the second. The toggle button must hide and show the slider menu, and
 * destroying the screen must shut down the slider view's executor. Every test ends with Host.stop.
 */
package com.telvedex.android.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.telvedex.android.api.Host;
import com.telvedex.android.api.HostApplication;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class MainScreenTest {

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void opensWithItsViewsAndTheWelcomeDialogOnce() {
		TelveDex main = Host.launch(TelveDex.class);

		assertNotNull(main.findViewById(TelveDexTopView.SYNC_BUTTON_ID));
		assertNotNull(main.findViewById(TelveDexTopView.SEARCH_BUTTON_ID));
		assertNotNull(main.findViewById(R.id.TelveDexSliderMenu));
		assertNotNull(main.findViewById(R.id.seeker));
		assertNotNull(main.getListView());
		// Right after launch the intro dialog is the latest dialog; its positive button closes it.
		AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.IntroDialogTitle), shadowOf(welcome).getTitle());
		welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idleUntil("the welcome dialog to close", () -> !welcome.isShowing(), 5000);

		// A second launch must add no dialog, so the latest dialog stays the very same object.
		Dialog before = ShadowDialog.getLatestDialog();
		Host.launch(TelveDex.class);
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void theToggleButtonSlidesTheSlidersOutAndIn() {
		TelveDex main = Host.launch(TelveDex.class);
		View sliders = main.findViewById(R.id.TelveDexSliderMenu);

		main.findViewById(R.id.toggle_sliders).performClick();
		// The menu only becomes GONE once the slide-out animation ends, hence the wait.
		Host.idleUntil("the sliders to slide out", () -> sliders.getVisibility() == View.GONE, 5000);

		main.findViewById(R.id.toggle_sliders).performClick();
		// Sliding back in makes the menu visible at once, with its animation still running.
		assertEquals(View.VISIBLE, sliders.getVisibility());
		assertFalse(sliders.getAnimation().hasEnded());
	}

	@Test
	public void theSlidersAnimationThreadEndsWithTheScreen() throws Exception {
		// The activity is built directly so that this test drives the whole lifecycle through to
		// destroy.
		ActivityController<TelveDex> screen = Robolectric.buildActivity(TelveDex.class).setup();
		View sliders = screen.get().findViewById(R.id.TelveDexSliderMenu);
		screen.pause().stop().destroy();

		// The executor field is private, so it is read by reflection, and renaming it breaks this
		// test.
		Field executor = TelveDexSliderMenuView.class.getDeclaredField("executor");
		executor.setAccessible(true);
		assertTrue(((ExecutorService) executor.get(sliders)).isShutdown());
	}
}
