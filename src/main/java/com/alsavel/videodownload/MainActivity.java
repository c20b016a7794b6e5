/*
 * Hosts the app's three pages in a vertical pager and drives its interstitial ads. onCreate builds
 * the download, guide and recent pages, passes a shared link to the download page, and then calls
 * loadAdsOnce. loadAdsOnce asks AdConfigClient for the ad type on a background task. Back on the
 * main thread, it stores the type, tells the download page and loads one interstitial. showAdIfDue
 * counts its calls against the rate held by the same AdConfigClient, and it can only show an ad
 * once onPostExecute has set ADMOB or FACEBOOK.
 */
package com.alsavel.videodownload;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.alsavel.videodownload.adapter.FragmentAdapter;
import com.alsavel.videodownload.download.DownloadFragment;
import com.alsavel.videodownload.download.GuideFragment;
import com.alsavel.videodownload.download.RecentFragment;
import com.alsavel.videodownload.network.AdConfigClient;
import com.alsavel.videodownload.network.AppUtils;
import com.alsavel.videodownload.views.VerticalViewPager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Arrays;
import java.util.List;

/**
 * The start: a vertical pager over the download, guide and recent pages. It learns the ad type
 * from the ad server once, and loads and shows the interstitial between downloads.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * UNDEFINE means the server's answer has not arrived yet. DISABLE covers every answer other
	 * than 1 and 2, including the -1 the client returns when the server can't be reached.
	 */
	public enum AdType {
		UNDEFINE, DISABLE, ADMOB, FACEBOOK
	}

	private VerticalViewPager pager;
	private DownloadFragment downloadFragment;
	private RecentFragment recentFragment;

	private final AdConfigClient adConfig = new AdConfigClient();
	private AdType adType = AdType.UNDEFINE;
	/**
	 * Set before the task starts, so calls made while the request is in flight return without
	 * sending a second request.
	 */
	private boolean adTypeRequested = false;
	private InterstitialAd admobInterstitial;
	private com.facebook.ads.InterstitialAd facebookInterstitial;
	/**
	 * Calls to showAdIfDue since the last time the rate was reached. It is reset to 0 at that
	 * point.
	 */
	private int downloadCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		downloadFragment = new DownloadFragment();
		recentFragment = new RecentFragment();
		// The list order fixes the page indexes that showPage and the tests use: 0 is download, 1
		// is guide and 2 is recent.
		List<Fragment> pages = Arrays.<Fragment>asList(downloadFragment, new GuideFragment(), recentFragment);
		pager = (VerticalViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), pages));
		// All three pages stay alive, so RecentFragment listens for finished downloads from the start.
		pager.setOffscreenPageLimit(2);

		handleSharedLink(getIntent());
		loadAdsOnce();
	}

	private void handleSharedLink(Intent intent) {
		// Only ACTION_SEND with a text extra fills the field. A launcher intent, or a share
		// without text, leaves the page as it is.
		if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())
				&& intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
			downloadFragment.setUrl(intent.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	public RecentFragment getThirdPage() {
		return recentFragment;
	}

	public void showPage(int page, boolean smooth) {
		pager.setCurrentItem(page, smooth);
	}

	/**
	 * The first call asks the ad server for the ad type in the background and hands it to the
	 * download page; every call then makes sure one interstitial of that type is loaded.
	 */
	public void loadAdsOnce() {
		// Once the type is known, each call only makes sure an interstitial is loading or loaded.
		if (adType != AdType.UNDEFINE) {
			loadInterstitial();
			return;
		}
		if (adTypeRequested) {
			return;
		}
		adTypeRequested = true;
		final String packageName = getPackageName();
		new AsyncTask<Void, Void, AdType>() {
			@Override
			protected AdType doInBackground(Void... voids) {
				// fetchAdsType waits on the network, which is why it runs off the main thread. The
				// int maps 1 to ADMOB, 2 to FACEBOOK and anything else to DISABLE.
				int type = adConfig.fetchAdsType(packageName);
				return type == 1 ? AdType.ADMOB : type == 2 ? AdType.FACEBOOK : AdType.DISABLE;
			}

			@Override
			protected void onPostExecute(AdType type) {
				// onPostExecute runs on the main thread, so adType and the fragment are only
				// changed there.
				adType = type;
				downloadFragment.showAd(type);
				loadInterstitial();
			}
		}.execute();
	}

	private void loadInterstitial() {
		// A new ad object is built only when none exists or the current one has not loaded, so a
		// loaded ad that is waiting to be shown is kept. DISABLE and UNDEFINE load nothing.
		if (adType == AdType.ADMOB && (admobInterstitial == null || !admobInterstitial.isLoaded())) {
			admobInterstitial = new InterstitialAd(this);
			admobInterstitial.setAdUnitId(AppUtils.getAdmobInterstitialId(false));
			admobInterstitial.loadAd(new AdRequest.Builder().build());
		} else if (adType == AdType.FACEBOOK && (facebookInterstitial == null || !facebookInterstitial.isAdLoaded())) {
			facebookInterstitial = new com.facebook.ads.InterstitialAd(this, AppUtils.getFacebookInterstitialId(false));
			facebookInterstitial.loadAd();
		}
	}

	/**
	 * Counts the downloads; when the count reaches the ad server's rate for the ad type, the loaded
	 * interstitial is shown and the count starts again.
	 */
	public void showAdIfDue() {
		// Example with an AdMob rate of 2: the first call leaves the count at 1 and returns. The
		// second call reaches 2, shows the ad, resets the count to 0 and loads the next ad. The
		// count still rises while ads are off.
		downloadCount++;
		boolean admob = adType == AdType.ADMOB;
		// && binds tighter than ||, so the method returns when no ad network is set, or when the
		// count is still below that network's rate.
		if (!admob && adType != AdType.FACEBOOK
				|| downloadCount < (admob ? adConfig.getAdmobRate() : adConfig.getFacebookRate())) {
			return;
		}
		downloadCount = 0;
		// The count is reset even when no ad object exists, so the next chance comes only after
		// another full rate.
		if (admob && admobInterstitial != null) {
			admobInterstitial.show();
		} else if (!admob && facebookInterstitial != null) {
			facebookInterstitial.show();
		}
		// Replaces the ad just shown, so one is ready for the next round.
		loadInterstitial();
	}
}
