/*
 * Holds app-wide values that are evaluated once when the class loads: SDK-level flags, the
 * external storage path, and lists of file extensions and site names.
 */
package com.alsavel.videodownload.config;

import android.os.Build;
import android.os.Environment;

import java.util.Arrays;
import java.util.List;

public class Constants {

	public static final boolean hasHoneycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	public static final boolean hasJellyBean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	public static final boolean hasKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

	public static final String externalStorageDir = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Extensions are lowercase and have no dot. Arrays.asList gives fixed-size lists, so add or
	 * remove throws, though these non-final fields can still be reassigned.
	 */
	public static List<String> videoExtensions = Arrays.asList("mp4", "avi", "flv", "3gp");
	public static List<String> imageExtensions = Arrays.asList("jpg", "png", "gif", "tif");
	public static List<String> supportedSites = Arrays.asList(
			"dailymotion", "facebook", "vimeo", "ustream", "twitter", "vine", "liveleak",
			"aol", "streamable", "break", "metacafe", "rumble", "flickr", "ehow", "howcast",
			"collegehumor", "worldstarhiphop", "veoh", "vidmax", "coub", "magisto",
			"clipchef", "clipfish", "gmx", "web", "focus"

	);

}
