package com.raldavex.moneywise_free.util;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.raldavex.moneywise_free.AppType;

public class AdUtil {

	/** Show an interstitial ad after this many banner ads. */
	private static final int BANNER_ADS_BETWEEN_INTERSTITIALS = 5;

	/** Show at most this many interstitial ads while the app runs. */
	private static final int MAX_INTERSTITIAL_ADS = 3;

	private static int bannerAdsSinceInterstitial = 0;
	private static int interstitialAdsShown = 0;

	/**
	 * Ads are shown in the free app only.
	 */
	public static boolean showAd(Context ctx) {
		return AppType.isFree(ctx);
	}

	public static boolean showAdInAccountsView() {
		return true;
	}

	public static boolean showAdInBudgetView() {
		return true;
	}

	public static AdRequest getAdRequest(Context ctx) {
		return new AdRequest.Builder().build();
	}

	/**
	 * @return true if an interstitial ad should be shown after the next save
	 */
	public static boolean showInterstitialAd(Context ctx) {
		return showAd(ctx)
				&& bannerAdsSinceInterstitial >= BANNER_ADS_BETWEEN_INTERSTITIALS
				&& interstitialAdsShown < MAX_INTERSTITIAL_ADS;
	}

	public static void notifyBannerAdShown(Context ctx) {
		bannerAdsSinceInterstitial++;
	}

	public static void notifyInterstitialAdShown(Context ctx) {
		bannerAdsSinceInterstitial = 0;
		interstitialAdsShown++;
	}
}
