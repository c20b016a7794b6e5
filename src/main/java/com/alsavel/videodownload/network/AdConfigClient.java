/*
 * Calls remote HTTP services and keeps the ad settings they return. fetchAdsType posts the package
 * id and reads back an integer, and copies rates, counts, a show queue and a first-check flag from
 * the response headers into instance fields; the getters return those fields, or their defaults
 * until a call has set them. fetchVideoLinks posts a page URL to the primary link server and turns
 * its JSON array reply into a ParseResult. For server-side failures it retries once on the
 * fallback server. The other methods probe a direct media URL, fetch a version number or download
 * raw page text.
 */
package com.alsavel.videodownload.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alsavel.videodownload.model.ParseResult;
import com.alsavel.videodownload.model.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConfigClient {

	/**
	 * Rates default to 1; getHeaderFieldInt in fetchAdsType also returns 1 when a header is absent
	 * or not an integer, so defaults and missing headers give the same value.
	 */
	private int facebookRate = 1;
	private int unityRate = 1;
	private int houseAdRate = 1;
	private int admobRate = 1;

	private int facebookCount = 1;
	/**
	 * Defaults to 2, matching the default passed for the NumUnity header, unlike the other counts.
	 */
	private int unityCount = 2;
	private int houseAdCount = 1;
	private int admobCount = 1;

	/**
	 * Replaced as a whole by the parsed QueueShow header; kept at this default when that header is
	 * absent.
	 */
	private int[] queueShow = new int[]{ 1, 2, 3 };
	/**
	 * Boolean.parseBoolean returns false for a missing header, and true only for "true" in any
	 * letter case.
	 */
	private boolean showInFirstCheck = false;

	/**
	 * Only checks that an active network entry exists, not that it is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	public int getFacebookRate() {
		return this.facebookRate;
	}

	/**
	 * Posts {"PackageID": pkgName} and parses the whole reply body as an int. Any exception,
	 * including a non-numeric body, gives -1. The header fields are assigned before the body is
	 * parsed, so they can change even when -1 is returned.
	 */
	public int fetchAdsType(String pkgName) {
		HttpURLConnection httpcon = null;
		try {
			httpcon = (HttpURLConnection) new URL("http://ads.adserver.example/api/app/v1/AppGetAdsType1").openConnection();
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("POST");
			JSONObject data = new JSONObject();
			data.put("PackageID", pkgName);
			OutputStreamWriter wr = new OutputStreamWriter(httpcon.getOutputStream());
			wr.write(data.toString());
			wr.flush();
			// The body is read before any header, and getInputStream sends the request, so the
			// headers are available by the time they are read.
			String result = AppUtils.readStream(httpcon.getInputStream());
			this.facebookRate = httpcon.getHeaderFieldInt("FacebookRate", 1);
			this.unityRate = httpcon.getHeaderFieldInt("UnityRate", 1);
			this.houseAdRate = httpcon.getHeaderFieldInt("LiForteRate", 1);
			this.admobRate = httpcon.getHeaderFieldInt("AdmobRate", 1);
			this.facebookCount = httpcon.getHeaderFieldInt("NumFacebook", 1);
			this.unityCount = httpcon.getHeaderFieldInt("NumUnity", 2);
			this.houseAdCount = httpcon.getHeaderFieldInt("NumLiForte", 1);
			this.admobCount = httpcon.getHeaderFieldInt("NumAdmob", 1);
			this.showInFirstCheck = Boolean.parseBoolean(httpcon.getHeaderField("ShowInFirstCheck"));

			String queueStr = httpcon.getHeaderField("QueueShow");
			if (queueStr != null) {
				// Example: "2,1,3" gives {2,1,3}. split always returns at least one element. An
				// entry that is not an integer, such as " 2", throws and returns -1, and by then
				// queueShow is already the new array, with 0 in the failed slot and every slot
				// after it.
				String[] queues = queueStr.split(",");

				if (queues != null && queues.length > 0) {
					this.queueShow = new int[queues.length];
					for (int i = 0; i < queues.length; i++) {
						this.queueShow[i] = Integer.parseInt(queues[i]);
					}
				}
			}

			// readStream joins lines without separators, so a body of "3\n" parses as 3.
			return Integer.parseInt(result);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (httpcon != null) {
				httpcon.disconnect();
			}
		}

		return -1;
	}

	public ParseResult fetchVideoLinks(String baseUrl, String url, String requestBody) {
		ParseResult parseResult = new ParseResult();
		HttpURLConnection httpcon = null;

		// This is a static setting shared by all connections. checkUrl turns redirects off for its
		// own connection only.
		HttpURLConnection.setFollowRedirects(true);
		try {

			// A URL that cannot be parsed throws MalformedURLException here, which the catch below
			// retries on the fallback server. A host with no dot, such as "localhost", is raised
			// as UnsupportedEncodingException so that it maps to INVALID_URL without a retry.
			String host = new URL(url).getHost();
			if (host == null || host.indexOf(".") == -1) {
				throw new UnsupportedEncodingException("Host invalid");
			}
			httpcon = (HttpURLConnection) new URL(baseUrl).openConnection();
			httpcon.setRequestMethod("POST");
			httpcon.setDoOutput(true);
			httpcon.setConnectTimeout(20000);
			httpcon.setReadTimeout(60000);
			httpcon.setRequestProperty("Content-Type", "application/json; charset=utf-8");

			JSONObject body = new JSONObject();
			body.put("Url", url);
			if (requestBody != null) {
				body.put("Body", requestBody);
			}
			String jsonBody = body.toString();

			byte[] outputBytes = jsonBody.getBytes("UTF-8");
			OutputStream os = httpcon.getOutputStream();
			os.write(outputBytes);

			// getResponseCode sends the request. On the primary server, a status of 500 or more
			// retries on the fallback, whose own 5xx then reaches getInputStream.
			int responseCode = httpcon.getResponseCode();
			if (responseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR && baseUrl.equals(AppUtils.getPrimaryLinkServerUrl())) {
				//Fallback host
				return fetchVideoLinks(AppUtils.getFallbackLinkServerUrl(), url, requestBody);
			}

			// getInputStream throws an IOException for statuses of 400 and above, so 4xx replies,
			// and 5xx replies from the fallback, end in CONNECT_FAIL.
			String result = AppUtils.readStream(httpcon.getInputStream());
			// The reply must be an array of {"text","link"} objects. Example:
			// [{"text":"Thumbnail","link":"a"},{"text":"720p","link":"b"}] sets url "a" and items
			// [("720p","b")]. An empty array gives UNSUPPORT_URL. A non-array reply or an item
			// without text or link throws JSONException.
			JSONArray jsonArray = new JSONArray(result);
			if (jsonArray != null && jsonArray.length() > 0) {
				parseResult = new ParseResult();
				parseResult.setResolved(true);
				parseResult.items = new ArrayList<Pair>();

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					if (item.getString("text").equals("Thumbnail")) {
						parseResult.setUrl(item.getString("link"));
					} else {
						Pair link = new Pair(item.getString("text"), item.getString("link"));
						parseResult.items.add(link);
					}
				}
			} else {
				parseResult.setErrorType(ParseResult.ErrorType.UNSUPPORT_URL);
			}

			return parseResult;
		} catch (JSONException ex) {
			ex.printStackTrace();
			parseResult.setErrorType(ParseResult.ErrorType.UNSUPPORT_URL);
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			parseResult.setErrorType(ParseResult.ErrorType.INVALID_URL);
		} catch (ProtocolException ex) {
			ex.printStackTrace();
			if (baseUrl.equals(AppUtils.getPrimaryLinkServerUrl())) {
				return fetchVideoLinks(AppUtils.getFallbackLinkServerUrl(), url, requestBody);
			} else {
				parseResult.setErrorType(ParseResult.ErrorType.SERVER_ERROR);
			}
		} catch (SocketTimeoutException ex) {
			ex.printStackTrace();
			if (baseUrl.equals(AppUtils.getPrimaryLinkServerUrl())) {
				return fetchVideoLinks(AppUtils.getFallbackLinkServerUrl(), url, requestBody);
			} else {
				parseResult.setErrorType(ParseResult.ErrorType.SERVER_ERROR);
			}
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			if (baseUrl.equals(AppUtils.getPrimaryLinkServerUrl())) {
				return fetchVideoLinks(AppUtils.getFallbackLinkServerUrl(), url, requestBody);
			} else {
				parseResult.setErrorType(ParseResult.ErrorType.SERVER_ERROR);
			}
		} catch (UnknownHostException ex) {
			ex.printStackTrace();
			if (baseUrl.equals(AppUtils.getPrimaryLinkServerUrl())) {
				return fetchVideoLinks(AppUtils.getFallbackLinkServerUrl(), url, requestBody);
			} else {
				parseResult.setErrorType(ParseResult.ErrorType.SERVER_ERROR);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			parseResult.setErrorType(ParseResult.ErrorType.CONNECT_FAIL);
		} finally {
			if (httpcon != null) {
				httpcon.disconnect();
			}
		}

		return parseResult;
	}

	/**
	 * Sends a GET without following redirects, so a 3xx reply counts as not OK and gives
	 * INVALID_URL. With isFile, ext must be non-null: "mp4" gives one item labelled "MP4 file". An
	 * empty URL or a dotless host is caught with no error type set here.
	 */
	public ParseResult checkUrl(String url, boolean isFile, String ext) {
		ParseResult result = new ParseResult();
		HttpURLConnection con = null;

		try {
			if (url == null || url.length() == 0) {
				throw new MalformedURLException("URL empty");
			}
			String host = new URL(url).getHost();
			if (host == null || host.indexOf(".") == -1) {
				throw new MalformedURLException("Host invalid");
			}
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setInstanceFollowRedirects(false);
			con.setRequestMethod("GET");

			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) { //success
				result.setResolved(true);
				if (isFile) {
					result.setUrl(null);
					result.items = new ArrayList<Pair>(1);
					result.items.add(
							new Pair(ext.toUpperCase() + " file", url));
				} else {
					result.setUrl(url);
					result.items = null;
				}
			} else {
				result.setErrorType(ParseResult.ErrorType.INVALID_URL);
			}
		} catch (ProtocolException ex) {
			ex.printStackTrace();
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
			result.setErrorType(ParseResult.ErrorType.CONNECT_FAIL);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}

		return result;
	}

	public int getUnityRate() {
		return this.unityRate;
	}

	/**
	 * Same POST shape as fetchAdsType. Any failure returns 16.
	 */
	public int fetchVersion(String pkgName) {
		HttpURLConnection httpcon = null;
		try {
			httpcon = (HttpURLConnection) new URL("http://ads.adserver.example/api/app/v1/AppGetVersion").openConnection();
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("POST");
			JSONObject data = new JSONObject();
			data.put("PackageID", pkgName);
			OutputStreamWriter wr = new OutputStreamWriter(httpcon.getOutputStream());
			wr.write(data.toString());
			wr.flush();
			String result = AppUtils.readStream(httpcon.getInputStream());
			return Integer.parseInt(result);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (httpcon != null) {
				httpcon.disconnect();
			}
		}

		return 16;
	}

	public int getHouseAdRate() {
		return this.houseAdRate;
	}

	/**
	 * Plain GET whose redirect behaviour follows the static setting changed in fetchVideoLinks.
	 * Returns null on any failure, and the text with its line breaks removed otherwise.
	 */
	public String fetchPageBody(String url) {
		String result = null;

		try {
			URL urlObj = new URL(url);
			String host = urlObj.getHost();
			if (host == null || host.indexOf(".") == -1) {
				throw new MalformedURLException("Host invalid");
			}
			HttpURLConnection httpcon = (HttpURLConnection) urlObj.openConnection();
			result = AppUtils.readStream(httpcon.getInputStream());

		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	public int getAdmobRate() {
		return this.admobRate;
	}

	/**
	 * Same as fetchPageBody, but sends browser-style request headers, including an empty Expect
	 * header.
	 */
	public String fetchPageWithHeaders(String url) {
		String result = null;

		try {
			URL urlObj = new URL(url);
			String host = urlObj.getHost();
			if (host == null || host.indexOf(".") == -1) {
				throw new MalformedURLException("Host invalid");
			}
			HttpURLConnection httpcon = (HttpURLConnection) urlObj.openConnection();
			httpcon.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:50.0) Gecko/20100101 Firefox/50.0");
			httpcon.setRequestProperty("Connection", "keep-alive");
			httpcon.setRequestProperty("Keep-Alive", "300");
			httpcon.setRequestProperty("Accept-Charset", "ISO-8859-1,utf-8; q=0.7,*; q = 0.7");
			httpcon.setRequestProperty("Expect", "");
			httpcon.setRequestMethod("GET");

			result = AppUtils.readStream(httpcon.getInputStream());

		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	public int getNumAdmob() {
		return this.admobCount;
	}

	public int getNumFacebook() {
		return this.facebookCount;
	}

	public int getNumUnity() {
		return this.unityCount;
	}

	public int getNumHouseAd() {
		return this.houseAdCount;
	}

	/**
	 * Returns the field's array itself, so changes a caller makes to it are seen by later calls.
	 */
	public int[] getQueueShow() {
		return queueShow;
	}

	public boolean isShowInFirstCheck() {
		return showInFirstCheck;
	}
}
