package com.google.android.gms.ads;

// Stand-in for Google Mobile Ads' AdRequest: a request for an ad, with no options.
public class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
