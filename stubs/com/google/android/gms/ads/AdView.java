/* Stand-in for the Google Mobile Ads SDK (play-services-ads), which can't be reached here: it makes no network call and never fills an ad. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Extends View, not ViewGroup as the real AdView does.
 */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    /** No ad is ever requested, so the unit and the size are not kept. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /** No ad is ever filled, so the banner stays empty. */
    public void loadAd(AdRequest request) {
    }
}
