/*
 * Plays a list of verses read from a bundled JSON asset through an ExoPlayer instance, as a
 * foreground service driven by action intents from the app and from its own notification. onCreate
 * builds the player and takes audio focus, media buttons, a wake lock and a noisy-audio receiver.
 * Each onStartCommand rebuilds the list, restores the current index from AudioStorage and
 * dispatches the action. playVerse picks a stream URL or a downloaded file and reports to
 * MainActivity through AppHelper.activity. onPlayerStateChanged shows or refreshes the
 * notification, moves on when a verse ends and holds the wake lock during play. The static verses,
 * currentIndex, savedIndex and player are shared with other classes.
 */
package app.audio;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import app.audio.util.AppHelper;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.util.Util;

import com.dravevio.saadghamdi.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the player's listener in onCreate. Of the listener callbacks, only
 * onPlayerStateChanged does any work.
 */
public class PlaybackService extends IntentService implements Player.EventListener {

    public static final String ACTION_TOGGLE = "action.ACTION_TOGGLE";
    public static final String ACTION_PLAY = "action.ACTION_PLAY";
    public static final String ACTION_STOP = "action.ACTION_STOP";
    public static final String ACTION_NEXT = "action.ACTION_NEXT";
    public static final String ACTION_PREVIOUS = "action.ACTION_PREVIOUS";
    /**
     * Rebuilt from the asset on every onStartCommand. Position i is verse i, and the offline file
     * names in playVerse use i + 1.
     */
    public static ArrayList<Verse> verses;
    /**
     * Index into verses of the verse in play. It is overwritten from AudioStorage at each start
     * command and wraps at both ends in next and previous.
     */
    public static int currentIndex = 0;
    /**
     * This class only reads it, when handling ACTION_PLAY, so whoever sends that action must set
     * it first.
     */
    public static int savedIndex;

    static PlaybackService instance;
    /**
     * Static so isPlaying() can be asked without a service reference. stopPlayback releases it and
     * sets it to null, after which isPlaying() returns false.
     */
    public static SimpleExoPlayer player;
    private static final String KEY_VERSES = "verets";
    /**
     * JSON field names read from each verse object in loadVerses.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_NAME_FR = "nameFr";
    private static final String KEY_URL = "url";
    private static final String KEY_TYPE = "type";
    private static final String KEY_AYAT = "ayat";
    DefaultBandwidthMeter bandwidthMeter;
    DataSource.Factory dataSourceFactory;
    ExtractorsFactory extractorsFactory;
    ComponentName mediaButtonReceiver;
    AudioManager audioManager;
    PowerManager.WakeLock wakeLock;
    Verse currentVerse;
    /**
     * Set by playVerse and cleared by the first READY with playWhenReady. This lets
     * onPlayerStateChanged tell a newly loaded verse from a resume.
     */
    Boolean loading = false;
    /**
     * Scratch values overwritten for each entry in loadVerses; afterwards they hold the last entry
     * read.
     */
    String verseId;
    String verseName;
    String verseNameFr;
    String verseUrl;
    String verseType;
    String verseAyat;
    JSONArray versesArray = null;
    Bitmap cover;
    NotificationManager notificationManager;
    /**
     * Null until the first verse reaches READY. onPlayerStateChanged checks it to choose between
     * building the notification and refreshing it.
     */
    NotificationCompat.Builder notificationBuilder;
    /**
     * Custom layout used as the notification body below Android O. It is built on every
     * showNotification call but attached only in that branch.
     */
    RemoteViews notificationViews;
    /**
     * Created only on Android O and later, in showNotification, and released in onDestroy.
     */
    MediaSessionCompat mMediaSession;
    /** Set when a transient focus loss pauses playback, so that regaining focus resumes it. */
    boolean resumeOnFocusGain;

    /**
     * Creates an instance on the first call and returns that same object afterwards.
     */
    public static PlaybackService getInstance() {
        if (instance == null) {
            instance = new PlaybackService();
        }
        return instance;
    }

