// Stand-in for the AdMob ad size, in dp.
package com.google.android.gms.ads;

/**
 * Lacks the getters and predefined sizes, such as BANNER, of the real class.
 */
public class AdSize {
	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
