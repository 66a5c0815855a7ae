package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

// Stand-in for Google Mobile Ads' InterstitialAd: loading always fails at once, so no instance ever exists.
public abstract class InterstitialAd {

    public static void load(Context ctx, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        // This stub calls back at once, inside load; Google Mobile Ads calls back later.
        callback.onAdFailedToLoad(new LoadAdError());
    }

    public abstract void show(Activity activity);
}
