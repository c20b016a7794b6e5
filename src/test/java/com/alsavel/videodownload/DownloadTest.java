/*
 * Drives saving through the download page's buttons and DownloadDialog, then finishes queued
 * downloads with DownloadManagerStandIn. The tests check where files land, the Recent grid, the
 * rating dialog, deletion and the interstitial rate. A download first writes under
 * VideoDownloader/.temp in external storage and moves to VideoDownloader/Images or Videos when it
 * succeeds. idle advances the looper's simulated clock, so delays such as the rating dialog's are
 * reached without real waiting.
 */
package com.alsavel.videodownload;

import static com.alsavel.videodownload.AppHost.check;
import static com.alsavel.videodownload.AppHost.site;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.alsavel.videodownload.views.DownloadDialog;
import com.alsavel.videodownload.views.RatingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import standin.DownloadManagerStandIn;

/** Saving, finished downloads, the Recent page and the rating dialog. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends WebTest {
	@Before
	public void forgetDownloads() throws Exception {
		// Each test starts with an empty queue, because the tests read downloads by index. Each
		// test also gets the 3gp clip that the video-format test downloads.
		DownloadManagerStandIn.reset();
		site(sites.getRoot(), "cdn.example.com/v/clip-240.3gp", "3gp video bytes");
	}

	private static void idle(long millis) {
		// idleFor moves the looper's clock forward and runs every post that falls due within that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static File storage(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	/** Taps a save button; the download dialog opens and OK (with the name typed, if any) queues it. */
	private DownloadDialog save(int button, String name, int format) {
		activity.findViewById(button).performClick();
		DownloadDialog dialog = (DownloadDialog) ShadowDialog.getLatestDialog();
		// Format 0 keeps the spinner's first entry. A positive index selects another entry and
		// lets the posted selection handling run before OK is pressed.
		if (format > 0) {
			((Spinner) dialog.findViewById(R.id.video_spinner)).setSelection(format);
			idle(10);
		}
		((EditText) dialog.findViewById(R.id.dialog_name_edt)).setText(name);
		dialog.findViewById(R.id.dialog_bt_ok).performClick();
		// Gives the work posted after OK time to run, before the caller reads the queue or the
		// list.
		idle(600);
		return dialog;
	}

	private ListView downloadingList() {
		return (ListView) activity.findViewById(R.id.list_downloading);
	}

	private void confirm() {
		// The latest alert in these tests is the delete prompt, and its positive button confirms
		// the deletion.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
	}

	@Test
	public void saveImageQueuesTheLinkIntoTempImagesAndFinishingMovesItToTheGridAndOffersTheRating() throws Exception {
		activity = AppHost.start();
		check(activity, "http://cdn.example.com/thumb.png");
		DownloadDialog dialog = save(R.id.download_btn_save_imgage, "", 0);
		String hint = ((EditText) dialog.findViewById(R.id.dialog_name_edt)).getHint().toString();
		// An empty name leaves the hint as the file name: the type, 14 digits and the extension.
		assertTrue(hint, hint.matches("image-\\d{14}\\.png"));
		assertTrue(((TextView) dialog.findViewById(R.id.dialog_path_edt)).getText().toString().endsWith("/VideoDownloader/Images"));
		List<DownloadManagerStandIn.Download> queued = DownloadManagerStandIn.downloads();
		assertEquals(1, queued.size());
		assertEquals("http://cdn.example.com/thumb.png", queued.get(0).uri.toString());
		// The queued target is the hidden .temp folder. The visible Images folder only receives
		// the file after success.
		assertEquals(storage("VideoDownloader/.temp/Images/" + hint), queued.get(0).file);
		assertEquals(1, downloadingList().getAdapter().getCount());
		assertEquals(hint, ((TextView) downloadingList().getAdapter().getView(0, null, downloadingList())
				.findViewById(R.id.tvFileName)).getText().toString());

		// Completes the queued download. The activity's handling of a finished download follows:
		// the toast, the move and the switch of page.
		DownloadManagerStandIn.runQueued(activity);
		idle(600);
		assertEquals("SUCCESSFULLY DOWNLOAD", ShadowToast.getTextOfLatestToast());
		assertFalse(queued.get(0).file.exists());
		assertTrue(storage("VideoDownloader/Images/" + hint).isFile());
		assertEquals(0, downloadingList().getAdapter().getCount());
		GridView grid = (GridView) activity.findViewById(R.id.recent_list);
		assertEquals(1, grid.getAdapter().getCount());
		// Index 2 is the Recent page. A finished download moves the pager there.
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		// The rating dialog is delayed: it is absent right after the download and present two
		// seconds later.
		assertFalse(ShadowDialog.getLatestDialog() instanceof RatingDialog);
		idle(2000);
		assertTrue(ShadowDialog.getLatestDialog() instanceof RatingDialog);
		ShadowDialog.getLatestDialog().dismiss();

		// Not again the same day, neither in this session nor in the next.
		save(R.id.download_btn_save_imgage, "second", 0);
		activity = AppHost.start();
		DownloadManagerStandIn.runQueued(activity);
		idle(3000);
		assertEquals("SUCCESSFULLY DOWNLOAD", ShadowToast.getTextOfLatestToast());
		assertTrue(storage("VideoDownloader/Images/second.png").isFile());
		// The latest dialog is still the dismissed rating dialog, so no new one was shown.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void saveVideoQueuesTheChosenFormatAndAFailedDownloadIsCanceledWithoutRating() throws Exception {
		activity = AppHost.start();
		check(activity, "http://www.vimeo.com/123");
		save(R.id.download_btn_save_video, "missing", 0);
		// The default format's download ends as canceled: the toast says so, the row leaves the
		// list and no rating follows.
		DownloadManagerStandIn.runQueued(activity);
		idle(3000);
		assertEquals("CANCELED DOWNLOAD", ShadowToast.getTextOfLatestToast());
		assertEquals(0, downloadingList().getAdapter().getCount());
		// The DownloadDialog is still the latest dialog, which shows that no rating dialog opened.
		assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadDialog);

		DownloadDialog dialog = save(R.id.download_btn_save_video, "", 1);
		Spinner formats = (Spinner) dialog.findViewById(R.id.video_spinner);
		// Two formats are offered. Index 1, chosen above, is the 3gp clip written in @Before,
		// which is why the queued URL and the .3gp hint follow.
		assertEquals(2, formats.getAdapter().getCount());
		assertEquals("MP4 720p", formats.getAdapter().getItem(0));
		String hint = ((EditText) dialog.findViewById(R.id.dialog_name_edt)).getHint().toString();
		assertTrue(hint, hint.matches("video-\\d{14}\\.3gp"));
		// Index 1, because the failed download is still the first entry in the queue's record.
		DownloadManagerStandIn.Download queued = DownloadManagerStandIn.downloads().get(1);
		assertEquals("http://cdn.example.com/v/clip-240.3gp", queued.uri.toString());
		assertEquals(storage("VideoDownloader/.temp/Videos/" + hint), queued.file);

		DownloadManagerStandIn.runQueued(activity);
		idle(600);
		assertTrue(storage("VideoDownloader/Videos/" + hint).isFile());
	}

	@Test
	public void theRecentGridListsFilesNewestFirstAndOpensSharesAndDeletesThem() throws Exception {
		File video = storage("VideoDownloader/Videos/old.mp4");
		File picture = storage("VideoDownloader/Images/new.jpg");
		video.getParentFile().mkdirs();
		picture.getParentFile().mkdirs();
		Files.write(video.toPath(), new byte[] { 1 });
		AppHost.image(Environment.getExternalStorageDirectory(), "VideoDownloader/Images/new.jpg");
		// Modification times decide the order, so the newer picture must come first.
		video.setLastModified(1000000L);
		picture.setLastModified(2000000L);
		activity = AppHost.start();
		GridView grid = (GridView) activity.findViewById(R.id.recent_list);
		assertEquals(2, grid.getAdapter().getCount());
		android.view.View newest = grid.getAdapter().getView(0, null, grid);
		android.view.View oldest = grid.getAdapter().getView(1, null, grid);
		assertEquals("new.jpg", ((TextView) newest.findViewById(R.id.tvFileName)).getText().toString());
		ViewGroup cell = (ViewGroup) grid.getChildAt(0);
		// Maps the delete button's rectangle into its cell's coordinates, to check that the button
		// has width and ends inside the cell.
		Rect delete = new Rect(0, 0, cell.findViewById(R.id.btnDelete).getWidth(), 1);
		cell.offsetDescendantRectToMyCoords(cell.findViewById(R.id.btnDelete), delete);
		assertTrue(delete + " in a cell " + cell.getWidth() + " wide", delete.width() > 0 && delete.right <= cell.getWidth());
		// Thumbnails load in the background, so the looper runs until the cell's ImageView has a
		// drawable.
		AppHost.idleUntil("the picture's thumbnail", () -> ((ImageView) cell.findViewById(R.id.ivThumnail)).getDrawable() != null);

		// Open sends ACTION_VIEW with the type taken from the file, video/mp4 for the .mp4.
		oldest.findViewById(R.id.btnOpen).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("video/mp4", open.getType());
		assertEquals(video.getPath(), open.getData().getPath());
		newest.findViewById(R.id.btnShare).performClick();
		// Share goes through a chooser, which carries the send intent in EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("image/jpeg", share.getType());

		newest.findViewById(R.id.btnDelete).performClick();
		confirm();
		assertFalse(picture.exists());
		assertEquals("SUCCESSFULLY DELETED", ShadowToast.getTextOfLatestToast());
		assertEquals(1, grid.getAdapter().getCount());
		List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
		// A deletion ends with a media-scanner broadcast, the last one sent.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
	}

	@Test
	public void aRunningDownloadIsCanceledAfterOkAndTheListShowsAtMostThreeRows() throws Exception {
		// Ad type 1 is AdMob, and the AdmobRate header makes every second save show the
		// interstitial.
		web.adsType = "1";
		web.adHeaders.put("AdmobRate", "2");
		activity = AppHost.start();
		check(activity, "http://cdn.example.com/thumb.png");
		save(R.id.download_btn_save_imgage, "one", 0);
		// One row's height, so the cap can be checked as a multiple of it.
		int oneRow = downloadingList().getLayoutParams().height;
		assertTrue(oneRow > 0);
		// After one save the count is 1, below the rate of 2, so no ad appears.
		assertTrue("no ad before the rate", ShadowDialog.getLatestDialog() instanceof DownloadDialog);
		save(R.id.download_btn_save_imgage, "two", 0);
		// The ad server's rate of 2 is reached: the interstitial shows.
		Dialog ad = ShadowDialog.getLatestDialog();
		assertFalse(ad instanceof DownloadDialog);
		assertTrue(ad.isShowing());
		ad.dismiss();
		save(R.id.download_btn_save_imgage, "three", 0);
		save(R.id.download_btn_save_imgage, "four", 0);
		assertEquals(4, downloadingList().getAdapter().getCount());
		// The list holds four rows, but its height stops at three rows.
		assertEquals(3 * oneRow, downloadingList().getLayoutParams().height);

		// The device may still hold it pending: it cancels all the same.
		DownloadManagerStandIn.downloads().get(3).status = DownloadManager.STATUS_PENDING;
		// The list shows the newest download first, so row 0 is "four", the download just marked
		// pending. Deleting it drops it from the queue as well as from the list.
		downloadingList().getAdapter().getView(0, null, downloadingList()).findViewById(R.id.btnDelete).performClick();
		confirm();
		assertEquals(3, DownloadManagerStandIn.downloads().size());
		assertEquals(3, downloadingList().getAdapter().getCount());
		assertEquals("three.png", ((TextView) downloadingList().getAdapter().getView(0, null, downloadingList())
				.findViewById(R.id.tvFileName)).getText().toString());
	}

	@Test
	public void theRatingDialogOpensTheStoreOrThanksAndRemembersLaterAndCancel() throws Exception {
		activity = AppHost.start();
		// Five stars open a market: link and close the dialog.
		RatingDialog rating = new RatingDialog(activity);
		rating.show();
		((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(5);
		Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("market", store.getData().getScheme());
		assertFalse(rating.isShowing());

		rating = new RatingDialog(activity);
		rating.show();
		((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(2);
		// Two stars only thank the user, and no activity starts.
		assertEquals("Thank you for your rating", ShadowToast.getTextOfLatestToast());
		assertSame(null, shadowOf(activity.getApplication()).getNextStartedActivity());

		// checkActivities(true) makes starting an intent that no installed app can handle fail. A
		// four-star rating must still end with the thank-you toast, which the reset keeps separate
		// from the earlier one.
		shadowOf(activity.getApplication()).checkActivities(true);
		ShadowToast.reset();
		rating = new RatingDialog(activity);
		rating.show();
		((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(4);
		assertEquals("Thank you for your rating", ShadowToast.getTextOfLatestToast());

		rating = new RatingDialog(activity);
		rating.show();
		rating.findViewById(R.id.late).performClick();
		// "Later" and "cancel" each add one to the "show rating" count in the rating preferences.
		assertEquals(1, activity.getSharedPreferences("rating", 0).getInt("show rating", 0));
		rating = new RatingDialog(activity);
		rating.show();
		rating.findViewById(R.id.cancel).performClick();
		assertEquals(2, activity.getSharedPreferences("rating", 0).getInt("show rating", 0));
	}
}
