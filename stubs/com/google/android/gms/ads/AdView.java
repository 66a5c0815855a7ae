package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// Stand-in for Google Mobile Ads' AdView: a banner place that takes ad requests but never gets an ad,
// so it shows nothing and, like an empty banner, takes no room unless the layout gives it a fixed size.
public class AdView extends View {

    private AdRequest lastAdRequest;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        lastAdRequest = adRequest;
    }

    /** For tests: the last request this view got, null if none. */
    public AdRequest getLastAdRequestForTest() {
        return lastAdRequest;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }
}
