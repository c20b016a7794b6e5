/*
 * Drives MainActivity, as AppHost.start launches it under Robolectric, and checks its outer
 * vertical pager, the guide page's scrolling, a link shared into the app and the title font. Moves
 * are made either through showPage or with the swipe helper. The helper feeds a finger drag to the
 * root view, then runs the main looper frame by frame while drawing, so that scrolls and page
 * changes settle before each assertion. assertTipShown checks that the guide shows only the tip of
 * its current page.
 */
package com.alsavel.videodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.alsavel.videodownload.download.RecentFragment;
import com.alsavel.videodownload.views.MyScrollView;
import com.alsavel.videodownload.views.TitleTextView;
import com.alsavel.videodownload.views.VerticalViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start, a shared link, the guide page and the title font. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void opensOnTheDownloadPageAndMovesBetweenThePages() {
		MainActivity activity = AppHost.start();
		VerticalViewPager pager = (VerticalViewPager) activity.findViewById(R.id.pager);
		// The outer pager holds three pages and opens on the first, the download page with its
		// check button; the third is a RecentFragment whose view sits directly in the pager.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertNotNull(activity.findViewById(R.id.download_btn_check_url));
		assertSame(RecentFragment.class, activity.getThirdPage().getClass());
		assertSame(activity.getThirdPage().getView().getParent(), pager);

		activity.showPage(1, false);
		assertEquals(1, pager.getCurrentItem());
		activity.showPage(2, true);
		// The jump to page 1 is checked at once, but the move to page 2 only after a second of
		// main-looper time, so a change carried out over time still lands before the check.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(2, pager.getCurrentItem());
	}

	@Test
	public void aVerticalSwipeUpMovesToTheNextPage() {
		MainActivity activity = AppHost.start();
		VerticalViewPager pager = (VerticalViewPager) activity.findViewById(R.id.pager);
		// From three quarters to one quarter of the height, the finger moves up by half the pager:
		// for example, from 600 to 200 on an 800-pixel pager.
		swipe(pager, pager.getHeight() * 3 / 4, pager.getHeight() / 4);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void aSharedLinkLandsInTheUrlField() {
		// An ACTION_SEND of text/plain with the link in EXTRA_TEXT is the form other apps use to
		// share text.
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "http://www.example.com/clip.mp4");
		MainActivity activity = AppHost.start(share);
		EditText input = (EditText) activity.findViewById(R.id.download_tv_input);
		assertEquals("http://www.example.com/clip.mp4", input.getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theGuideLaysOutFourPagesAndShowsOnlyTheTipOfThePageInView() {
		MainActivity activity = AppHost.start();
		activity.showPage(1, false);
		// Idling after showPage lets the page switch and its layout finish before any sizes are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		MyScrollView scrollView = (MyScrollView) activity.findViewById(R.id.guide_scrollview);
		LinearLayout pages = (LinearLayout) activity.findViewById(R.id.guide_scroll_container);
		assertEquals(4, pages.getChildCount());
		// The first guide page is given the scroll view's own height, so one page fills the view.
		assertEquals(scrollView.getHeight(), pages.getChildAt(0).getLayoutParams().height);
		int[] tips = { R.id.guide_tv_1, R.id.guide_tv_2, R.id.guide_tv_3, R.id.guide_tv_4 };
		assertTipShown(activity, tips, 0);

		int h = scrollView.getHeight();
		for (int page = 1; page < 4; page++) {
			// Each drag starts 10 px above the bottom and moves up 140 px, and must advance
			// exactly one guide page; three of them reach the fourth page.
			swipe(scrollView, h - 10, h - 150);
			assertTipShown(activity, tips, page);
		}
		for (int page = 2; page >= 0; page--) {
			// Drags downward from near the top step back one page each, down to the first.
			swipe(scrollView, 10, 150);
			assertTipShown(activity, tips, page);
		}
		VerticalViewPager pager = (VerticalViewPager) activity.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		// On the first guide page, one more downward drag moves the outer pager from the guide
		// back to the download page.
		swipe(scrollView, 10, 150);
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void theTitleShowsTheAssetFont() {
		MainActivity activity = AppHost.start();
		TitleTextView title = new TitleTextView(activity);
		assertNotNull(title.getTypeface());
		// A typeface other than Typeface.DEFAULT shows that the view set a font of its own.
		assertNotEquals(Typeface.DEFAULT, title.getTypeface());
	}

	private static void assertTipShown(MainActivity activity, int[] tips, int page) {
		for (int i = 0; i < tips.length; i++) {
			// The tip of the given page must be VISIBLE and every other tip INVISIBLE, not GONE;
			// the message counts tips from 1 and pages from 0.
			assertEquals("tip " + (i + 1) + " on page " + page, i == page ? View.VISIBLE : View.INVISIBLE,
					activity.findViewById(tips[i]).getVisibility());
		}
	}

	/**
	 * A quick drag from y to y in the view, as a finger makes it: given to the activity's window in
	 * 15 moves over 100 ms, each smaller than the pager's touch slop, then the frames run.
	 */
	static void swipe(View view, int fromY, int toY) {
		int[] at = new int[2];
		// Events go to the root view, so the view's own coordinates are offset by its place in the
		// window.
		view.getLocationInWindow(at);
		View window = view.getRootView();
		long t = SystemClock.uptimeMillis();
		float x = at[0] + view.getWidth() / 2f;
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, at[1] + fromY, 0));
		for (int i = 1; i <= 15; i++) {
			// Steps are linear: from 600 to 200, step 1 lands at 600 - 400/15 ≈ 573.3 and step 15
			// at 200, each plus the view's top in the window.
			float y = at[1] + fromY + (toY - fromY) * i / 15f;
			// Event times use integer division: step 1 comes at 6 ms, step 8 at 53 ms and step 15
			// at 100 ms.
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100 / 15, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, at[1] + toY, 0));
		// The host draws no frames of its own: draw the window frame by frame, as a screen does.
		Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
		// Thirty frames of 16 ms run the main looper for about 480 ms, drawing the window after
		// each frame.
		for (int frame = 0; frame < 30; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			window.draw(screen);
		}
	}
}
