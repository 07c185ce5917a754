/*
 * Handles a timer broadcast using shared PlayerState flags; when the timer flag is set, it marks
 * playback as stopped and, if audio is playing, resets the play button, rewinds and sends a stop
 * action to PlaybackService.
 */
package com.dravevio.quran.ghamdi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.dravevio.quran.ghamdi.util.PlayerState;
import com.dravevio.saadghamdi.R;

import app.audio.MainActivity;
import app.audio.PlaybackService;

/**
 * Stops playback when the timer fires.
 */
public class Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("aaa", "onreceive");
        // Broadcasts that arrive while the flag is clear do nothing, so a stray delivery leaves
        // playback alone.
        if(PlayerState.timerFired){
            Log.e("aaa", "timer");
            Log.e("aaa", "Audio stop");
            // Clearing the flag first makes a repeated delivery of the same broadcast a no-op.
            PlayerState.timerFired = false;
            PlayerState.stopped = true;
            if(PlaybackService.isPlaying()){
                MainActivity.playButton.setImageResource(R.drawable.btn_play);
                // Rewinding to zero before stopping means the next play starts from the beginning.
                PlaybackService.player.seekTo(0L);
                Intent stopIntent = new Intent(context, PlaybackService.class);
                stopIntent.setAction(PlaybackService.ACTION_STOP);
                context.startService(stopIntent);
            }
            // The notice shows even when nothing was playing.
            Toast.makeText(context, "لقد تم إيقاف التطبيق", Toast.LENGTH_SHORT).show();

        }
    }
}
