/*
 * Runs the launch path end to end. The application must be VersesApp, and the splash shows its
 * progress layout. After 3.2 s of looper time the splash has begun fading it, launched
 * MainActivity and finished. The test then builds MainActivity from that same intent and walks its
 * view tree with print, writing each visible text or image button to standard output.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dravevio.saadghamdi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's start: VersesApp, the launcher SplashActivity, then MainActivity after the splash
 * delay. Also the README's start command, which prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensMainActivity() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VersesApp);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.lyt_progress).getVisibility());

        // 3200 ms runs past the splash delay; an alpha below 1 shows the fade has begun by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
        assertTrue(splash.findViewById(R.id.lyt_progress).getAlpha() < 1f);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        StringBuilder screen = new StringBuilder();
        print(main.getWindow().getDecorView(), screen);
        System.out.println("MainActivity shows:\n" + screen);
        // Only the all-surahs label is asserted; the rest of the printout is for reading.
        assertTrue(screen.toString().contains(main.getString(R.string.all_surahs)));
    }

    private static void print(View view, StringBuilder out) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty TextView falls back to its hint, and a view with neither is left out.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(shown).append('\n');
            }
        } else if (view instanceof ImageButton) {
            // Image buttons carry no text, so the entry name of their id, such as btn_play, is
            // printed instead.
            out.append("  ImageButton: ").append(view.getResources().getResourceEntryName(view.getId())).append('\n');
        }
        // Children are visited depth-first in index order, so lines appear in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
