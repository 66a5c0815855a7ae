package com.google.android.gms.ads;

// Stand-in for Google Mobile Ads' LoadAdError: tells that an ad could not be loaded; it carries no details.
public class LoadAdError {
}
