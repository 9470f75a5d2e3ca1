/*
 * Launches IMEIActivity and waits for it to settle, then draws its decor view into an ARGB bitmap
 * using native graphics. Any dialog still showing is drawn centred over that bitmap, and the
 * bitmap is written out as a PNG.
 */
package com.telvedex.android.paid;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.telvedex.android.api.Host;
import com.telvedex.android.api.HostApplication;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android would (mvn test -Dtest=Launch): the manifest's Application, then the
 * launcher activity until it settles. Prints what the screen shows and saves it to
 * target/launch.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void start() throws Exception {
		IMEIActivity launcher = Host.launch(IMEIActivity.class);
		// Either outcome counts as settled: the launcher finishing, or an alert dialog becoming
		// the latest dialog.
		Host.idleUntil("the launcher to settle", () -> launcher.isFinishing()
				|| ShadowDialog.getLatestDialog() instanceof AlertDialog, 60000);

		View decor = launcher.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; NATIVE graphics mode is what makes draw
		// produce real pixels.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		decor.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may be null or already dismissed, so it is drawn only while showing;
		// the cast expects any showing dialog to be an AlertDialog.
		if (dialog != null && dialog.isShowing()) {
			AlertDialog alert = (AlertDialog) dialog;
			System.out.println("Dialog: " + shadowOf(alert).getTitle());
			System.out.println("  " + shadowOf(alert).getMessage());
			System.out.println("  [" + alert.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
			View window = dialog.getWindow().getDecorView();
			// Shifts the canvas so the dialog is centred over the screen; for example, a 600-wide
			// dialog on a 1000-wide screen starts at x = 200.
			canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		} else {
			// With no dialog showing, the launcher finished, so the intent it started names the
			// next screen, or null if it started none.
			System.out.println("Next screen: " + shadowOf(launcher).getNextStartedActivity());
		}
		File png = new File("target/launch.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, and the quality argument of 100 has no effect for this format.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
