/*
 * Plays one audio file on a background thread and reports progress to a callback. After start, a
 * Timer polls the player every 50 ms and passes its duration and position to setMax and
 * updateStatus. Playback ends through the completion listener or through cancel, and both stop the
 * timer, release the player and call hideStatusUI. Each play call replaces the player and timer
 * fields, and the cancel flag is never cleared, so an instance covers one playback.
 */
package com.syretro.media;

import android.media.MediaPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class VoiceMessagePlayer{
    public static String TAG = "VoiceMessagePlayer";
    public static boolean LOG_ON = true;

    MediaPlayer _mediaPlayer;
    Timer _timer;
    /**
     * Volatile because cancel sets it on the caller's thread, while the play thread reads it after
     * prepare.
     */
    volatile boolean _cancelled = false;
    /**
     * Polling period in milliseconds, giving about 20 progress updates per second.
     */
    final static int _interval = 50;
    VoiceMessagePlayerCallbackInterface voiceMessagePlayerCallbackInterface;

    public VoiceMessagePlayer( VoiceMessagePlayerCallbackInterface voiceMessagePlayerCallbackInterface){
        this.voiceMessagePlayerCallbackInterface = voiceMessagePlayerCallbackInterface;
    }

    public void play(final String filepath){
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Assigned on the worker thread. isPlaying and cancel read this field from other
                // threads and see null until it is set here.
                _mediaPlayer = new MediaPlayer();
                _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // The timer is created only after start returns, so it can still be null
                        // here.
                        if (_timer != null) {
                            _timer.cancel();
                        }
                        mediaPlayer.release();
                        voiceMessagePlayerCallbackInterface.hideStatusUI();
                    }
                });
                try {


                    _mediaPlayer.setDataSource(filepath);
                    // prepare blocks until the file is ready, which is why the whole sequence runs
                    // off the calling thread.
                    _mediaPlayer.prepare();
                    // A cancel that came while preparing stops it here, before anything plays.
                    if (_cancelled) {
                        _mediaPlayer.release();
                        return;
                    }
                    _mediaPlayer.start();

                    initializeTimerTask();
                } catch (Exception e) {
                    // A failed source or prepare releases the player without calling hideStatusUI.
                    e.printStackTrace();
                    _mediaPlayer.release();
                }
            }
        };

        new Thread(r).start();
    }

    public boolean isPlaying() {
        return _mediaPlayer != null && _mediaPlayer.isPlaying();
    }


    public int duration() {
        return (_mediaPlayer != null && _mediaPlayer.isPlaying()) ? _mediaPlayer.getDuration() : 0;
    }


    public void initializeTimerTask(){
        final TimerTask _timerTask = new TimerTask() {
            @Override
            public void run() {
                updateStatus();
            }
        };
        _timer = new Timer();
        // The first tick comes after 100 ms, then one every 50 ms, on the Timer's own thread.
        // Callbacks must therefore switch threads before touching views.
        _timer.schedule(_timerTask, 100, _interval);
    }

    /**
     * Skips ticks once the player has stopped, so no progress is reported after completion or
     * cancel.
     */
    void updateStatus() {
        if (isPlaying()) {
            voiceMessagePlayerCallbackInterface.setMax(_mediaPlayer.getDuration());
            voiceMessagePlayerCallbackInterface.updateStatus(_mediaPlayer.getCurrentPosition());

        }
    }

    /**
     * Each step is guarded separately so a failing stop still cancels the timer and releases the
     * player. hideStatusUI is called in every case.
     */
    public void cancel(){
        _cancelled = true;
        try {
            if (_mediaPlayer != null) {
                _mediaPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (_timer != null) {
                _timer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
        }
        voiceMessagePlayerCallbackInterface.hideStatusUI();
    }
}
