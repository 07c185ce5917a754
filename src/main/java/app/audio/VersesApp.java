/*
 * Initializes the OneSignal push SDK at process start, showing pushes received in focus as
 * notifications, then passes the application context to AppHelper before any activity is created.
 */
package app.audio;

import android.app.Application;

import com.onesignal.OneSignal;

import app.audio.util.AppHelper;

public class VersesApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        OneSignal
            .startInit(this)
            .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
            .unsubscribeWhenNotificationsAreDisabled(true)
            .init();
        AppHelper.init(getApplicationContext());
    }

}
