/* Stand-in for the OneSignal push SDK 3.x, whose service can't be reached here and which needs the pre-androidx support library: it takes the settings and registers for nothing. */
package com.onesignal;

import android.content.Context;

public class OneSignal {
    /**
     * Only Notification is defined here, while the real enum also has None and InAppAlert.
     */
    public enum OSInFocusDisplayOption {
        Notification
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static class Builder {
        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        /** No push service is reached, so nothing registers. */
        public void init() {
        }
    }
}
