/*
 * Runs the app once as a JUnit test, for use from the command line. It starts WebStandIn on the
 * proxy port with the folder given by -Dsites, then starts MainActivity from a launcher intent, or
 * from a SEND intent when -Dlink is set. After running the looper, it prints the current page's
 * visible buttons and text, walking the view tree depth first. web.stop in the finally block runs
 * even when a step fails.
 */
package com.alsavel.videodownload;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import standin.WebStandIn;

/**
 * The start command (see README): the host's part only. Starts the web stand-in, builds
 * MainActivity from a launcher intent, or from a SEND intent when -Dlink is given, and prints what
 * the visible page shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		String sites = System.getProperty("sites");
		WebStandIn web = WebStandIn.startOnProxyPort(sites == null ? null : new File(sites));
		try {
			String link = System.getProperty("link");
			MainActivity activity = link == null || link.isEmpty() ? AppHost.start()
					: AppHost.start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link));
			// Two seconds of looper time let work posted by background tasks, such as the ad-type
			// answer, run before anything is printed.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
			System.out.println("== page " + pager.getCurrentItem() + " of " + pager.getAdapter().getCount());
			// The fragment is looked up by the pager's index, so the fragment manager's list must
			// follow the adapter's order.
			View page = activity.getSupportFragmentManager().getFragments().get(pager.getCurrentItem()).getView();
			print(page);
		} finally {
			web.stop();
		}
	}

	private static void print(View view) {
		// A hidden view is skipped together with all of its children.
		if (!view.isShown()) {
			return;
		}
		// Button is tested before TextView because Button extends TextView.
		if (view instanceof Button) {
			System.out.println("[" + ((Button) view).getText() + "] " + (view.isEnabled() ? "enabled" : "disabled"));
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field prints its hint in parentheses.
			System.out.println(text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
