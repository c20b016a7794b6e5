/*
 * Checks links through the download page's Check and Paste buttons and watches which requests
 * reach the tests' web server, which records each one in order in web.requests as "METHOD url".
 * Each test compares the requests since a saved index, so only that check's traffic is seen. The
 * errors, the native ad and the AdConfigClient answers are tested against the same server,
 * including what happens after it stops.
 */
package com.alsavel.videodownload;

import static com.alsavel.videodownload.AppHost.check;
import static com.alsavel.videodownload.AppHost.error;
import static com.alsavel.videodownload.AppHost.site;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsavel.videodownload.model.ParseResult;
import com.alsavel.videodownload.network.AdConfigClient;
import com.alsavel.videodownload.network.AppUtils;
import com.google.android.gms.ads.NativeExpressAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;


/** Checking and pasting links through DownloadFragment against the web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LinkCheckTest extends WebTest {
	@Before
	public void startApp() throws Exception {
		site(sites.getRoot(), "cdn.example.com/v/clip-720.mp4", "video bytes");
		activity = AppHost.start();
	}

	private boolean enabled(int id) {
		return activity.findViewById(id).isEnabled();
	}

	private ImageView preview() {
		return (ImageView) activity.findViewById(R.id.dowload_imv);
	}

	private List<String> requestsSince(int from) {
		// A copy, because subList is a live view of a list that keeps growing.
		return new ArrayList<>(web.requests.subList(from, web.requests.size()));
	}

	private static String host(String url) throws Exception {
		return new URL(url).getHost();
	}

	@Test
	public void directImageAndVideoLinksAreCheckedWithOneGet() throws Exception {
		int before = web.requests.size();
		check(activity, "http://cdn.example.com/thumb.png");
		assertEquals("", error(activity));
		assertTrue(enabled(R.id.download_btn_save_imgage));
		assertFalse(enabled(R.id.download_btn_save_video));
		assertNotNull(preview().getDrawable());
		// A direct image takes a single GET. The preview shows the image, and only the image
		// button is enabled.
		assertEquals("GET http://cdn.example.com/thumb.png", web.requests.get(before));

		before = web.requests.size();
		check(activity, "http://cdn.example.com/v/clip-720.mp4");
		// A video link also takes a single GET. Its preview is the default video drawable with the
		// play icon.
		assertEquals("[GET http://cdn.example.com/v/clip-720.mp4]", requestsSince(before).toString());
		assertTrue(enabled(R.id.download_btn_save_video));
		assertFalse(enabled(R.id.download_btn_save_imgage));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.download_imv_play).getVisibility());
		assertEquals(R.drawable.default_video, shadowOf(preview().getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aPageIsResolvedByTheFirstServerAndByTheFallbackWhenTheFirstIsBusy() throws Exception {
		int before = web.requests.size();
		check(activity, "http://www.vimeo.com/123");
		assertEquals("", error(activity));
		assertTrue(enabled(R.id.download_btn_save_imgage));
		assertTrue(enabled(R.id.download_btn_save_video));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.download_imv_play).getVisibility());
		assertNotNull(preview().getDrawable());
		// A page link goes first, as a POST, to the primary link server.
		assertEquals("POST " + AppUtils.getPrimaryLinkServerUrl(), requestsSince(before).get(0));

		// Marking the primary server's host busy makes the same check go on to the fallback
		// server.
		web.busyHosts.add(host(AppUtils.getPrimaryLinkServerUrl()));
		before = web.requests.size();
		check(activity, "http://www.vimeo.com/123");
		assertEquals("", error(activity));
		assertTrue(enabled(R.id.download_btn_save_video));
		List<String> requests = requestsSince(before);
		assertEquals("POST " + AppUtils.getPrimaryLinkServerUrl(), requests.get(0));
		assertEquals("POST " + AppUtils.getFallbackLinkServerUrl(), requests.get(1));
	}

	@Test
	public void aPageWithNoVideoGoesToServerTwoOnlyWhenItsHostIsUnlisted() throws Exception {
		site(sites.getRoot(), "www.newsite.example/page", "<html><body>No video here</body></html>");
		site(sites.getRoot(), "www.vimeo.com/none", "<html><body>No video here</body></html>");
		int before = web.requests.size();
		check(activity, "http://www.newsite.example/page");
		assertEquals("URL not supported / Try again in next update version!", error(activity));
		// An unlisted host with no video tries both servers before showing the not-supported
		// error.
		assertEquals("[POST " + AppUtils.getPrimaryLinkServerUrl() + ", POST " + AppUtils.getFallbackLinkServerUrl() + "]",
				requestsSince(before).toString());

		before = web.requests.size();
		check(activity, "http://www.vimeo.com/none");
		// A listed host with no video stops after the primary server.
		assertEquals("[POST " + AppUtils.getPrimaryLinkServerUrl() + "]", requestsSince(before).toString());
	}

	@Test
	public void dailymotionAndYoutubePagesAreSentToTheLinkServer() throws Exception {
		// The embed page moves, and a direct link's check (which follows no redirect) came first.
		web.redirects.put("http://www.dailymotion.com/embed/video/x7abc", "http://www.dailymotion.com/embed/video/x7abc/player");
		site(sites.getRoot(), "www.dailymotion.com/embed/video/x7abc/player", PAGE);
		check(activity, "http://cdn.example.com/thumb.png");
		int before = web.requests.size();
		check(activity, "http://www.dailymotion.com/video/x7abc_some-title");
		assertEquals("", error(activity));
		assertTrue(enabled(R.id.download_btn_save_video));
		List<String> requests = requestsSince(before);
		// Example: video/x7abc_some-title becomes the embed URL /embed/video/x7abc. That URL is
		// fetched first and its redirect is followed, and only then is the primary link server
		// asked.
		assertEquals("GET http://www.dailymotion.com/embed/video/x7abc", requests.get(0));
		assertEquals("GET http://www.dailymotion.com/embed/video/x7abc/player", requests.get(1));
		assertEquals("POST " + AppUtils.getPrimaryLinkServerUrl(), requests.get(2));

		site(sites.getRoot(), "www.youtube.com/watch", PAGE);
		before = web.requests.size();
		check(activity, "http://www.youtube.com/watch?v=abc");
		assertEquals("", error(activity));
		assertTrue(enabled(R.id.download_btn_save_video));
		requests = requestsSince(before);
		// The watch page is fetched before the primary link server is asked.
		assertEquals("GET http://www.youtube.com/watch", requests.get(0));
		assertEquals("POST " + AppUtils.getPrimaryLinkServerUrl(), requests.get(1));
	}

	@Test
	public void unsupportedYoutubeAndFacebookLinksGetTheirOwnHints() throws Exception {
		site(sites.getRoot(), "www.youtube.com/watch", "<html>removed</html>");
		check(activity, "http://www.youtube.com/watch?v=gone");
		// Each of the two hosts has its own hint for content the server cannot resolve.
		assertEquals("URL not supported / This content is not available or includes copyrighted content. Please try another URL!",
				error(activity));
		site(sites.getRoot(), "www.facebook.com/video/1", "<html>private</html>");
		check(activity, "http://www.facebook.com/video/1");
		assertEquals("URL not supported / This content is not available or not public. Please try another URL!",
				error(activity));
	}

	@Test
	public void theErrorsTheCheckShows() throws Exception {
		check(activity, "");
		assertEquals("URL Empty / Please enter the URL!", error(activity));
		check(activity, "not a link");
		assertEquals("Invalid URL / Please try another URL!", error(activity));
		// The page catches an empty field itself. checkUrl, called directly with an empty link,
		// answers INVALID_URL.
		assertEquals(ParseResult.ErrorType.INVALID_URL, new AdConfigClient().checkUrl("", false, null).getErrorType());

		// The page's og:image points to an image that is not in the sites folder, so loading the
		// preview fails.
		site(sites.getRoot(), "www.vimeo.com/broken", "<meta property=\"og:image\" content=\"http://cdn.example.com/missing.png\">");
		check(activity, "http://www.vimeo.com/broken");
		assertEquals("Load Preview Image Failed / Please try again.", error(activity));

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the check fails before sending anything, as the unchanged request
		// count shows.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		int before = web.requests.size();
		check(activity, "http://www.vimeo.com/123");
		assertEquals("Connection failed / Please check your network connection!", error(activity));
		assertEquals(before, web.requests.size());
		// Restored, so that the next failure comes only from the stopped server.
		shadowOf(connectivity).setActiveNetworkInfo(network);

		web.stop();
		check(activity, "http://www.vimeo.com/123");
		assertEquals("Connection failed / Please check your network connection!", error(activity));

		// A second check within 30 seconds of the last one is refused with a dialog.
		((TextView) activity.findViewById(R.id.download_tv_input)).setText("http://www.vimeo.com/123");
		// Clicked directly instead of through check(), which would clear last_check and lift the
		// limit.
		activity.findViewById(R.id.download_btn_check_url).performClick();
		AlertDialog tooQuick = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(tooQuick.isShowing());
		assertEquals("Check URL too quickly", shadowOf(tooQuick).getTitle().toString());
		tooQuick.dismiss();
	}

	@Test
	public void pasteFillsTheFieldWithTheClipboardLinkAndChecksIt() throws Exception {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("link", "http://cdn.example.com/v/clip-720.mp4"));
		int before = web.requests.size();
		activity.findViewById(R.id.download_btn_paste).performClick();
		// Paste starts the check itself, so the test waits for the video button instead of calling
		// check().
		AppHost.idleUntil("the check", () -> enabled(R.id.download_btn_save_video));
		assertEquals("http://cdn.example.com/v/clip-720.mp4",
				((TextView) activity.findViewById(R.id.download_tv_input)).getText().toString());
		assertEquals("[GET http://cdn.example.com/v/clip-720.mp4]", requestsSince(before).toString());
	}

	@Test
	public void theAdServersTypePlacesANativeAdOverThePreviewAndACheckHidesIt() throws Exception {
		web.adsType = "1";
		MainActivity app = AppHost.start();
		final LinearLayout ads = (LinearLayout) app.findViewById(R.id.native_ad_container);
		// The native ad appears only after the ad-type request answers, which needs the looper to
		// run.
		AppHost.idleUntil("the AdMob ad", () -> ads.getChildCount() > 0);
		assertTrue(ads.getChildAt(0) instanceof NativeExpressAdView);
		// The ad is sized to the preview's width.
		assertEquals(preview().getWidth(), ads.getChildAt(0).getWidth());
		check(app, "http://cdn.example.com/v/clip-720.mp4");
		// A check hides the whole ad container.
		assertEquals(View.GONE, ads.getVisibility());

		web.adsType = "2";
		// A new activity reads type 2 and fills the container with the Facebook native ad's title
		// and button.
		app = AppHost.start();
		final LinearLayout facebookAds = (LinearLayout) app.findViewById(R.id.native_ad_container);
		AppHost.idleUntil("the Facebook ad", () -> facebookAds.getChildCount() > 0);
		assertEquals("Sample ad", ((TextView) facebookAds.findViewById(R.id.native_ad_title)).getText().toString());
		assertEquals("Install", ((TextView) facebookAds.findViewById(R.id.native_ad_call_to_action)).getText().toString());
	}

	@Test
	public void theAdServerAnswersTheTypeWithItsHeadersAndTheVersion() throws Exception {
		web.adsType = "2";
		web.version = "17";
		web.adHeaders.put("AdmobRate", "3");
		web.adHeaders.put("FacebookRate", "4");
		web.adHeaders.put("NumFacebook", "5");
		web.adHeaders.put("QueueShow", "2,1,3");
		web.adHeaders.put("ShowInFirstCheck", "TRUE");
		AdConfigClient client = new AdConfigClient();
		// One fetchAdsType call also stores the headers' rates, counts, queue and first-check flag
		// in the client.
		assertEquals(2, client.fetchAdsType("com.alsavel.videodownload"));
		assertEquals(3, client.getAdmobRate());
		assertEquals(4, client.getFacebookRate());
		assertEquals(5, client.getNumFacebook());
		// NumAdmob is not sent and reads 1.
		assertEquals(1, client.getNumAdmob());
		assertArrayEquals(new int[] { 2, 1, 3 }, client.getQueueShow());
		assertTrue(client.isShowInFirstCheck());
		assertEquals(17, client.fetchVersion("com.alsavel.videodownload"));

		web.stop();
		// With the server stopped, the type is -1, which MainActivity treats as DISABLE, and the
		// version reads 16.
		assertEquals(-1, client.fetchAdsType("com.alsavel.videodownload"));
		assertEquals(16, client.fetchVersion("com.alsavel.videodownload"));
	}
}
