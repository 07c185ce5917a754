/* Stand-in for the Google Mobile Ads SDK (play-services-ads), which can't be reached here: it makes no network call and never fills an ad. */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /** No request is ever sent, so the device is not kept. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
