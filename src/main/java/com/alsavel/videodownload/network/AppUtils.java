/*
 * Static helpers for the downloader. They cover dp/px conversion, queuing downloads with
 * DownloadManager, reading a stream into one string, guessing a file extension, choosing test or
 * stored ad unit ids, listing saved media newest first, and deciding whether ads may show.
 * AdConfigClient takes its link server URLs from here, which are decoded from Base64 on each call,
 * and its readStream. enqueueDownload writes into .temp subfolders, while listMediaFiles reads the
 * same folder names without .temp, so a newly enqueued file is not listed where it lands.
 */
package com.alsavel.videodownload.network;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.alsavel.videodownload.model.DownloadItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class AppUtils {
	private static final char[] zoneChars = { 'd', 'e', 'f', 'a', 'u', 'l', 't', 'Z', 'o', 'n', 'e' };
	private static final char[] videoChars = { 'v', 'i', 'd', 'e', 'o' };
	private static final char[] facebookBannerIdChars = "FACEBOOK_BANNER_PLACEMENT_ID".toCharArray();
	private static final char[] digitChars = { '1', '0', '1', '4', '6', '3', '9' };
	private static final char[] facebookInterstitialIdChars = "FACEBOOK_INTERSTITIAL_PLACEMENT_ID".toCharArray();
	private static final char[] facebookNativeIdChars = "FACEBOOK_NATIVE_PLACEMENT_ID".toCharArray();
	private static final char[] admobBannerIdChars = "ADMOB_BANNER_AD_UNIT_ID".toCharArray();
	private static final char[] admobInterstitialIdChars = "ADMOB_INTERSTITIAL_AD_UNIT_ID".toCharArray();
	private static final char[] admobNativeIdChars = "ADMOB_NATIVE_AD_UNIT_ID".toCharArray();

	/**
	 * Divides by densityDpi/160. Example: at 480 dpi the factor is 3, so 90px gives 30dp. The cast
	 * truncates. A null context or any exception gives 0.
	 */
	public static int pxToDp(float px, Context context) {
		int result = 0;
		if (context != null) {
			try {
				float densityDpi = context.getResources().getDisplayMetrics().densityDpi;
				result = (int) (px / (densityDpi / DisplayMetrics.DENSITY_DEFAULT));
			} catch (Exception ex) {
			}
		}

		return result;
	}

	public static long enqueueDownload(Context context, String url, String fileName, boolean isVideo) {
		long downloadId = -1;

		try {
			// Today's date is written in yyyyMMdd form with the default locale before the download
			// is queued, so it is recorded even if queuing then fails.
			SharedPreferences prefs = context.getSharedPreferences("rating", Context.MODE_PRIVATE);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			prefs.edit().putString("today", sdf.format(new Date())).commit();

			DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			Uri uri = Uri.parse(url);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

			if (isVideo) {
				request.setDestinationInExternalPublicDir("/VideoDownloader/.temp/Videos", fileName);
			} else {
				request.setDestinationInExternalPublicDir("/VideoDownloader/.temp/Images", fileName);
			}

			request.allowScanningByMediaScanner();

			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

			// Returns the DownloadManager id, or -1 when any step above threw.
			downloadId = downloadManager.enqueue(request);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return downloadId;
	}

	/**
	 * readLine drops line terminators and no separator is added back, so "a\nb" returns "ab". The
	 * stream is decoded with the platform default charset and closed in every case. On a read
	 * error the text read so far is returned.
	 */
	public static String readStream(InputStream is) {

		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
		String response = "";
		String line;

		try {
			while ((line = bufferedReader.readLine()) != null)
				response += line;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				bufferedReader.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return response;
	}

	public static String getFileExtension(String url) {
		String ext = null;
		if (url != null) {
			try {
				if (url.contains("?")) {
					url = url.substring(0, url.indexOf("?"));
				}

				int lastDot = url.lastIndexOf(".");
				if (lastDot > 0 && lastDot == url.length() - 4) {
					ext = url.substring(lastDot + 1).toLowerCase();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return ext;
	}

	public static String getFacebookBannerId(boolean isTest) {
		// A test request returns the literal test id; otherwise a new String is built from the
		// stored character array.
		return isTest ? ( "FACEBOOK_TEST_BANNER_PLACEMENT_ID" ) : ( new String(facebookBannerIdChars) );
	}

	/**
	 * Videos are added before images. Collections.sort is stable, so when timestamps tie, videos
	 * stay ahead of images.
	 */
	public static ArrayList<DownloadItem> listDownloads() {
		ArrayList<DownloadItem> list = new ArrayList<>();
		File[] fList = listMediaFiles(true);
		if (fList != null) {
			for (int i = 0; i < fList.length; i++) {
				File f = fList[i];
				if (f != null) {
					list.add(new DownloadItem(f.lastModified(), f.getName(), f.getPath(), true));
				}
			}
		}

		fList = listMediaFiles(false);
		if (fList != null) {
			for (int i = 0; i < fList.length; i++) {
				File f = fList[i];
				if (f != null) {
					list.add(new DownloadItem(f.lastModified(), f.getName(), f.getPath(), false));
				}
			}
		}

		if (list != null && list.size() > 1) {
			Collections.sort(list, new Comparator<DownloadItem>() {
				@Override
				public int compare(DownloadItem item1, DownloadItem item2) {
					// Newest first
					return item2.getTimestamp().compareTo(item1.getTimestamp());
				}
			});
		}
		return list;
	}

	/**
	 * False on an emulator, when no country can be read, or when the country equals the two-letter
	 * code built below.
	 */
	public static boolean shouldShowAds(Context context) {
		boolean should = false;
		if (!isEmulator()) {
			String countryCode = getSimCountry(context);
			// getSimCountry returns lowercase, so this code is compared in lowercase.
			String exCode = new String(new char[]{ 'v', 'n' });
			if (countryCode != null && !countryCode.equals(exCode)) {
				should = true;
			}
		}
		return should;
	}

	public static int dpToPx(float dp, Context context) {
		int result = 0;
		if (context != null) {
			try {
				float densityDpi = context.getResources().getDisplayMetrics().densityDpi;
				// Example: at 320 dpi the factor is 2, so 10dp gives 20px.
				result = (int) (dp * (densityDpi / DisplayMetrics.DENSITY_DEFAULT));
			} catch (Exception ex) {
			}
		}

		return result;
	}

	public static String getPrimaryLinkServerUrl() {
		// fetchVideoLinks compares its baseUrl to this result with equals to decide whether a
		// fallback retry is allowed.
		byte[] data = Base64.decode("aHR0cDovL3Rlc3QubGlmb3J0ZS5jb20vZ2V0dmlkZW9saW5r", Base64.DEFAULT);
		String url = new String(data);
		return url;
	}

	public static String getClipboardText(Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (clip != null) {
			// Only the first clip item is read. Returns null for an empty clipboard or for an item
			// that has no text.
			ClipData.Item item = clip.getItemAt(0);
			if (item != null && item.getText() != null) {
				return item.getText().toString();
			}
		}
		return null;
	}

	public static String getFacebookInterstitialId(boolean isTest) {
		return isTest ? ( "FACEBOOK_TEST_INTERSTITIAL_PLACEMENT_ID" ) : ( new String(facebookInterstitialIdChars) );
	}

	public static String getFallbackLinkServerUrl() {
		byte[] data = Base64.decode("aHR0cDovL3ZpZGVvZGwubGlmb3J0ZS5jb20vZ2V0dmlkZW9saW5r", Base64.DEFAULT);
		String url = new String(data);
		return url;
	}

	public static String getFacebookNativeId(boolean isTest) {
		return isTest ? ( "FACEBOOK_TEST_NATIVE_PLACEMENT_ID" ) : ( new String(facebookNativeIdChars) );
	}

	public static void openPlayStoreRating(Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.example.videodownload"));
			context.startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Shown when starting the activity fails, for example when no app handles the market
			// link.
			Toast.makeText(context, "Thank you for your rating", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns a lowercase two-letter code from the SIM, or else from the network when the phone
	 * type is not CDMA. Returns null otherwise or on any exception.
	 */
	private static String getSimCountry(Context context) {
		try {
			TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
			String simCountryIso = telephonyManager.getSimCountryIso();

			if (simCountryIso != null && simCountryIso.length() == 2) {
				return simCountryIso.toLowerCase(Locale.US);
			} else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
				String returnVal = telephonyManager.getNetworkCountryIso();
				if (returnVal != null && returnVal.length() == 2) {
					return returnVal.toLowerCase(Locale.US);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static String getAdmobBannerId(boolean isTest) {
		return isTest ? ( "ADMOB_TEST_BANNER_AD_UNIT_ID" ) : ( new String(admobBannerIdChars) );
	}

	private static boolean isEmulator() {
		// True when any of these build property checks matches.
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for x86")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
				|| "google_sdk".equals(Build.PRODUCT);
	}

	public static String getAdmobInterstitialId(boolean isTest) {
		return isTest ? ( "ADMOB_TEST_INTERSTITIAL_AD_UNIT_ID" ) : ( new String(admobInterstitialIdChars) );
	}

	public static String getAdmobNativeId(boolean isTest) {
		return isTest ? ( "ADMOB_TEST_NATIVE_AD_UNIT_ID" ) : ( new String(admobNativeIdChars) );
	}

	/**
	 * mkdir creates only the last folder, so it does nothing when the parent folder is missing.
	 * listFiles then returns null, which listDownloads checks for.
	 */
	public static File[] listMediaFiles(boolean isVideo) {
		File f;
		if (isVideo) {
			f = new File(Environment.getExternalStorageDirectory(), "/VideoDownloader/Videos");
		} else {
			f = new File(Environment.getExternalStorageDirectory(), "/VideoDownloader/Images");
		}

		if (f != null && !f.exists()) {
			f.mkdir();
		}

		File[] fList = f.listFiles();

		return fList;
	}
}
