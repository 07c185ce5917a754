/*
 * Resets a row to transparent and 100 px below its place, then animates it back over 300 ms,
 * staggering rows by 50 ms per position.
 */
package app.quran.audio.player.util;

import android.view.View;

/**
 * Entrance animation of the list rows: each row slides up and fades in.
 */
public class ListAnimations {
    private static final int DURATION_MS = 300;
    private static final int STAGGER_MS = 50;
    private static final float OFFSET_PX = 100f;

    /**
     * A position >= 0 delays the row by its position, so the first screen of rows comes in one
     * after the other; -1 (after the first scroll) starts at once. Every mode uses the same
     * animation.
     */
    public static void animate(View view, int position, int mode) {
        // Start values are set before animate() so that a recycled row which was already visible
        // begins from the hidden pose again.
        view.setAlpha(0f);
        view.setTranslationY(OFFSET_PX);
        // Example: position 4 waits 4 * 50 = 200 ms before moving, while a negative position
        // starts immediately.
        view.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(DURATION_MS)
                .setStartDelay(position >= 0 ? (long) position * STAGGER_MS : 0);
    }
}
