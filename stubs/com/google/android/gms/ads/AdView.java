/* Stand-in for the Google Mobile Ads SDK (play-services-ads), which can't be reached here: it makes no network call and never fills an ad. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** No ad is ever filled, so the banner stays empty. */
    public void loadAd(AdRequest request) {
    }
}
