/*
 * Stand-in for the Google Mobile Ads SDK's AdSize: a banner size in dp, of which AdView reads the height.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize FULL_BANNER = new AdSize(468, 60);

	private final int height;

	public AdSize(int width, int height) {
		this.height = height;
	}

	/** An anchored adaptive banner as wide as asked: 50 dp high on phones, 90 dp from 728 dp up. */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return new AdSize(width, width < 728 ? 50 : 90);
	}

	public int getHeight() {
		return height;
	}
}