    public PlaybackService() {
        super(null);
    }

    /**
     * Runs before any start command, so focus, media-button registration, the player, the wake
     * lock and the noisy receiver are set up once here rather than per verse; stopPlayback gives
     * them back.
     */
    @Override
    public void onCreate() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested for music once here. From then on, audioFocusListener pauses, ducks
        // or resumes as focus changes.
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
                Util.getUserAgent(getApplicationContext(), "exampleplayer"), bandwidthMeter);
        extractorsFactory = new DefaultExtractorsFactory();
        // The player starts empty; playVerse prepares it with a media source for each verse.
        player = new SimpleExoPlayer.Builder(getApplicationContext()).setTrackSelector(trackSelector).build();
        player.addListener(this);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PlaybackService.class.getName());
        // Without reference counting, a single release frees the lock however many times acquire
        // ran. onPlayerStateChanged relies on this.
        wakeLock.setReferenceCounted(false);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Fires when audio output is about to become noisy, such as headphones being unplugged,
        // and noisyReceiver then pauses playback.
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        super.onCreate();
    }

    /**
     * Appends to the static verses list, so the caller must create that list first. It reads the
     * first AppHelper.verseCount entries of the versets array. A JSONException, for example when
     * the array holds fewer entries than that, ends the loop and keeps the entries read so far.
     */
    private ArrayList<Verse> loadVerses() {
        JSONObject jsonObject = loadVersesJson();
        try {
            versesArray = jsonObject.getJSONArray("versets");
            for (int i = 0; i < AppHelper.verseCount; i++) {
                JSONObject object = versesArray.getJSONObject(i);
                verseUrl = object.getString(KEY_URL);
                verseId = object.getString(KEY_ID);
                verseName = object.getString(KEY_NAME);
                verseNameFr = object.getString(KEY_NAME_FR);
                verseAyat = object.getString(KEY_AYAT);
                verseType = object.getString(KEY_TYPE);
                verses.add(new Verse(verseId, verseName, verseNameFr, verseAyat, verseType, verseUrl));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return verses;
    }

    /**
     * Advances with wrap-around: with 10 verses, index 9 goes to 0 and any other index goes up by
     * one. The notification text is then refreshed from the new currentIndex whether or not
     * playVerse found the verse.
     */
    public void playNextVerse() {
        currentIndex = currentIndex == (verses.size() - 1) ? 0 : (currentIndex + 1);
        playVerse(currentIndex);
        updateNotificationText();
    }

    /**
     * Steps back with wrap-around: index 0 goes to the last index, size - 1; any other index goes
     * down by one.
     */
    public void playPreviousVerse() {
        if (currentIndex == 0) {
            currentIndex = (verses.size()) - 1;
        } else {
            currentIndex--;
        }
        playVerse(currentIndex);
        updateNotificationText();
    }

    /**
     * Called when a verse ends. Repeat wins if both flags are set. Shuffle draws from 0 to size -
     * 1 and may pick the same verse again. With neither flag, playback moves to the next verse and
     * wraps after the last.
     */
    private void playAccordingToMode() {
        if (MainActivity.repeatEnabled) {
            playVerse(currentIndex);
        } else if (MainActivity.shuffleEnabled) {
            currentIndex = new Random().nextInt(verses.size());
            playVerse(currentIndex);
        } else {
            playNextVerse();
        }
    }

    /**
     * Chooses a source in a fixed order. With any network it streams the URL from getInfo().
     * Offline it tries the downloaded file under the Downloads folder named with one leading zero,
     * then two, then none, so index 4 tries 05.mp3, 005.mp3 and 5.mp3. If nothing is found,
     * MainActivity is told the verse is unavailable and the method returns before touching the
     * player.
     */
    private void playVerse(int index) {
        // Set before preparing so the coming READY callback treats this as a newly loaded verse.
        loading = true;
        // A fresh factory with an empty user-agent string replaces the previous one on every call.
        dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
                Util.getUserAgent(getApplicationContext(), ""), bandwidthMeter);
        System.out.println("INDEX =  " + index + " SIZE = " + String.valueOf(index).length());
        MediaSource mediaSource;
        if (isNetworkAvailable()) {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(verses.get(index).getInfo())));
        } else if (!isNetworkAvailable() && new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/DraveVio/Kazabri/0" + (index + 1) + ".mp3").exists()) {
            // Offline: look for a downloaded copy, trying each file-name padding in turn
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/DraveVio/Kazabri/0" + (index + 1) + ".mp3")));
        } else if (!isNetworkAvailable() && new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/DraveVio/Kazabri/00" + (index + 1) + ".mp3").exists()) {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/DraveVio/Kazabri/00" + (index + 1) + ".mp3")));
        } else if (isNetworkAvailable()) {
            ((MainActivity) AppHelper.activity).onVerseUnavailable();
            // Stored even so, as onStartCommand reads it back: next and previous then move on from
            // this verse.
            new AudioStorage(getApplicationContext()).setAudioIndex(index);
            return;
        } else {
            // Reached offline when neither zero-padded file exists; the unpadded name is the last
            // candidate.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/DraveVio/Kazabri/" + (index + 1) + ".mp3");
            if (!file.exists()) {
                ((MainActivity) AppHelper.activity).onVerseUnavailable();
                new AudioStorage(getApplicationContext()).setAudioIndex(index);
                return;
            }
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/DraveVio/Kazabri/" + (index + 1) + ".mp3")));
        }
        // Preparing and then setting playWhenReady to true makes playback start as soon as the
        // source is READY. That READY triggers the notification work in onPlayerStateChanged.
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
        ((MainActivity) AppHelper.activity).onVerseLoading();
        ((MainActivity) AppHelper.activity).setVerseTitle("سورة " + (verses.get(index)).getArabicName());
        ((MainActivity) AppHelper.activity).setVerseSubtitle((verses.get(index)).getType() + " عدد آياتها " + (verses.get(index)).getVersesCount());
        // Saved only after the player is prepared; this is the value onStartCommand reloads into
        // currentIndex.
        new AudioStorage(getApplicationContext()).setAudioIndex(index);
    }

    /**
     * Reads the whole asset into a buffer sized by available(), decodes it as UTF-8 and parses it.
     * Any read or parse error is printed and null is returned.
     */
    public JSONObject loadVersesJson() {
        String json = null;
        try {
            InputStream is = getAssets().open("dravevio.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
            return new JSONObject(json);
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Tears playback down. MainActivity is told only if a verse had reached READY. Then the player
     * is stopped, released and dropped, focus and receivers are given back, and the service leaves
     * the foreground.
     */
    private void stopPlayback(Intent intent) {
        if (AppHelper.playerActive) {
            ((MainActivity) AppHelper.activity).setPlayingState(false);
            ((MainActivity) AppHelper.activity).onPlaybackStopped();
        }
        try {
            // Cleared first so the focus listener's gain and loss branches skip any focus change
            // that arrives afterwards.
            AppHelper.playerActive = false;
            player.setPlayWhenReady(false);
            player.stop();
            player.release();
            // With player already null, as after an earlier stop, the first player call above
            // throws and the outer catch skips every remaining step.
            player = null;
            try {
                audioManager.abandonAudioFocus(audioFocusListener);
                audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. Catching it here still lets stopService and stopForeground run.
                unregisterReceiver(noisyReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stopService(intent);
            // Passing true also removes the notification posted with id 101.
            stopForeground(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the play/pause control to match state and mirrors state into MainActivity. On Android O
     * and later the toggle is the second of four actions (previous, toggle, next, close), so index
     * 1 is removed and a new action is inserted in the same place. mActions is a restricted field,
     * hence the lint suppression. Below O the icon in the custom layout is swapped instead. Any
     * exception, such as a null builder before the first notification, is printed and ignored.
     */
    @SuppressLint("RestrictedApi")
    private void updateNotificationState(Boolean state) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.mActions.remove(1);
                Intent icPlaying = new Intent(this, PlaybackService.class);
                icPlaying.setAction(PlaybackService.ACTION_TOGGLE);
                PendingIntent check = PendingIntent.getService(this, 0, icPlaying, PendingIntent.FLAG_UPDATE_CURRENT);
                if (state) {
                    notificationBuilder.mActions.add(1, new NotificationCompat.Action(R.drawable.ic_pause_white_24dp, "Pause",
                            check));
                    ((MainActivity) AppHelper.activity).setPlayingState(true);
                } else {
                    notificationBuilder.mActions.add(1, new NotificationCompat.Action(R.drawable.ic_play_arrow_white_24dp, "Play",
                            check));
                    ((MainActivity) AppHelper.activity).setPlayingState(false);
                }
            } else {
                if (state) {
                    notificationViews.setImageViewResource(R.id.imageView_noti_play, R.drawable.ic_pause_white_24dp);
                    ((MainActivity) AppHelper.activity).setPlayingState(true);
                } else {
                    notificationViews.setImageViewResource(R.id.imageView_noti_play, R.drawable.ic_play_arrow_white_24dp);
                    ((MainActivity) AppHelper.activity).setPlayingState(false);
                }
            }
            // Uses the same id as startForeground, so this replaces the foreground notification
            // instead of adding another.
            notificationManager.notify(101, notificationBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the artist name and the surah number, a space and the Arabic name of
     * verses[currentIndex]. It then posts the result through updateNotificationState with the
     * player's current play state.
     */
    private void updateNotificationText() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setContentTitle(AppHelper.artistName);
            notificationBuilder.setContentText((verses.get(PlaybackService.currentIndex).getSurahNumber()) + " " + (verses.get(PlaybackService.currentIndex).getArabicName()));
        } else {
            notificationViews.setTextViewText(R.id.status_bar_track_name, (verses.get(PlaybackService.currentIndex).getSurahNumber()) + " " + (verses.get(PlaybackService.currentIndex).getArabicName()));
            notificationViews.setTextViewText(R.id.status_bar_artist_name, AppHelper.artistName);
        }
        updateNotificationState(player.getPlayWhenReady());
    }

    /**
     * Builds the notification on the first READY, when notificationBuilder is still null, and
     * moves the service to the foreground with it. Tapping the body reopens MainActivity with the
     * isnoti extra.
     */
    private void showNotification() {
        notificationViews = new RemoteViews(getPackageName(), R.layout.layout_noti_small);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("isnoti", true);
        final PendingIntent activity = PendingIntent.getActivity(this, 0,
                intent, 0);

        Intent icPlaying = new Intent(this, PlaybackService.class);
        icPlaying.setAction(PlaybackService.ACTION_TOGGLE);
        // The service PendingIntents all use request code 0. Their differing actions keep them
        // distinct, because the system compares intents including their action.
        PendingIntent check = PendingIntent.getService(this, 0, icPlaying, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent icAction = new Intent(this, PlaybackService.class);
        icAction.setAction(PlaybackService.ACTION_NEXT);
        final PendingIntent next = PendingIntent.getService(this, 0, icAction, 0);

        final Intent icAction1 = new Intent(this, PlaybackService.class);
        icAction1.setAction(PlaybackService.ACTION_PREVIOUS);
        final PendingIntent previous = PendingIntent.getService(this, 0, icAction1, 0);

        Intent stopIntent = new Intent(this, PlaybackService.class);
        stopIntent.setAction(PlaybackService.ACTION_STOP);
        // FLAG_CANCEL_CURRENT replaces any earlier stop PendingIntent with a new one on each call.
        final PendingIntent stop = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The app name string serves as the channel id and, on O and later, as the channel name.
        String notificationChannelId = getString(R.string.app_name);
        notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.khalid))
                .setContentTitle(AppHelper.artistName)
                .setColor(Color.WHITE)
                .setContentIntent(activity)
                .setSmallIcon(R.drawable.ic_notification)
                .setTicker((verses.get(PlaybackService.currentIndex).getSurahNumber()) + " " + (verses.get(PlaybackService.currentIndex).getArabicName()))
                .setChannelId(notificationChannelId)
                .setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(
                    notificationChannelId,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW
            );
            // Creating a channel whose id already exists does not add a second one.
            notificationManager.createNotificationChannel(notificationChannel);
            mMediaSession = new MediaSessionCompat(getApplicationContext(), getString(R.string.app_name));
            mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            // Actions are added in the order previous, toggle, next, close, which
            // updateNotificationState relies on. The compact view shows indices 1 and 3, the
            // toggle and close.
            notificationBuilder
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowCancelButton(true).setShowActionsInCompactView(1, 3).setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(getApplicationContext(), PlaybackStateCompat.ACTION_STOP)))
                    .addAction(new NotificationCompat.Action(R.drawable.ic_skip_previous_black_24dp, "Prvious", previous))
                    .addAction(new NotificationCompat.Action(R.drawable.ic_pause_white_24dp, "Pause", check))
                    .addAction(new NotificationCompat.Action(R.drawable.ic_skip_next_black_24dp, "Next", next))
                    .addAction(new NotificationCompat.Action(R.drawable.ic_close_white_24dp, "Close", stop));
            notificationBuilder.setContentTitle(AppHelper.artistName);
            notificationBuilder.setContentText((verses.get(PlaybackService.currentIndex).getSurahNumber()) + " " + (verses.get(PlaybackService.currentIndex).getArabicName()));
        } else {
            // Below O, only the toggle and the collapse button get click intents; the next and
            // previous PendingIntents are not attached to this layout.
            notificationViews.setOnClickPendingIntent(R.id.imageView_noti_play, check);
            notificationViews.setOnClickPendingIntent(R.id.status_bar_collapse, stop);
            notificationViews.setImageViewResource(R.id.imageView_noti_play, R.drawable.ic_pause_white_24dp);
            notificationViews.setTextViewText(R.id.status_bar_track_name, (verses.get(PlaybackService.currentIndex).getSurahNumber()) + " " + (verses.get(PlaybackService.currentIndex).getArabicName()));
            notificationViews.setTextViewText(R.id.status_bar_artist_name, AppHelper.artistName);
            notificationBuilder.setCustomContentView(notificationViews).setCustomBigContentView(notificationViews);
        }
        // Every later notify call reuses id 101, so updates replace this notification.
        startForeground(101, notificationBuilder.build());
        // Re-posts with the player's actual state, since the toggle was first built showing Pause.
        updateNotificationText();
    }

    /**
     * A network that is still connecting also counts, and playVerse then streams rather than
     * looking for a download.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelectionArray) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onRepeatModeChanged(int i) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean b) {

    }

    /**
     * On STATE_ENDED it rewinds and starts the next verse by mode. On READY while set to play, the
     * first READY after playVerse marks the player active, tells MainActivity the verse is ready,
     * and builds or refreshes the notification; later READY callbacks only refresh the play state.
     * On every call the wake lock follows playWhenReady: held while playing, released on pause.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // 4: playback ended
        if (playbackState == Player.STATE_ENDED) {
            // Rewinds before moving on; in repeat mode playVerse then prepares the same verse
            // again.
            player.seekTo(0L);
            playAccordingToMode();
        }

        // 3: ready to play
        if (playbackState == Player.STATE_READY && playWhenReady) {
            if (loading) {
                loading = false;
                ((MainActivity) AppHelper.activity).setPlayingState(true);
                ((MainActivity) AppHelper.activity).onVerseReady();
                AppHelper.playerActive = true;
                if (notificationBuilder == null) {
                    showNotification();
                } else {
                    updateNotificationText();
                }
            } else {
                updateNotificationState(player.getPlayWhenReady());
            }
        }
        if (playWhenReady) {
            if (!wakeLock.isHeld()) {
                // Held until a callback sees playWhenReady turn false.
                wakeLock.acquire();
            }
        } else {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    /**
     * Calls togglePlayPause only when player.getPlayWhenReady() is true, which is the branch that passes false to
     * player.setPlayWhenReady.
     */
    private void pauseOnFocusLoss() {
        try {
            if (player.getPlayWhenReady()) {
                togglePlayPause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses when audio becomes noisy but never sets resumeOnFocusGain, so playback stays paused
     * until something toggles it again.
     */
    BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (player.getPlayWhenReady()) {
                    togglePlayPause();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Flips from player.getPlayWhenReady(), mirrors the result into AppHelper.isPlaying, and refreshes the
     * notification.
     */
    private void togglePlayPause() {
        boolean playWhenReady;
        if (player.getPlayWhenReady()) {
            playWhenReady = false;
        } else {
            playWhenReady = true;
        }
        player.setPlayWhenReady(playWhenReady);
        AppHelper.isPlaying = playWhenReady;
        // The notification follows the player's state read back after the change, not the local
        // value.
        updateNotificationState(player.getPlayWhenReady());
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    /**
     * A transient loss records whether playback was running. For example, if it was playing when a
     * call arrives, the flag is set and playback pauses; the next gain toggles it back on and
     * clears the flag. If it was already paused, the flag stays false and gain leaves it paused. A
     * permanent loss pauses without setting the flag, and ducking drops volume to 0.2.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {

                case AudioManager.AUDIOFOCUS_GAIN:
                    // Restores full volume after any duck.
                    player.setVolume(1f);
                    // Resumes only what a transient loss paused.
                    if (AppHelper.playerActive && resumeOnFocusGain && !player.getPlayWhenReady()) {
                        togglePlayPause();
                    }
                    resumeOnFocusGain = false;
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    if (AppHelper.playerActive) {
                        pauseOnFocusLoss();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (AppHelper.playerActive) {
                        resumeOnFocusGain = player.getPlayWhenReady();
                        pauseOnFocusLoss();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    player.setVolume(0.2f);
                    break;
            }
        }
    };

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

    }

    /**
     * Returns false once stopPlayback has set player to null, and never throws.
     */
    public static Boolean isPlaying() {
        return (player != null && player.getPlayWhenReady());
    }

    /**
     * The player is released in stopPlayback, not here; only the media session from
     * showNotification is freed.
     */
    @Override
    public void onDestroy() {
        if (mMediaSession != null) {
            mMediaSession.release();
        }
        super.onDestroy();
    }

    /**
     * Handles every action here and does not call super, so intents never reach the IntentService
     * queue or onHandleIntent. Each call rebuilds verses, restores currentIndex from storage, then
     * dispatches. START_STICKY lets the system restart the service; on a restart with a null
     * intent, getAction throws inside the try, so only the reload and restore happen.
     */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // A new empty list must exist before loadVerses, which appends to verses; reusing the old
        // list would add a second copy of every entry.
        verses = new ArrayList<>();
        verses = loadVerses();
        // Each command starts from the persisted index and overwrites whatever currentIndex held,
        // so next and previous step from the last index playVerse saved.
        currentIndex = new AudioStorage(getApplicationContext()).getAudioIndex();
        try {
            String action = intent.getAction();
            // An action with no matching case falls through the switch and does nothing.
            switch (action) {
                case ACTION_TOGGLE:
                    togglePlayPause();
                    break;
                case ACTION_STOP:
                    stopPlayback(intent);
                    ((MainActivity) AppHelper.activity).onPlayerClosed();
                    break;
                case ACTION_PLAY:
                    // playVerse saves savedIndex itself, and currentIndex is then set to match it
                    // for later next and previous.
                    playVerse(savedIndex);
                    currentIndex = savedIndex;
                    break;
                case ACTION_NEXT:
                    playNextVerse();
                    break;
                case ACTION_PREVIOUS:
                    playPreviousVerse();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_STICKY;
    }
}
