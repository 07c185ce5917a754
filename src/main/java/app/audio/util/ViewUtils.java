/*
 * Provides a half-second fade for views; GONE is set in the end action, not before, so the fade is
 * visible before the view leaves the layout.
 */
package app.audio.util;

import android.view.View;

public class ViewUtils {
    private static final int FADE_DURATION_MS = 500;

    /**
     * Fades the view to transparent, then hides it.
     */
    public static void fadeOut(final View view) {
        view.animate().alpha(0f).setDuration(FADE_DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        });
    }
}
