// Stand-in for the AdMob ad request (an ad service that is not rebuilt here).
package com.google.android.gms.ads;

/**
 * The Builder has only build here; the real one also takes keywords, test devices and other
 * targeting.
 */
public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
