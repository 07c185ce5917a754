/*
 * Keeps a splash screen up for three seconds while an interstitial ad loads, then fades out the
 * progress layout. 200 ms after the fade, it either shows the ad, if it has finished loading, or
 * opens MainActivity, and finishes the splash in both cases. When the ad is shown, its close
 * listener opens MainActivity instead. onDestroy drops any pending handler callbacks.
 */
package app.audio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import app.audio.util.ViewUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.dravevio.saadghamdi.R;

public class SplashActivity extends Activity {
    /**
     * The fade runs at this delay and the move on 200 ms later, at 3200 ms.
     */
    private static final int SPLASH_DELAY_MS = 3000;

    private InterstitialAd interstitialAd;
    private final Handler handler = new Handler();

    private void runSplashSequence() {
        final LinearLayout layout = (LinearLayout) findViewById(R.id.lyt_progress);
        layout.setVisibility(View.VISIBLE);
        layout.setAlpha(1);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewUtils.fadeOut(layout);
            }
        }, SPLASH_DELAY_MS);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                // Checked only at this moment: an ad still loading at 3200 ms is skipped and
                // MainActivity opens straight away.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    startActivity(intent);
                }
                finish();
            }
        }, SPLASH_DELAY_MS + 200);
    }

    /**
     * Requests an ad only when none is loading or loaded, so repeated calls do not stack requests.
     */
    private void loadInterstitialAd() {
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        MobileAds.initialize(SplashActivity.this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.id_interstitial));
        loadInterstitialAd();

        // Attached after loading starts; it acts only once the ad has been shown and closed.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Requests a fresh ad, then opens MainActivity, which is the only place
                // MainActivity starts on the ad path.
                loadInterstitialAd();

                final Intent i = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(i);
            }
        });

        runSplashSequence();
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash early cancels the fade and the move on.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
