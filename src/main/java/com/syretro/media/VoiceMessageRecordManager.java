/*
 * Records a voice message from a message tile and uploads it, keeping the tile's UI in step with
 * each stage. startRecording builds a VoiceMessageRecorder and starts it; the recorder calls back
 * into postRecording when it stops cleanly or reaches its time limit, and postRecording hands the
 * file to uploadFile. Upload progress arrives in handleFileUploadStatusCallback, which updates the
 * tick view and returns the tile to its default look 2.5 seconds later. stopRecording and
 * cancelRecording act on the recorder through one-shot Timer tasks, so they run on a timer thread
 * 100 ms after the call. The field _recorder holds the current recorder.
 */
package com.syretro.media;

import android.util.Log;

import com.syretro.analytics.GoogleAnalyticsHelper;
import com.syretro.beans.GAEvent;
import com.syretro.config.OKConfig;
import com.syretro.helpers.PhoneNumberHelper;
import com.syretro.helpers.ToastHelper;
import com.syretro.manager.ContactsController;
import com.syretro.net.UploadFileAsync;
import com.syretro.net.UploadFileStatusCallbackInterface;
import com.syretro.ui.RecordingActivityInterface;
import com.syretro.ui.tile.MessageTileView;

import java.util.Timer;
import java.util.TimerTask;

