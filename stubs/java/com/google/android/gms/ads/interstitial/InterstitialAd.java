/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd: load always delivers a blank ad, and
 * show reports it shown and then dismissed, each posted on the main looper as the SDK would.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {

	private FullScreenContentCallback callback;

	InterstitialAd() {
	}

	public static void load(Context context, String adUnitId, AdRequest adRequest, final InterstitialAdLoadCallback loadCallback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loadCallback.onAdLoaded(new InterstitialAd());
			}
		});
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		this.callback = callback;
	}

	public void show(Activity activity) {
		final FullScreenContentCallback c = callback;
		if (c == null)
			return;
		Handler main = new Handler(Looper.getMainLooper());
		main.post(new Runnable() {
			@Override
			public void run() {
				c.onAdShowedFullScreenContent();
			}
		});
		main.post(new Runnable() {
			@Override
			public void run() {
				c.onAdDismissedFullScreenContent();
			}
		});
	}
}
