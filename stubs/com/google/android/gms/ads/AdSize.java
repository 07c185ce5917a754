/* Stand-in for the Google Mobile Ads SDK (play-services-ads), which can't be reached here: it makes no network call and never fills an ad. */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
