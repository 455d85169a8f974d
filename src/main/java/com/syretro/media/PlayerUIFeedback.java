package com.syretro.media;

import android.content.Context;
import android.media.MediaPlayer;

import com.syretro.R;

/**
 * Constructing this plays the sound at once. An unknown scenario falls back to the start beep.
 * MediaPlayer.create returns null when it fails, so start() would then throw.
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

        mp.start();
    }

}