public class VoiceMessageRecordManager implements
        RecordingActivityInterface, UploadFileStatusCallbackInterface {
    public static String TAG = VoiceMessageRecordManager.class.getSimpleName();
    public static boolean LOG_ON = true;
    public static boolean ANALYTICS_ON = true;

    /**
     * Replaced on each startRecording; the timer tasks, postRecording and uploadFile all read
     * whichever recorder is current when they run.
     */
    VoiceMessageRecorder _recorder;

    MessageTileView messageTileView;

    public VoiceMessageRecordManager(MessageTileView messageTileView) {
        this.messageTileView = messageTileView;
    }

    public void startRecording() {

        if (LOG_ON)
            Log.d(this.toString(), "startRecording");

        // Plays the start feedback before the UI switches to its recording state.
        new PlayerUIFeedback(messageTileView.getContext(), 0);
        messageTileView.showRecordingUI();

        //ga-start recording voice msg
        if (ANALYTICS_ON) {
            GAEvent gaEvent = new GAEvent();
            gaEvent.setScreenName("Chat Screen");
            gaEvent.setCategory("Start Voice Msg");
            GoogleAnalyticsHelper.sendEvent(messageTileView.getContext(), gaEvent);
        }

        // The receiver number is reduced to digits by PhoneNumberHelper before use, while the
        // sender is passed as the raw config value and reduced inside the recorder.
        _recorder = new VoiceMessageRecorder(this, messageTileView.getTimeCounterTextView(),
                messageTileView.getDonutProgress(),
                OKConfig.getParam("MY_PHONE_NUMBER"),
                PhoneNumberHelper.getOnlyNumber(messageTileView.getMessageTileViewData().getPhoneNumber()));
        _recorder.startForTileDesign();


    }

    /**
     * Plays the stop feedback, then stops the recorder 100 ms later. A clean stop leads to
     * postRecording(false) and so to an upload.
     */
    public void stopRecording() {
        new PlayerUIFeedback(messageTileView.getContext(), 2);
        if (LOG_ON)
            Log.d(this.toString(), "stopRecording");

        // stop the recorder on a timer thread after a short delay
        final TimerTask t = new TimerTask() {
            @Override
            public void run() {
                // Null check covers a stop that arrives before any recording was started.
                if (_recorder != null) {
                    _recorder.stop();
                }
            }
        };
        Timer mTimer = new Timer();
        mTimer.schedule(t, 100);


    }

    /**
     * Cancels the recorder 100 ms after the call. This deletes the partial file, marks the tick
     * view cancelled and restores the default UI, so nothing is uploaded.
     */
    public void cancelRecording() {
        if (LOG_ON)
            Log.d(this.toString(), "cancelRecording");

        // cancel the recorder on a timer thread after a short delay
        final TimerTask t = new TimerTask() {
            @Override
            public void run() {
                if (_recorder != null) {
                    if (ANALYTICS_ON) {
                        GAEvent gaEvent = new GAEvent();
                        gaEvent.setScreenName("Chat Screen");
                        gaEvent.setCategory("Cancel Voice Msg");
                        // Reports whole seconds recorded; for example, 7350 ms of recording gives
                        // the action "7".
                        gaEvent.setAction(String.valueOf(_recorder._timePassed / 1000));
                        GoogleAnalyticsHelper.sendEvent(messageTileView.getContext(), gaEvent);
                    }
                    _recorder.cancel();
                }

                // The task runs on a timer thread, so the view change is posted to the UI thread.
                messageTileView.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messageTileView.sentMessageStateTicksView.setMessageStateCancelled();
                    }
                });

                hideRecordingUI();
            }
        };
        Timer mTimer = new Timer();
        mTimer.schedule(t, 100);

    }


    @Override
    public void hideRecordingUI() {
        VoiceMessageRecorder.noOfContinousMessages = 0;

        messageTileView.showDefaultUI();
        ContactsController.getInstance().setRecording(false, null);
    }

    @Override
    public void uploadFile(String filePath) {
        Log.d(TAG, "filePath = " + filePath);
        messageTileView.showPostRecordingUI();
        String reciverPhoneNo = messageTileView.getMessageTileViewData().getPhoneNumber();
        String myph = PhoneNumberHelper.getOnlyNumber(OKConfig.getParam("MY_PHONE_NUMBER"));
        String otp = OKConfig.getParam("OTP");
        if (myph == null || otp == null || myph.trim().length() == 0 || otp.trim().length() == 0) {
            showSentFailed();
        } else {
            // The duration is passed in whole seconds, taken from the current recorder's elapsed
            // milliseconds.
            UploadFileAsync uploadFileAsync = new UploadFileAsync(messageTileView.getContext(),
                    this,
                    filePath,
                    OKConfig.getParam("MY_PHONE_NUMBER"),
                    reciverPhoneNo, _recorder._timePassed / 1000, 0
            );
            uploadFileAsync.execute("");
        }

    }

    public void showSentFailed() {
        ToastHelper.showLongMessage(messageTileView.getActivity(), "Unable to upload");
    }

    //uploadFile status callback
    @Override
    public void handleFileUploadStatusCallback(int status) {
        switch (status) {
            case 3:
                //showing toast
                ToastHelper.showShortMessage(messageTileView.getActivity(), "Sending Message");
                messageTileView.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messageTileView.sentMessageStateTicksView.setMessageStateSending();
                    }
                });
                break;
            case 4:
                //showing toast
                ToastHelper.showShortMessage(messageTileView.getActivity(), "Message Sent");
                messageTileView.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messageTileView.sentMessageStateTicksView.setMessageSent();
                    }
                });
                break;
            default:
                //showing toast
                ToastHelper.showShortMessage(messageTileView.getActivity(), "Message Sending Failed");
                messageTileView.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messageTileView.sentMessageStateTicksView.setMessageStateFailed();
                    }
                });
                break;
        }

        //hiding recording UI after a delay
        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                hideRecordingUI();
            }
        };
        Timer mTimer = new Timer();
        mTimer.schedule(t, 2500);
    }

    @Override
    public void postRecording(boolean isTimeOver) {
        String filepath = _recorder._filePath;
        uploadFile(filepath);

        if (isTimeOver) {
            if (LOG_ON)
                Log.d("NEER", "Button is pressed");

            // The counter is shared by all instances. A time-over adds one and a manual stop
            // resets it to zero, and a new recording starts right away only while the count stays
            // below 1.
            VoiceMessageRecorder.noOfContinousMessages++;

            if ((VoiceMessageRecorder.noOfContinousMessages) < 1) {
                startRecording();
            }
        } else {
            VoiceMessageRecorder.noOfContinousMessages = 0;
        }

    }

}
