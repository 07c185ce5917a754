/*
 * Builds the player screen and turns each control into one of four things: a start intent for
 * PlaybackService, a change to the static repeat or shuffle flag, a sleep alarm, or the launch of
 * one of the two list screens. onCreate registers this instance in AppHelper.activity before
 * wiring anything. After that, the service's callbacks further down can update the title, the
 * loading bar, the play/pause image and the toasts. Those callbacks use the view fields assigned
 * in onCreate, so they assume onCreate has already run.
 */
package app.audio;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.dravevio.quran.ghamdi.receiver.Receiver;
import com.dravevio.quran.ghamdi.util.PlayerState;
import com.dravevio.saadghamdi.R;

import app.audio.util.AppHelper;

/**
 * The player screen: the current surah, the playback controls, the repeat, shuffle and sleep
 * timer settings, and the way to both lists. PlaybackService reports to it through
 * AppHelper.activity.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Thirty minutes in milliseconds: 30 * 60 * 1000 = 1,800,000, kept as a long for the
     * elapsed-realtime arithmetic.
     */
    private static final long SLEEP_TIMER_MS = 30 * 60 * 1000L;

    /**
     * Static and reassigned on every onCreate, so it refers to the button of the most recently
     * created screen.
     */
    public static ImageButton playButton;
    /**
     * Static, so a toggle survives the screen being recreated; onCreate restores each ToggleButton
     * from these before attaching its listener. JobsTest shows the service honouring repeat when a
     * track ends.
     */
    public static boolean repeatEnabled;
    public static boolean shuffleEnabled;

    private TextView titleView;
    private TextView subtitleView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The service and the lists reach this screen only through AppHelper.activity, so it must
        // be set before any callback can arrive.
        AppHelper.activity = this;

        titleView = findViewById(R.id.verse_title);
        subtitleView = findViewById(R.id.verse_subtitle);
        progressBar = findViewById(R.id.verse_progress);
        playButton = findViewById(R.id.btn_play);

        // onStartCommand loads PlaybackService.verses on every start, so the lists have it.
        startService(new Intent(this, PlaybackService.class));

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no active player, savedIndex is copied from currentIndex and a play request
                // is sent, so playback starts at the surah the service points to. For example, a
                // stored index of 7 restored at start plays 008.mp3. With a player active, the
                // same button only pauses or resumes.
                if (!AppHelper.playerActive) {
                    PlaybackService.savedIndex = PlaybackService.currentIndex;
                    sendAction(PlaybackService.ACTION_PLAY);
                } else {
                    sendAction(PlaybackService.ACTION_TOGGLE);
                }
            }
        });
        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAction(PlaybackService.ACTION_NEXT);
            }
        });
        findViewById(R.id.btn_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAction(PlaybackService.ACTION_PREVIOUS);
            }
        });
        ToggleButton repeatButton = findViewById(R.id.btn_repeat);
        // Restored before the listener is attached, so the button reflects the flag kept from an
        // earlier screen.
        repeatButton.setChecked(repeatEnabled);
        repeatButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                repeatEnabled = isChecked;
            }
        });
        ToggleButton shuffleButton = findViewById(R.id.btn_shuffle);
        shuffleButton.setChecked(shuffleEnabled);
        shuffleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                shuffleEnabled = isChecked;
            }
        });
        findViewById(R.id.btn_timer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSleepTimer();
            }
        });
        findViewById(R.id.btn_all_surahs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, DownloadActivity.class));
            }
        });
        findViewById(R.id.btn_downloaded).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, DownloadedListActivity.class));
            }
        });
    }

    /**
     * Every control goes through an explicit start of PlaybackService carrying only the action
     * string; the service acts on the action alone.
     */
    private void sendAction(String action) {
        Intent intent = new Intent(this, PlaybackService.class);
        intent.setAction(action);
        startService(intent);
    }

    /**
     * The Receiver stops playback when the alarm goes off, as long as timerFired is still set.
     */
    private void startSleepTimer() {
        // Armed before the alarm is scheduled, so the Receiver finds it set when the alarm fires;
        // clearing it on firing makes a second delivery do nothing.
        PlayerState.timerFired = true;
        // Request code 0 and an intent without extras make every press produce a matching
        // PendingIntent. AlarmManager therefore replaces the earlier alarm, and the thirty minutes
        // count from the latest press.
        PendingIntent timer = PendingIntent.getBroadcast(this, 0, new Intent(this, Receiver.class), 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot including deep sleep and wakes the
        // device, so the timer fires even with the screen off.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + SLEEP_TIMER_MS, timer);
        Toast.makeText(this, "سيتم إيقاف التطبيق بعد 30 دقيقة", Toast.LENGTH_SHORT).show();
    }

    /**
     * This and the following callbacks are called by PlaybackService through AppHelper.activity;
     * they touch views directly, so they must run on the main thread.
     */
    public void setVerseTitle(String title) {
        titleView.setText(title);
    }

    public void setVerseSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
    }

    public void onVerseLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void onVerseReady() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * true shows the pause icon and false the play icon; JobsTest reads back exactly these two
     * drawable resource ids.
     */
    public void setPlayingState(boolean playing) {
        playButton.setImageResource(playing ? R.drawable.ic_pause_white_24dp : R.drawable.btn_play);
    }

    /**
     * Resets the button and hides the loading bar but keeps the title and subtitle; onPlayerClosed
     * is the one that empties them.
     */
    public void onPlaybackStopped() {
        setPlayingState(false);
        progressBar.setVisibility(View.GONE);
    }

    public void onPlayerClosed() {
        titleView.setText("");
        subtitleView.setText("");
    }

    /**
     * Shown by the downloaded list when a row's file cannot be handled, as
     * downloadedListShowsDeletesAndPlays triggers with a file not named by a number.
     */
    public void showBrokenFilesMessage() {
        Toast.makeText(this, "بعض الملفات المحملة تالفة، يرجى حذفها وإعادة تحميلها", Toast.LENGTH_LONG).show();
    }

    /**
     * Shown when the requested surah has no local copy and there is no network, as
     * offlineWithoutCopyIsUnavailable triggers.
     */
    public void onVerseUnavailable() {
        Toast.makeText(this, "السورة غير متوفرة، يرجى الاتصال بالإنترنت أو تحميلها", Toast.LENGTH_LONG).show();
    }
}
