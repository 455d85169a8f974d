/*
 * Captures microphone audio to a 3GP/AMR-NB file and drives the on-screen timer and progress bar
 * until a stop, a cancel or a 20-second limit. A Timer fires every 50 ms and posts to a Handler,
 * which advances _timePassed, updates the views and calls timeOver once the limit is reached.
 * startForTileDesign, and start when the first-time guide is skipped, begins the timer before
 * startRecording creates the output directories and the MediaRecorder. stop, timeOver and cancel
 * each cancel the timer and release the recorder. They report back through
 * RecordingActivityInterface: postRecording after a clean stop or a time-over, and hideRecordingUI
 * on failures.
 */
package com.syretro.media;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syretro.R;
import com.syretro.config.OKConfig;
import com.syretro.helpers.MessageFile;
import com.syretro.helpers.OnboardGuideHelper;
import com.syretro.helpers.PhoneNumberHelper;
import com.syretro.helpers.TimeHelper;
import com.syretro.manager.ContactsController;
import com.syretro.ui.RecordingActivityInterface;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceMessageRecorder {
    public static boolean LOG_ON = true;
    /**
     * Tick length in ms; at 50 ms the 20 000 ms limit is reached after 400 ticks.
     */
    static final int _interval = 50;
    static final int _maxTime = 1000 * 20;

    /**
     * Elapsed recording time in ms, advanced by one tick on each handler run and read by the
     * manager for the upload and analytics durations.
     */
    public int _timePassed = 0;
    public int autoRemoveGuide = _maxTime;
    public int _pauseToGuide = 1000 * 5;
    /**
     * Static, so the count is shared across recorder instances.
     */
    public static int noOfContinousMessages = 0;


    protected Timer _timer;
    protected TimerTask _timerTask;
    private MediaRecorder _recorder = null;
    /**
     * Tick updates are posted through this Handler, so they run on the Looper of the thread that
     * built the recorder rather than on the timer thread.
     */
    final Handler _handler = new android.os.Handler();

    RecordingActivityInterface _activity;
    TextView _durationTextView;
    ProgressBar _durationProgressBar;

    public String _filePath = "";
    String _sender;
    String _receiver = "";
    OnboardGuideHelper speakNowHelper, tapToSendHelper;

    public VoiceMessageRecorder(RecordingActivityInterface activity,
                                TextView recordStatusTextView, ProgressBar durationProgressBar,
                                String sender, String receiver) {
        _activity = activity;
        _sender = sender;
        _receiver = receiver;
        _durationTextView = recordStatusTextView;
        _durationProgressBar = durationProgressBar;
        // The progress bar is scaled in milliseconds, so progress equals _timePassed.
        _durationProgressBar.setMax(_maxTime);
    }

    /**
     * On the first spoken message this only attaches the speak-now guide: the timer is created but
     * not scheduled and no recording starts. It casts _activity to Activity in that branch.
     */
    public void start() {
        Log.d(this.toString(), "startTimer");
        _timePassed = 0;
        _timer = new Timer();
        if (OKConfig.getBooleanParam(
                "FIRST_TIME_SPEAKING_MESSAGE", true)) {
            // showing the speak-now guide overlay

            speakNowHelper = new OnboardGuideHelper();
            speakNowHelper.attachGuideToView((Activity) _activity,
                    _durationTextView, ((Activity) _activity).getResources()
                            .getString(R.string.guide_speak_now), false, null);
        } else {
            initializeTimerTask();
            _timer.schedule(_timerTask, 0, _interval);
            startRecording();
        }

    }

    public void startForTileDesign() {
        Log.d(this.toString(), "startTimer");
        _timePassed = 0;
        _timer = new Timer();
        initializeTimerTask();
        _timer.schedule(_timerTask, 0, _interval);
        startRecording();
    }

    /**
     * Reached from a tick once _timePassed is at least _maxTime. The finally block reports
     * postRecording(true) whether or not stopping threw, and a throw also hides the recording UI
     * first.
     */
    private void timeOver() {
        Log.d(this.toString(), "stop");
        if (_timer != null)
            _timer.cancel();
        if (_recorder != null) {
            try {
                _recorder.stop();
                _recorder.release();
                _recorder = null;
            } catch (Exception e) {
                _activity.hideRecordingUI();
            } finally {
                _activity.postRecording(true);
            }
        }
    }

    public void resumeTimer() {
        if (_recorder != null)
            _recorder.start();
    }

    /**
     * A clean stop releases the recorder and reports postRecording(false). If stopping throws, it
     * releases the recorder and hides the UI, and reports nothing for upload.
     */
    public void stop() {
        Log.d(this.toString(), "stop");
        if (_timer != null)
            _timer.cancel();
        if (_recorder != null) {
            try {
                _recorder.stop();
                _recorder.release();
                _recorder = null;
                // Only a recording that stopped cleanly is handed on for upload.
                _activity.postRecording(false);
            } catch (Exception e) {
                e.printStackTrace();
                _recorder.release();
                _recorder = null;
                _activity.hideRecordingUI();
            }
        }
    }

    public void cancel() {
        Log.d(this.toString(), "cancel");
        if (_timer != null)
            _timer.cancel();
        if (_recorder != null) {
            try {
                _recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
                _activity.hideRecordingUI();
            } finally {
                // The recorder is released and the partial file deleted even when stop throws.
                _recorder.release();
                _recorder = null;
                File f = new File(_filePath);
                if (f.exists()) {
                    f.delete();
                }
            }
        }
        // Runs even when no recorder was active, so the recording flag is always cleared.
        ContactsController.getInstance().setRecording(false, null);
    }

    public void initializeTimerTask() {
        _timerTask = new TimerTask() {
            public void run() {
                if (LOG_ON)
                    Log.d(this.toString(), "running");
                // Each tick is posted to the Handler, so the view updates and the limit check run
                // on the Handler's thread; at _timePassed = 1250 the text shows the formatted
                // value of 1 second.
                _handler.post(new Runnable() {
                    public void run() {
                        _timePassed = _timePassed + _interval;
                        _durationTextView
                                .setText(TimeHelper
                                        .getFormatedTime(_timePassed / 1000));
                        _durationProgressBar.setProgress(_timePassed);
                        Log.d(this.toString(), "_timePassed=" + _timePassed);

                        if (_timePassed >= _maxTime) {
                            timeOver();
                        }

                    }
                });
            }
        };
    }

    /**
     * Makes sure the directories ok/, ok/outgoing/ and ok/<receiver>/ under external storage
     * exist, replacing any plain file of the same name with a directory. It then records into
     * ok/outgoing/ under a name built by MessageFile.
     */
    private void startRecording() {
        // create /sdcard/ok/ if not exists
        File f = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/ok/");
        if (f.exists()) {
            if (!f.isDirectory()) {
                f.delete();
                f.mkdir();
            }
        } else {
            f.mkdir();
        }

        // create /sdcard/ok/outgoing/ if not exists
        f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/ok/outgoing/");
        if (f.exists()) {
            if (!f.isDirectory()) {
                f.delete();
                f.mkdir();
            }
        } else {
            f.mkdir();
        }

        // create /sdcard/ok/<receiver>/ if not exists
        f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/ok/" + _receiver + "/");
        if (f.exists()) {
            if (!f.isDirectory()) {
                f.delete();
                f.mkdir();
            }
        } else {
            f.mkdir();
        }

        // get file name
        MessageFile messageFile = new MessageFile();
        if (_sender != null) {
            // Falls back to the configured phone number when no sender was given; both are reduced
            // to digits.
            messageFile.setSender(PhoneNumberHelper.getOnlyNumber(_sender));
        } else {
            messageFile.setSender(PhoneNumberHelper.getOnlyNumber(OKConfig
                    .getParam("MY_PHONE_NUMBER")));
        }

        messageFile.setReceiver(PhoneNumberHelper.getOnlyNumber(_receiver));
        // Message type 0 is part of what MessageFile uses to build the file name.
        messageFile.setMessageType(0);
        _filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/ok/outgoing/" + messageFile.getFileName();

        _recorder = new MediaRecorder();
        _recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        _recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        _recorder.setOutputFile(_filePath);
        _recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // one second beyond _maxTime, so the timer ends the recording first
        _recorder.setMaxDuration(_maxTime + 1000);

        // On a failure the timer stops, the recorder is let go and the tile goes back to its
        // default look, so nothing is uploaded.
        try {
            _recorder.prepare();
            _recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(this.toString(), "prepare() failed");
            // The timer is already running when this is called, so it must be cancelled here or
            // the ticks would continue without a recording.
            _timer.cancel();
            _recorder.release();
            _recorder = null;
            _activity.hideRecordingUI();
        }
    }

    /**
     * Static accessors for the shared continuous-message counter.
     */
    public static int getNoOfContinousMessages() {
        return noOfContinousMessages;
    }

    public static void setNoOfContinousMessages(int noOfContinousMessages) {
        VoiceMessageRecorder.noOfContinousMessages = noOfContinousMessages;
    }

}
