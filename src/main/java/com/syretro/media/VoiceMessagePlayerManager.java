/*
 * Connects one message tile to voice playback and serves as the player's callback.
 * playOldestUnheardMessage marks the oldest unheard file as heard by renaming it, lowers the
 * tile's count and publishes a LISTENED status over MQTT to the sender. It then plays the renamed
 * file. playLatestHeardMessage just plays the newest heard one. Timer callbacks from
 * VoiceMessagePlayer are posted to the activity's UI thread to move the donut progress and the
 * time text. When an unheard playback ends, hideStatusUI rescans the conversation and keeps
 * playing until none remain, then restores the default tile UI.
 */
package com.syretro.media;

import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import com.syretro.SyreTroApplication;
import com.syretro.beans.MessageMonitorData;
import com.syretro.config.OKConfig;
import com.syretro.helpers.FileHelper;
import com.syretro.helpers.MessageFile;
import com.syretro.helpers.PhoneNumberHelper;
import com.syretro.helpers.TimeHelper;
import com.syretro.manager.ContactManager;
import com.syretro.services.MessageMonitor;
import com.syretro.ui.tile.MessageTileView;

import java.io.File;
import java.io.IOException;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceMessagePlayerManager implements VoiceMessagePlayerCallbackInterface {

    public static String TAG = "VoiceMessageRecordManager";
    public static boolean LOG_ON = true;
    public static boolean ANALYTICS_ON = true;


    MediaPlayer _mp;
    MessageTileView messageTileView;
    VoiceMessagePlayer voiceMessagePlayer;

    /**
     * True while stepping through unheard messages. hideStatusUI reads it to decide whether to
     * play the next one, and cancelPlaying clears it.
     */
    boolean isReplayingUnHeardMessage = false;

    public VoiceMessagePlayerManager(MessageTileView messageTileView){
        this.messageTileView = messageTileView;
    }

    /**
     * Requires the tile data to have an oldest unheard message, since its file name is read
     * without a null check. The status change runs first, so the path uses the name the file has
     * after renaming.
     */
    public void playOldestUnheardMessage() {

        isReplayingUnHeardMessage = true;
        String newFileName = changeMessageStatusToHeard(messageTileView.getMessageTileViewData().getOldestUnHeardMessage().getFileName());
        String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/" + messageTileView.getMessageTileViewData().getPhoneNumber() + "/" + newFileName;

        play(filepath);



    }

    /**
     * Changes no file status, count or server state. It clears the unheard flag, so the end of
     * playback goes straight to the default UI.
     */
    public void playLatestHeardMessage() {

        isReplayingUnHeardMessage = false;

        if (LOG_ON) {
            Log.d(TAG, "playLatestHeardMessage file = " + messageTileView.getMessageTileViewData().getPhoneNumber() + "/" + messageTileView.getMessageTileViewData().getLatestHeardMessage().getFileName());
        }
        String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/" + messageTileView.getMessageTileViewData().getPhoneNumber() + "/" + messageTileView.getMessageTileViewData().getLatestHeardMessage().getFileName();
        play(filepath);
    }

    /**
     * Creates a new VoiceMessagePlayer on each call, so cancelPlaying targets the most recent
     * playback.
     */
    private void play(String filepath){
        voiceMessagePlayer = new VoiceMessagePlayer(this);
        voiceMessagePlayer.play(filepath);
    }

    /**
     * Plays on its own thread, keeps no player object and sends no progress ticks, so
     * cancelPlaying cannot stop it. At the end hideStatusUI runs, which may start the next unheard
     * message if the flag is set.
     */
    public void playWithoutProgress(final String filepath){
        Runnable r = new Runnable() {
            @Override
            public void run() {
                MediaPlayer _mediaPlayer = new MediaPlayer();
                _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        hideStatusUI();
                    }
                });
                try {


                    _mediaPlayer.setDataSource(filepath);
                    _mediaPlayer.prepare();
                    _mediaPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        new Thread(r).start();
    }

    private String changeMessageStatusToHeard(String filename){
        String otp = OKConfig.getParam("OTP");
        String newFileName = filename;

        String myPh = PhoneNumberHelper.getOnlyNumber(OKConfig.getParam("MY_PHONE_NUMBER"));
        String ph = PhoneNumberHelper.getOnlyNumber(messageTileView.getMessageTileViewData().getPhoneNumber());
        MessageFile messageFile = new MessageFile(filename);
        String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/" + ph + "/" + filename;

        // status 9: message has been listened to
        if (messageFile.getStatus() != 9){
            String type = messageFile.getSender();
            // The name read back after setStatus is used as the rename target.
            messageFile.setStatus(9);
            String name = messageFile.getFileName();
            String oldPath = filepath;
            String newName = messageFile.getFileName();
            // The name the file has after the rename, the old one if the rename failed.
            newFileName = new File(FileHelper.rename(oldPath,newName)).getName();
            messageFile.setFileExtension("not");
        }

        // The count drops by one on every call, including when the file already had status 9.
        messageTileView.getMessageTileViewData().setNoOfNewMessages(messageTileView.getMessageTileViewData().getNoOfNewMessages() - 1);
        messageTileView.getNewMessageCountCircularTextView().setText(""+ messageTileView.getMessageTileViewData().getNoOfNewMessages());



        // Reports the original file name, not the renamed one.
        sendListenedStatusToServer(filename,ph,OKConfig.getParam("MY_PHONE_NUMBER"));

        return newFileName;
    }


    private void sendListenedStatusToServer(String senderLocalFilePath, String senderPhone, String receiverPhone){

        // Without an attached activity, neither the id lookup nor the MQTT client can be reached,
        // so no status is sent.
        if (messageTileView.getActivity() == null) {
            return;
        }
        String statusReceiverID = ContactManager.getInstance().getOKId(messageTileView.getActivity(),senderPhone);
        sendStatusViaMQTT(senderLocalFilePath,senderPhone,receiverPhone,statusReceiverID,"LISTENED");
    }

    private void sendStatusViaMQTT(final String senderLocalFilePath,
                                   final String senderPhone,final String receiverPhone,
                                   final String senderOKID,
                                   final String status){

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try{
                    JSONObject jsonObject = new JSONObject();
                    String senderID = OKConfig.getParam("MY_UID");


                    // The topic is built from the message sender's number, so the status reaches
                    // that user; receiverPhone is this device's own number.
                    String topic = "OK_USER_"+ PhoneNumberHelper.getOnlyNumber(senderPhone);

                    if (LOG_ON) {
                        Log.d(TAG, "sending message to topic = " + topic);
                    }
                    jsonObject.put("senderLocalFilePath",senderLocalFilePath);

                    jsonObject.put("senderID", senderID);
                    jsonObject.put("okName", OKConfig.getParam("MY_NAME"));
                    jsonObject.put("type", "STATUS");
                    jsonObject.put("status", status);
                    jsonObject.put("senderPhone", senderPhone);
                    jsonObject.put("receiverPhone", receiverPhone);
                    // The JSON text is encoded as UTF-8 bytes and published through the
                    // application's shared MQTT client.
                    MqttMessage message = new MqttMessage(jsonObject.toString().getBytes("utf-8"));
                    ((SyreTroApplication)messageTileView.getActivity().getApplicationContext()).getMqttClient().publish(topic, message);

                }  catch (IOException ex) {
                    // Each failure is only logged, so a status that was not sent is not retried.
                    Log.d(TAG, ex.toString());
                } catch (MqttException e) {
                    Log.d(TAG, e.toString());
                } catch (JSONException j) {
                    Log.d(TAG, j.toString());
                }
            }
        });

        thread.start();

    }

    /**
     * Plays the next unheard message if a run is active and one remains; otherwise shows the
     * default UI.
     */
    @Override
    public void postPlay(){

        if (isReplayingUnHeardMessage && messageTileView.getMessageTileViewData().getOldestUnHeardMessage() != null){
            playOldestUnheardMessage();
        }
        else{
            messageTileView.showDefaultUI();
        }
    }

    @Override
    public void showStatusUI(){
        messageTileView.showPlayingUI();
    }

    @Override
    public void hideStatusUI(){

        // Reached when a playback completes or is cancelled. MessageMonitor.work rescans the
        // conversation, so the count and the oldest message come from the files rather than from
        // the decremented tile data.
        if (isReplayingUnHeardMessage) {
            MessageMonitor messageMonitor = new MessageMonitor(messageTileView.getActivity(), messageTileView.getMessageTileViewData().getPhoneNumber());
            MessageMonitorData messageMonitorData = messageMonitor.work();

            if (messageMonitorData.noOfUnHeardMessages > 0) {
                messageTileView.getMessageTileViewData().setNoOfNewMessages(messageMonitorData.noOfUnHeardMessages);
                messageTileView.getMessageTileViewData().setOldestUnHeardMessage(messageMonitorData.oldestUnHeardMessage);
                playOldestUnheardMessage();
                return;
            }
        }

        messageTileView.showDefaultUI();
    }

    @Override
    public void setMax(int i){

        // Called from the player's timer thread on each tick, so the view update is posted to the
        // UI thread.
        messageTileView.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                messageTileView.getDonutProgress().setMax(i);
            }
        });

    }

    @Override
    public void updateStatus(int i){
        messageTileView.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                messageTileView.getDonutProgress().setProgress(i);
                // The position arrives in milliseconds, and integer division gives whole seconds:
                // 65400 becomes 65.
                messageTileView.getTimeCounterTextView().setText(TimeHelper.getFormatedTime(i / 1000));
            }
        });
    }

    /**
     * Throws if nothing has been played yet, since voiceMessagePlayer is still null. A cancel ends
     * the run through the unheard messages, so hideStatusUI plays no next one.
     */
    public void cancelPlaying(){
        // Cleared before cancel, because cancel calls hideStatusUI on this same thread.
        isReplayingUnHeardMessage = false;
        voiceMessagePlayer.cancel();
    }

}
