/*
 * Stand-in for the Google Mobile Ads SDK's AdRequest (no served play-services-ads has the
 * interstitial API the app uses): an empty request, built as new AdRequest.Builder().build().
 */
package com.google.android.gms.ads;

public class AdRequest {

	AdRequest() {
	}

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
