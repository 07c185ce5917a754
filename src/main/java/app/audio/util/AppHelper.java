/*
 * Holds static fields that the screens and PlaybackService read and write directly. It also has
 * helpers that map a zero-based surah position to its downloaded file, strip leading zeros and
 * resolve resource names. getResourceId fails on a null context unless init has been called first.
 */
package app.audio.util;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Process-wide state shared by the player screen, the lists and PlaybackService.
 */
public class AppHelper {
    /**
     * The running MainActivity, which sets itself here; PlaybackService and the lists report to it.
     */
    public static Activity activity;
    /**
     * How many entries PlaybackService reads from dravevio.json.
     */
    public static int verseCount = 114;
    /**
     * MainActivity's play button reads this to choose between a play request and a pause/resume
     * toggle.
     */
    public static boolean playerActive = false;
    public static boolean isPlaying = false;
    public static String artistName = "الشيخ ماهر المعيقلي";
    private static Context context;

    public static void init(Context context) {
        AppHelper.context = context;
    }

    /**
     * position is zero-based; the file is the surah number position + 1 on three digits, e.g. 002.mp3.
     */
    public static boolean isDownloaded(int position) {
        // Example: position 9 gives 010.mp3 under Downloads/DraveVio/Kazabri. Only existence is
        // checked, so an unreadable file still counts as downloaded.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                + "/DraveVio/Kazabri/" + String.format("%03d", position + 1) + ".mp3").exists();
    }

    /**
     * "002" becomes "2". A name that is not a number throws NumberFormatException.
     */
    public static String formatNumber(String number) {
        return String.valueOf(Integer.parseInt(number));
    }

    /**
     * 0 when the app's package holds no resource of that name and type.
     */
    public static int getResourceId(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
