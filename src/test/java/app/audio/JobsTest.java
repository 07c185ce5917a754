/*
 * Drives the whole app under Robolectric. Each test starts from a fresh MainActivity, feeds
 * PlaybackService the intents the app queued, then checks screen texts, the play icon,
 * notifications, downloads, toasts and alarms. Static state in PlaybackService, AppHelper,
 * MainActivity and PlayerState persists between tests in one process. startApp therefore resets it
 * before creating the activity, and releasePlayer frees the player afterwards. Helpers play the
 * system's part: runServices delivers started intents, network switches connectivity, download
 * writes a bundled tone under a surah file name, and idleUntil advances the looper until a
 * condition holds.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravevio.quran.ghamdi.util.PlayerState;
import com.dravevio.saadghamdi.R;
import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.audio.util.AppHelper;

/**
 * The app's jobs, from MainActivity as the app starts it. Robolectric plays the system: the test
 * runs the service intents the app starts and sends the broadcasts and alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Application app;
    private MainActivity main;
    /**
     * The running service instance; null after a stop, so runServices builds a new one only when
     * needed.
     */
    private ServiceController<PlaybackService> service;
    /**
     * Increased for every delivered intent, giving each startCommand a new start id as the system
     * numbers successive starts.
     */
    private int startId;
    private File downloads;
    /**
     * The network info captured on the first switch, kept so network(true) can put back the same
     * object that network(false) removed.
     */
    private NetworkInfo network;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // Reset before setupActivity because onCreate starts the service and the play button reads
        // playerActive; values left by an earlier test would change which action is sent.
        PlaybackService.player = null;
        PlaybackService.currentIndex = 0;
        AppHelper.playerActive = false;
        MainActivity.repeatEnabled = false;
        MainActivity.shuffleEnabled = false;
        PlayerState.timerFired = false;
        // The same folder AppHelper.isDownloaded checks; created up front so download() can copy
        // into it.
        downloads = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DraveVio/Kazabri");
        downloads.mkdirs();
        main = Robolectric.setupActivity(MainActivity.class);
        // Delivers the start intent queued by onCreate, so every test begins with the service
        // created and its verse list loaded.
        runServices();
    }

    @After
    public void releasePlayer() {
        // player is null when a test closed it or never played; being static, a leftover player
        // would otherwise carry into the next test.
        if (PlaybackService.player != null) {
            PlaybackService.player.release();
        }
    }

    /** Runs each intent the app has sent to PlaybackService, as the system would. */
    private void runServices() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop also picks up intents
        // queued while earlier ones run and ends only when the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                // The first intent builds and creates the service; every intent, that one
                // included, then goes through startCommand.
                service = Robolectric.buildService(PlaybackService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // A stop during the command appears here; the service is destroyed and dropped so the
            // next intent builds a fresh one, as the system would after a stop.
            if (shadowOf(app).getNextStoppedService() != null) {
                service.destroy();
                service = null;
            }
        }
    }

    private void send(String action) {
        app.startService(new Intent(app, PlaybackService.class).setAction(action));
        runServices();
    }

    private void network(boolean up) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first call captures the default network, even when that call switches it off.
        if (network == null) {
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(up ? network : null);
    }

    private void download(String name) throws Exception {
        // Every download is the same test tone under a surah's file name; REPLACE_EXISTING lets a
        // test write one name twice.
        try (InputStream mp3 = getClass().getResourceAsStream("/tone.mp3")) {
            Files.copy(mp3, new File(downloads, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds, each advancing the main looper by 10 ms of virtual time and sleeping
        // 5 ms of real time so work on other threads can progress. That is at most about 10 s of
        // looper time; the assert after the loop fails the test if the condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int playImage() {
        // getCreatedFromResId gives the drawable resource last set on the button, which is how
        // setPlayingState's choice is read back.
        return shadowOf(((ImageView) main.findViewById(R.id.btn_play)).getDrawable()).getCreatedFromResId();
    }

    private String streamed() {
        // The URI of the item the player holds: a file path for a local copy or an https address
        // when streaming.
        return PlaybackService.player.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    private View row(RecyclerView list, int position) {
        // scrollToPosition only requests a position; the measure and the fixed 480 x 2000 layout
        // make the RecyclerView bind that row now, otherwise the holder lookup would return null.
        list.scrollToPosition(position);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private Notification playerNotification() {
        // Reads back the player notification the service posts under id 101.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
    }

    private String actionTitles(Notification notification) {
        StringBuilder titles = new StringBuilder();
        // Joins the action titles with single spaces; trimming removes the trailing one, so four
        // actions give four words.
        for (Notification.Action action : notification.actions) {
            titles.append(action.title).append(' ');
        }
        return titles.toString().trim();
    }

    private DownloadActivity openSurahList() {
        main.findViewById(R.id.btn_all_surahs).performClick();
        // The click only records the intent; building the list activity from that intent and
        // calling setup runs its lifecycle as a real launch would.
        return Robolectric.buildActivity(DownloadActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Plays a downloaded copy from the surah list, offline, until the player is ready. Robolectric's
     * AudioTrack takes a whole file at once, so a local track ends as soon as it starts and repeat
     * plays it again: with the network back, the replay streams, which never loads here, and the
     * player stays put.
     */
    private void playFromListOffline(int position) throws Exception {
        // Repeat is on, so the instantly ending local track is replayed rather than the player
        // moving to the next surah.
        MainActivity.repeatEnabled = true;
        // Offline first, so the list and the service must use the local copy; position 1 writes
        // 002.mp3.
        network(false);
        download(String.format("%03d.mp3", position + 1));
        DownloadActivity list = openSurahList();
        row((RecyclerView) list.findViewById(R.id.rvContacts), position).performClick();
        // Choosing a row closes the list; the play request it queued is delivered by the following
        // runServices.
        assertTrue(list.isFinishing());
        runServices();
        idleUntil(() -> AppHelper.playerActive);
        network(true);
        idleUntil(() -> streamed().startsWith("https"));
    }

    @Test
    public void surahListShowsEverySurah() {
        DownloadActivity list = openSurahList();
        RecyclerView rows = list.findViewById(R.id.rvContacts);
        // 114 rows, matching AppHelper.verseCount.
        assertEquals(114, rows.getAdapter().getItemCount());
        View meccan = row(rows, 0);
        assertEquals("1", ((TextView) meccan.findViewById(R.id.verset_number)).getText().toString());
        assertEquals("L'Ouverture", ((TextView) meccan.findViewById(R.id.verset_Fr)).getText().toString());
        assertEquals("MECQUOISE - 7 VERSETS", ((TextView) meccan.findViewById(R.id.verset_type)).getText().toString());
        // The row image is the raw resource named s plus the surah number, so row 0 shows s1.
        assertEquals(app.getResources().getIdentifier("s1", "raw", app.getPackageName()),
                shadowOf(((ImageView) meccan.findViewById(R.id.verset_name_image)).getDrawable()).getCreatedFromResId());
        View medinan = row(rows, 1);
        assertEquals("La Vache", ((TextView) medinan.findViewById(R.id.verset_Fr)).getText().toString());
        assertEquals("MEDINOISE - 286 VERSETS", ((TextView) medinan.findViewById(R.id.verset_type)).getText().toString());
    }

    @Test
    public void playFromListShowsSurahAndNotification() throws Exception {
        // Position 1 is the second surah, so the stored index is 1 and both titles describe that
        // surah.
        playFromListOffline(1);
        assertEquals("سورة البقرة", text(R.id.verse_title));
        assertEquals("مدنية عدد آياتها 286", text(R.id.verse_subtitle));
        assertEquals(1, new AudioStorage(app).getAudioIndex());
        assertEquals(R.drawable.ic_pause_white_24dp, playImage());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // Four notification actions in this order; the toggle test reads index 1 and the close
        // test fires index 3.
        assertEquals("Prvious Pause Next Close", actionTitles(playerNotification()));
    }

    @Test
    public void toggleNextAndPreviousWrapAround() throws Exception {
        // 113 is the last position, so next must wrap to 0 and previous must wrap back to 113.
        playFromListOffline(113);
        send(PlaybackService.ACTION_TOGGLE);
        assertFalse(PlaybackService.isPlaying());
        assertEquals("Play", playerNotification().actions[1].title);
        assertEquals(R.drawable.btn_play, playImage());
        send(PlaybackService.ACTION_TOGGLE);
        assertTrue(PlaybackService.isPlaying());
        send(PlaybackService.ACTION_NEXT);
        // The wrapped index 0 is streamed as 001.mp3, index plus one on three digits.
        assertTrue(streamed().endsWith("/001.mp3"));
        assertEquals(0, PlaybackService.currentIndex);
        assertEquals("سورة الفاتحة", text(R.id.verse_title));
        send(PlaybackService.ACTION_PREVIOUS);
        assertEquals(113, PlaybackService.currentIndex);
        assertTrue(streamed().endsWith("/114.mp3"));
    }

    @Test
    public void trackEndRepeatsShufflesOrGoesOn() throws Exception {
        playFromListOffline(4);
        // The ended state is fed in by hand; with repeat still on from playFromListOffline, the
        // index stays at 4.
        service.get().onPlayerStateChanged(true, Player.STATE_ENDED);
        assertEquals(4, PlaybackService.currentIndex);
        MainActivity.repeatEnabled = false;
        // Without repeat the index advances by one: 4 becomes 5, streamed as 006.mp3.
        service.get().onPlayerStateChanged(true, Player.STATE_ENDED);
        assertEquals(5, PlaybackService.currentIndex);
        assertTrue(streamed().endsWith("/006.mp3"));
        MainActivity.shuffleEnabled = true;
        service.get().onPlayerStateChanged(true, Player.STATE_ENDED);
        // Shuffle picks an index the test cannot predict, so it only checks that the title follows
        // whichever index was chosen.
        assertEquals("سورة " + PlaybackService.verses.get(PlaybackService.currentIndex).getArabicName(), text(R.id.verse_title));
    }

    @Test
    public void closeFromNotificationReleasesPlayer() throws Exception {
        playFromListOffline(0);
        // actions[3] is the close action; sending its PendingIntent queues the service intent that
        // runServices then delivers.
        playerNotification().actions[3].actionIntent.send();
        runServices();
        assertNull(PlaybackService.player);
        assertFalse(PlaybackService.isPlaying());
        assertFalse(AppHelper.playerActive);
        assertEquals("", text(R.id.verse_title));
        assertEquals(R.drawable.btn_play, playImage());
    }

    @Test
    public void downloadQueuesOnlyNewSurahs() throws Exception {
        DownloadActivity list = openSurahList();
        RecyclerView rows = list.findViewById(R.id.rvContacts);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Without the storage permission, the click only requests it; the count below shows
        // nothing was queued. The empty result then stands for a refusal.
        row(rows, 1).findViewById(R.id.btn_playlist_downoad).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, shadowOf(manager).getRequestCount());
        list.onRequestPermissionsResult(1, new String[0], new int[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(rows, 1).findViewById(R.id.btn_playlist_downoad).performClick();
        // get(0) is read right after each click and gives that click's download id.
        long first = list.pendingDownloads.get(0);
        assertQueued(shadowOf(manager).getRequest(first), "002.mp3");
        row(rows, 113).findViewById(R.id.btn_playlist_downoad).performClick();
        long last = list.pendingDownloads.get(0);
        assertQueued(shadowOf(manager).getRequest(last), "114.mp3");

        // 003.mp3 already exists, so its click queues nothing and the count stays at the two
        // earlier requests.
        download("003.mp3");
        row(rows, 2).findViewById(R.id.btn_playlist_downoad).performClick();
        assertEquals(2, shadowOf(manager).getRequestCount());

        // only the latest queued download is tracked: its completion alone posts the notification
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        list.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, first));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(455));
        list.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, last));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(notifications).getNotification(455));
    }

    private void assertQueued(DownloadManager.Request request, String file) throws Exception {
        // Checks that the source ends in the file name and that the destination resolves to the
        // same file in the downloads folder; canonical paths absorb differences in how the path is
        // written.
        assertEquals("https://server9.mp3quran.net/omar_warsh/" + file, shadowOf(request).getUri().toString());
        assertEquals(new File(downloads, file).getCanonicalPath(), new File(shadowOf(request).getDestination().getPath()).getCanonicalPath());
    }

    @Test
    public void downloadedListShowsDeletesAndPlays() throws Exception {
        download("010.mp3");
        download("002.mp3");
        // Not named by a number and sorted after the numbered files, it becomes row 2, and laying
        // that row out shows the broken files toast.
        download("broken.mp3");
        main.findViewById(R.id.btn_downloaded).performClick();
        DownloadedListActivity list = Robolectric.buildActivity(DownloadedListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView rows = list.findViewById(R.id.rvContacts);
        assertEquals(3, rows.getAdapter().getItemCount());
        View first = row(rows, 0);
        // Rows are ordered by surah number, so 002.mp3 comes first although 010.mp3 was written
        // first, and the label drops the leading zeros.
        assertEquals("2", ((TextView) first.findViewById(R.id.verset_number)).getText().toString());
        assertEquals("La Vache", ((TextView) first.findViewById(R.id.verset_Fr)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.verset_type)).getText().toString().endsWith(" 286 VERSETS"));
        assertEquals("10", ((TextView) row(rows, 1).findViewById(R.id.verset_number)).getText().toString());
        row(rows, 2);
        assertEquals("بعض الملفات المحملة تالفة، يرجى حذفها وإعادة تحميلها", ShadowToast.getTextOfLatestToast());

        // Deleting removes both the file and the row; the former row 1 moves up to row 0 and must
        // stay visible.
        first.findViewById(R.id.btn_playlist_delete).performClick();
        assertFalse(new File(downloads, "002.mp3").exists());
        assertEquals(2, rows.getAdapter().getItemCount());
        View next = row(rows, 0);
        assertEquals("10", ((TextView) next.findViewById(R.id.verset_number)).getText().toString());
        assertEquals(View.VISIBLE, next.getVisibility());

        next.performClick();
        // Clicking 010.mp3 stores position 9, one less than the file number, and queues a play
        // request instead of playing directly.
        assertEquals(9, PlaybackService.savedIndex);
        assertEquals(PlaybackService.ACTION_PLAY, shadowOf(app).getNextStartedService().getAction());
        assertTrue(list.isFinishing());
    }

    @Test
    public void offlineWithoutCopyIsUnavailable() throws Exception {
        // No network and no 006.mp3 for position 5, so the play attempt only shows the unavailable
        // toast and leaves the title empty.
        network(false);
        PlaybackService.savedIndex = 5;
        send(PlaybackService.ACTION_PLAY);
        assertEquals("السورة غير متوفرة، يرجى الاتصال بالإنترنت أو تحميلها", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.verse_title));
        // next moves on from a verse that could not be played
        download("008.mp3");
        // From 5, the first next reaches 6, which has no copy; the second reaches 7, whose 008.mp3
        // exists, so its title appears.
        send(PlaybackService.ACTION_NEXT);
        send(PlaybackService.ACTION_NEXT);
        assertEquals("سورة " + PlaybackService.verses.get(7).getArabicName(), text(R.id.verse_title));
    }

    @Test
    public void focusLossDuckAndNoisyHeadphones() throws Exception {
        playFromListOffline(0);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A duck lowers the volume to 0.2 while playback continues; regaining focus restores full
        // volume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, PlaybackService.player.getVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, PlaybackService.player.getVolume(), 0f);
        assertTrue(PlaybackService.isPlaying());
        // A transient loss pauses and a gain resumes; after a full loss no gain is sent, and the
        // test resumes with the toggle instead.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(PlaybackService.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(PlaybackService.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(PlaybackService.isPlaying());

        send(PlaybackService.ACTION_TOGGLE);
        assertTrue(PlaybackService.isPlaying());
        // The noisy broadcast, sent when headphones are unplugged, must pause playback; idle lets
        // the registered receiver run.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PlaybackService.isPlaying());
    }

    @Test
    public void sleepTimerStopsPlaybackOnce() throws Exception {
        PlaybackService.savedIndex = 0;
        send(PlaybackService.ACTION_PLAY);
        // The timer is armed while a surah plays; firing the alarm's PendingIntent must then
        // release the player, reset the play icon and set PlayerState.stopped.
        main.findViewById(R.id.btn_timer).performClick();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);

        alarm.operation.send(app, 0, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
        assertNull(PlaybackService.player);
        assertEquals(R.drawable.btn_play, playImage());
        assertTrue(PlayerState.stopped);

        // A second firing of the same alarm starts no service and shows no toast, because the
        // first firing cleared timerFired.
        int toasts = ShadowToast.shownToastCount();
        alarm.operation.send(app, 0, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void storedIndexResumes() {
        // Stored before a second MainActivity is created, so the restarted service must resume
        // index 7, and play streams 008.mp3.
        new AudioStorage(app).setAudioIndex(7);
        main = Robolectric.setupActivity(MainActivity.class);
        runServices();
        assertEquals(7, PlaybackService.currentIndex);
        main.findViewById(R.id.btn_play).performClick();
        runServices();
        assertEquals(7, PlaybackService.savedIndex);
        assertTrue(streamed().endsWith("/008.mp3"));
    }
}
