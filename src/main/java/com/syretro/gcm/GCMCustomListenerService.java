/*
 * Handles each downstream push message and turns voice-message pushes into chat notifications.
 * onMessageReceived reads the "message", "type" and "filename" extras. It passes the bundle of any
 * sender that is not a topic to GCMResponseManager for contact-sync handling. When the type is
 * "voice" and a file name is present, it builds a MessageFile and hands it to the public
 * sendNotification. Both notification methods post under id 0, so a new notification replaces the
 * one shown before. isAppRunning, startMainActivity and the String overload of sendNotification
 * are private helpers that onMessageReceived does not call.
 */
package com.syretro.gcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.syretro.MainActivity;
import com.syretro.R;
import com.syretro.helpers.MessageFile;

import java.util.List;

public class GCMCustomListenerService extends GcmListenerService {


    private static final String TAG = "MyGcmListenerService";
    /**
     * Public static switch that gates the debug logs in onMessageReceived and isAppRunning; the
     * log after the contact-sync hand-off ignores it.
     */
    public static boolean LOG_ON = true;

    @Override
    public void onMessageReceived(String from, Bundle data) {

        GCMResponseManager gcmResponseManager = new GCMResponseManager(this);
        // Bundle.getString returns null for a missing key, and the null checks further down depend
        // on that.
        String message = data.getString("message");
        String type = data.getString("type");
        String filename = data.getString("filename");
        if(LOG_ON) Log.d(TAG, "From: " + from);
        if(LOG_ON) Log.d(TAG, "Message: " + message);
        if(LOG_ON) Log.d(TAG, "type: " + type);
        if(LOG_ON) Log.d(TAG, "filename: " + filename);

        // Topic messages are not handled here.
        if (!from.startsWith("/topics/")) {

            // Only direct sends get here. GCMResponseManager acts only on a "message-type" of
            // CONTACT_SYNC_JOB_NOTIF with status "done", so other bundles pass through it with no
            // effect.
            gcmResponseManager.handleResponseForContactSyncCompletion(data);
            Log.d("MyGcmListenerService", "Received normal downstream msg = " + data.toString());
        }

        //Handle chat msgs only for now.

        if(type != null && type.equalsIgnoreCase("voice") && filename != null) {

            // Built from the file name string alone; sendNotification reads the type, sender and
            // file name back from this object.
            MessageFile messageFile = new MessageFile(filename);
            if(messageFile != null) {
                sendNotification(messageFile);
            }
        }
    }



    /**
     * Matches only a process named exactly "com.syretro", so a process whose name adds a suffix to
     * it does not count.
     */
    private boolean isAppRunning() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        boolean isAppRunning = false;
        // Stops at the first matching process, so the result is true as soon as one entry matches.
        for(int i = 0; i < procInfos.size(); i++)
        {
            if(procInfos.get(i).processName.equals("com.syretro"))
            {
                isAppRunning = true;
                break;
            }
        }
        if(LOG_ON) Log.d(TAG, "isAppRunning = "+isAppRunning);
        return isAppRunning;
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK, because there
        // is no calling task to put it in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // CLEAR_TOP finishes any activities above an existing MainActivity, so that instance comes
        // to the front instead of a new one being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the PendingIntent fire only once, so tapping the notification a
        // second time does nothing.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ok_logo)
                .setContentTitle("OK!")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The id 0 is the same one sendNotification(MessageFile) uses, so each of these posts
        // replaces the other.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Only message types 0 and 2, and type 4 whose file name ends in ".png", produce a
     * notification. For example, a type 4 file named "a.jpg" falls through and nothing is shown.
     */
    public void sendNotification(MessageFile messageFile) {
        // Message Files -> Chat Notification
        if(messageFile.getMessageType() == 0 ||
                messageFile.getMessageType() == 2 ||
                (messageFile.getMessageType() == 4 &&
                        messageFile.getFileName().endsWith(".png"))) {//TODO: Remove string comparison use an int.

            String name = messageFile.getSender();
            Intent resultIntent = new Intent(this, MainActivity.class);
            // The sender doubles as the notification's display name and as the phone-number extra
            // that MainActivity receives.
            resultIntent.putExtra("INTENT_PARAM_PHONE_NUMBER", messageFile.getSender());
            // The request code is the clock in milliseconds cut to an int, which gives each
            // notification its own PendingIntent. With flags 0, a PendingIntent that matches an
            // existing one with the same code would be reused, old extras and all.
            PendingIntent pIntent = PendingIntent.getActivity(this,
                    (int) System.currentTimeMillis(), resultIntent, 0);

            // Build notification
            Notification noti = new Notification.Builder(this)
                    .setContentTitle("OK")
                    .setContentText("You have a new message from "+name)
                    .setSmallIcon(R.drawable.ok_logo_mono_light)
                    .setSound(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(pIntent)
                    .build();
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // hide the notification after its selected
            noti.flags |= Notification.FLAG_AUTO_CANCEL;
            // Id 0 again, so only the newest chat notification stays visible.
            notificationManager.notify(0, noti);

        }
    }
}
