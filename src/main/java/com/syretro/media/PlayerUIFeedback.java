package com.syretro.media;

import android.content.Context;
import android.media.MediaPlayer;

import com.syretro.R;

/**
 * Constructing this plays the sound at once. An unknown scenario falls back to the start beep.
 * MediaPlayer.create returns null when it fails, so start() would then throw. The player is
 * released once the sound has played.
 */
public class PlayerUIFeedback {

    public static final int START_RECORDING = 0;
    public static final int CANCEL_RECORDING = 1;
    public static final int MESSAGE_SENT = 2;

    public PlayerUIFeedback(Context context,int scenario){
        MediaPlayer mp;
        switch (scenario){
            case START_RECORDING: mp = MediaPlayer.create(context, R.raw.beep_short_on);break;
            case CANCEL_RECORDING: mp =  MediaPlayer.create(context, R.raw.beep_short_off);break;
            case MESSAGE_SENT: mp =  MediaPlayer.create(context, R.raw.short_whoosh);break;
            default: mp =  MediaPlayer.create(context, R.raw.beep_short_on);break;
        }

        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
        mp.start();
    }

}
