/*
 * Test helpers that start MainActivity under Robolectric, drive the download page, read its error
 * and write files into the sites folder the tests' web server serves. Robolectric runs the main
 * looper only when asked. Every helper that waits for background work therefore goes through
 * idleUntil, which spins the looper until a condition holds or twenty seconds pass.
 */
package com.alsavel.videodownload;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The host's part in tests: starts MainActivity as the launcher does and runs its main looper. */
public final class AppHost {
	private AppHost() {
	}

	public static MainActivity start(Intent intent) {
		// setup() takes the activity through create, start and resume. By the time it returns,
		// onCreate has read the intent and started the ad-type request.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	public static MainActivity start() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Runs the main looper (background tasks post their results there) until the condition holds. */
	public static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
		// The condition is tested before each idle, so a condition that is already true costs only
		// the final idle.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep gives background threads time to post their results before the next idle.
			Thread.sleep(10);
		}
		// One last idle runs whatever was posted along with the work that satisfied the condition.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the link, taps Check and waits until the progress dialog has closed. */
	public static void check(MainActivity activity, String url) throws Exception {
		((TextView) activity.findViewById(R.id.download_tv_input)).setText(url);
		// Removing last_check lifts the 30-second limit between checks, so a test can check again
		// at once. The test of that limit clicks Check without this helper.
		activity.getSharedPreferences("Preferences", 0).edit().remove("last_check").commit();
		activity.findViewById(R.id.download_btn_check_url).performClick();
		idleUntil("the check", () -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Having no dialog at all also counts as done.
			return dialog == null || !dialog.isShowing();
		});
	}

	/** The error the download page shows, as "title / hint", or "" when none is shown. */
	public static String error(MainActivity activity) {
		// isShown is true only when the layout and all of its ancestors are visible.
		if (!activity.findViewById(R.id.error_layout).isShown()) {
			return "";
		}
		return ((TextView) activity.findViewById(R.id.download_tv_notice)).getText() + " / "
				+ ((TextView) activity.findViewById(R.id.download_tv_message)).getText();
	}

	/** Writes a file of the web stand-in's site folder: <sites>/<host>/<path>. */
	public static void site(File sites, String hostAndPath, String content) throws IOException {
		File file = new File(sites, hostAndPath);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/** A small real PNG image at <sites>/<host>/<path>. */
	public static void image(File sites, String hostAndPath) throws IOException {
		File file = new File(sites, hostAndPath);
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
	}
}
