/* Stand-in for the Google Mobile Ads SDK (play-services-ads), which can't be reached here: it makes no network call and never fills an ad. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    /** No ad is ever shown, so neither the unit nor the listener is kept. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    /** The request is never filled: nothing loads and nothing is left loading. */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoading() {
        return false;
    }

    /**
     * Fixed false here, while the real SDK returns true once a load succeeds.
     */
    public boolean isLoaded() {
        return false;
    }

    /** Never reached, as no ad is loaded. */
    public void show() {
    }
}
