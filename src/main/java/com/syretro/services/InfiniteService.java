/*
 * Keeps a long-running Android service connected to an MQTT broker, subscribed to a topic built
 * from the user's own phone number, and acts on the JSON messages that arrive there. Three timers
 * started in the constructor drive the work: a heartbeat publish every two minutes, a connection
 * check every thirty seconds that reconnects, resubscribes or retries a failed upload, and a
 * contact-list refresh every five minutes. ConnectToServer works on its own thread, replaces the
 * client held by the application object, and uses the isConnecting flag to keep connects from
 * overlapping; a successful subscribe then retries the oldest failed message. Incoming direct
 * messages carry Base64 file bytes, which are written under the "ok" folder on external storage,
 * acknowledged to the sender with a DELIVERED status, and may raise a notification. Incoming
 * status messages rename the local copy of a sent file.
 */
package com.syretro.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import com.syretro.MainActivity;
import com.syretro.SyreTroApplication;
import com.syretro.R;
import com.syretro.beans.ServiceStatus;
import com.syretro.config.OKConfig;
import com.syretro.helpers.FileHelper;
import com.syretro.helpers.MessageFile;
import com.syretro.helpers.PhoneNumberHelper;
import com.syretro.manager.ContactManager;
import com.syretro.net.UploadFileAsync;
import com.syretro.server.api.APIImpl;
import com.syretro.server.api.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MqttCallback so this one instance receives connection-loss, arrival and delivery
 * events from each client ConnectToServer installs.
 */
public class InfiniteService extends Service implements  MqttCallback {

    /**
     * Instance state shared across messages: updateMessageDBDirectMQTT sets this and
     * _downloadedFileUri on every direct message before writing the file.
     */
    String _downloadingFileUri;
    String _downloadedFileUri;
    /**
     * Replaced with a new APIImpl each time a direct message is stored.
     */
    APIImpl api;


   /*
   The idea here is,
    1. Connect to the server
    2. Subscribe to the users own topic. A topic having it's mobile number.
    3. Send heart beat every 2 minutes.
    4. Receive messages from other users. A message can be a direct message, a status update or a heart beat.
   */
    public static class MESSAGE_TYPE {
        /**
         * Values of the JSON "type" field that messageArrived switches on; the wire value for
         * DIRECT_MQTT_COMM is "DIRECTCOMM", not the constant's name.
         */
        public static final String HEART_BEAT = "HEART_BEAT";
        public static final String COMM = "COMM";
        public static final String USER_STATUS = "USER_STATUS";
        public static final String DIRECT_MQTT_COMM = "DIRECTCOMM";
        public static final String STATUS = "STATUS";
    }

    /**
     * Static, so shared by every instance; rebuilt on each connect attempt.
     */
    private static MqttConnectOptions options;
    public static String TAG = "InfiniteService";
    /**
     * Gates most debug logging; a few Log.d calls in error paths log regardless.
     */
    public static boolean LOG_ON = true;

    /**
     * Cleared whenever the client is found disconnected or missing, so the next connection check
     * subscribes again before it retries failed messages.
     */
    private boolean isSubscribed = false;
   /**
    * Resolved through Config.resolve once, when the class is loaded.
    */
   private static  String serverAddress = Config.resolve("tcp://203.0.113.10:1883");
   private static  String userName = "BROKER_USERNAME";
   private static  char[] password = "BROKER_PASSWORD".toCharArray();
   /**
    * Static, so the same in-memory store is passed to every client ConnectToServer creates.
    */
   private static MemoryPersistence persistence = new MemoryPersistence();

    private PowerManager powerManager;
    /**
     * Partial wake lock taken once in onStartCommand and released in onDestroy, so the CPU keeps
     * running for the timers while the screen is off.
     */
    private PowerManager.WakeLock wakeLock;
    private SyreTroApplication app;
    /**
     * True from the start of a connect until it succeeds or gives up, its retries included, so
     * only one connect runs at a time.
     */
    private volatile boolean isConnecting = false;
    /**
     * Each Timer runs its tasks on its own background thread; all three are cancelled in
     * onDestroy.
     */
    private Timer timer, connectiontimer, contactRefreshTimer;

    /**
     * Timers start when the service object is created, not in onStartCommand. The heartbeat and
     * the connection check first run one second later; the contact refresh waits two minutes.
     * Periods: 120000 ms is two minutes, 30000 ms is thirty seconds, 1000*60*5 is five minutes.
     */
    public InfiniteService() {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                 heartbeat();
            }
        }, 1000, 120000);
        connectiontimer= new Timer();
        connectiontimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                ensureConnection();
                if(LOG_ON)Log.d(TAG, "ensureConnection called");
            }
        }, 1000, 30000);
        contactRefreshTimer = new Timer();
        contactRefreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Skips this round unless ContactManager's loading counter reads zero.
                if(ContactManager.getInstance().getLoadingCounter()==0){
                    ContactManager.getInstance().setupContactList();
                }
            }
        }, 1000*120, 1000*60*5);
    }
    /**
     * Publishes a small JSON {"time","type":HEART_BEAT} on a fresh thread so the timer thread does
     * not wait on the network. Any failure, including no client or no connection, is printed and
     * dropped; the next tick simply tries again.
     */
    public void heartbeat(){
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try{
                    JSONObject jsonObject  = new JSONObject();
                    String time = ""+System.currentTimeMillis();
                    jsonObject.put("time",time);
                    jsonObject.put("type",MESSAGE_TYPE.HEART_BEAT);
                    String myph = OKConfig.getParam("MY_PHONE_NUMBER");
                    // Same topic form as subscribe uses, so the service receives its own heartbeat
                    // back in messageArrived, where it is only logged.
                    String topic = "OK_USER_"+PhoneNumberHelper.getOnlyNumber(myph);
                    if(LOG_ON) Log.d(TAG, "sending message to topic = "+topic);
                    MqttMessage message =  new MqttMessage(jsonObject.toString().getBytes("utf-8"));
                    ((SyreTroApplication)app.getApplicationContext()).getMqttClient().publish(topic, message);
                }catch (Exception ex){
                    ex.printStackTrace();
                }

            }
        });
        thread.start();
    }
    /**
     * Chooses one step per call: reconnect when the client is missing or disconnected, subscribe
     * when connected but not yet subscribed, otherwise retry the oldest failed message. Called
     * every thirty seconds by connectiontimer.
     */
    public void ensureConnection(){
        if(LOG_ON)  Log.d(TAG, "ensureConnection");

        // A connect under way is left to finish.
        if (isConnecting) return;
        if ( this.getApplicationContext() != null) {
            MqttClient mq = ((SyreTroApplication) this.getApplicationContext()).getMqttClient();
            if(mq!=null){
                if (LOG_ON) Log.d(TAG, "mqtt isconnected = " + mq.isConnected());
                if(!mq.isConnected()){
                    try{
                        // Forced disconnect before reconnecting; its exceptions are ignored
                        // because the client is already not connected.
                        mq.disconnectForcibly();
                    }
                    catch (Exception ex){

                    }
                    // Clearing isSubscribed here makes the following connect subscribe afresh.
                    app.setIsMqttConnected(false);
                    isSubscribed = false;
                    ConnectToServer();
                }
                else {
                    if(!isSubscribed){
                        subscribe();
                    }
                    else{
                        // Connected and subscribed: each thirty-second tick retries at most one
                        // failed message.
                        checkForFailedMessage();
                        if(LOG_ON) Log.d(TAG, "sendingFailedMessage: checkForFailedMessage called");

                    }
                }
            }
            else{
                if(LOG_ON) Log.d(TAG, "mqtt is null");
                isSubscribed = false;
                ConnectToServer();
            }
        }
    }
    /**
     * May run many times over the service's life; each call asks ConnectToServer to connect, and
     * its isConnecting guard drops calls made while a connect is under way. START_STICKY asks the
     * system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(LOG_ON) Log.d(TAG, "Service started.");
        powerManager = (PowerManager)this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // One wake lock for the service's life, however many start commands come.
        if (this.wakeLock == null) {
            this.wakeLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"Service wake lock");
            this.wakeLock.acquire();
        }
        // app must be set before ConnectToServer, since the connect thread reads the client
        // through it.
        this.app = (SyreTroApplication)this.getApplicationContext();
        ConnectToServer();
        return Service.START_STICKY;
    }


    /**
     * Stops the timers and the broker connection, then starts the service again if ServiceStatus
     * reports that it is not running.
     */
    @Override
    public void onDestroy() {
        if(LOG_ON) Log.d(TAG, "Service Destroyed.");
        this.wakeLock.release();
        timer.cancel();
        connectiontimer.cancel();
        contactRefreshTimer.cancel();
        try {
            // No client exists before a user id does.
            if (app.getMqttClient() != null) app.getMqttClient().disconnect();
        } catch (MqttException e) {
            e.printStackTrace();
        }
        // ServiceStatus is asked about this class; startService is called only when it reports no
        // running instance.
        ServiceStatus status = new ServiceStatus(getBaseContext());
        Intent i = new Intent(getBaseContext(), InfiniteService.class);
        if (!status.isMyServiceRunning(InfiniteService.class)) {
            getBaseContext().startService(i);
        }
        super.onDestroy();

    }



    /**
     * Binding is not supported; any bind attempt throws.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Marks the connection down and starts a reconnect; if a connect is already running the guard
     * makes this call do nothing, and the thirty-second check follows up.
     */
    @Override
    public void connectionLost(Throwable cause) {
        if(LOG_ON) Log.d(TAG, "connectionLost");
        if(LOG_ON)Log.d(TAG, cause.getMessage());
        cause.printStackTrace();
        app.setIsMqttConnected(false);
        ConnectToServer();
    }

    /**
     * Decodes the payload as UTF-8 JSON and dispatches on its "type". Any parse error, missing
     * field or handler exception is caught and logged here, so one bad message does not throw back
     * into the client. The raw payload is always logged at the end.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
          if(LOG_ON) Log.d(TAG, "messageArrived");
        final String messag = new String(message.getPayload(), "UTF-8");
        try {
            JSONObject jObject = new JSONObject(messag);
            String type = null;
            String senderID = null;
            String okName=null,senderPhone=null,receiverPhone=null;

            String messageType =  jObject.getString("type");
            switch (messageType) {
                case MESSAGE_TYPE.HEART_BEAT:
                    String time = jObject.getString("time");
                    if (LOG_ON) Log.d(TAG, "This is heart beat message time = " + time);
                    break;
                case MESSAGE_TYPE.STATUS:
                   String status = jObject.getString("status");
                   String receiver = jObject.getString("receiverPhone");
                   String senderFilePath = jObject.getString("senderLocalFilePath");
                   // The status names the receiver and the path the sender gave; for example
                   // receiverPhone "123" and senderLocalFilePath "a.msg" give <external
                   // storage>/ok/123/a.msg, which is the same folder the sender stored its copy
                   // in.
                   String statusFilePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/" + receiver + "/" + senderFilePath).getAbsolutePath();
                   // A path such as "../x" that resolves outside the ok folder is only logged and
                   // never renamed.
                   if(!isInsideOkFolder(statusFilePath)){
                       if(LOG_ON) Log.d(TAG, "Status message file path outside ok folder: " + statusFilePath);
                   }
                   else if(status.equalsIgnoreCase("DELIVERED")){
                       // DELIVERED maps to 7 and LISTENED to 9; any other status value leaves the
                       // file unchanged.
                       FileHelper.rename(statusFilePath,7);
                   }
                   else if(status.equalsIgnoreCase("LISTENED")){
                       FileHelper.rename(statusFilePath, 9);
                   }
                   if(LOG_ON) Log.d(TAG, "This is status message");
                    break;
                case MESSAGE_TYPE.DIRECT_MQTT_COMM:
                    senderID = jObject.getString("senderID");
                    senderPhone = jObject.getString("senderPhone");
                    receiverPhone = jObject.getString("receiverPhone");
                    okName = jObject.getString("okName");
                    // type is read again here and, having matched this case, always equals
                    // DIRECT_MQTT_COMM.
                    type = jObject.getString("type");
                    String imageString = jObject.getString("message");
                    // Base64.decode throws IllegalArgumentException on malformed input, which the
                    // outer catch logs, so nothing is stored.
                    byte[] byteArr = Base64.decode(imageString, Base64.DEFAULT);
                    String senderFileName = jObject.getString("senderLocalFilePath");
                    updateMessageDBDirectMQTT(senderFileName,okName,senderPhone,receiverPhone,senderID, type, byteArr);
                    if(LOG_ON) Log.d(TAG, "This is communication message from sender = "+senderID);
                    break;
                case MESSAGE_TYPE.COMM:
                    jObject.getString("id");
                    senderID = jObject.getString("sender");
                    jObject.getString("body");
                    Long.valueOf(jObject.getString("createTime"));
                    if(LOG_ON) Log.d(TAG, "This is communication message from sender = "+senderID);
                    break;
                case MESSAGE_TYPE.USER_STATUS:
                    if(LOG_ON)  Log.d(TAG, "This is user status message");
                    break;
                default:
                    if(LOG_ON)  Log.d(TAG, "This is something else man....");
                    break;
            }
        }catch(Exception ee) {
            if(LOG_ON) Log.d(TAG, "Exception in json message,"+ee.toString());
        }
        if(LOG_ON)  Log.d(TAG, messag);
    }

    /**
     * Only logs; an exception from reading the token's message is caught and logged.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        if(LOG_ON)  Log.d(TAG, "deliveryComplete");
try{
    if(LOG_ON)  Log.d(TAG, "deliveryComplete =" + token.getMessage().toString());
}catch(Exception ee) {
    if(LOG_ON) Log.d(TAG, "Exception in deliveryComplete message,"+ee.toString());
}

    }

    /**
     * Publishes on a new thread so the arrival callback that led here returns without waiting on
     * the publish.
     */
    private void setMsgStatusDelivered(final String senderLocalFilePath, final String senderPhone, final String receiverPhone, final String senderOKID) {

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendStatusViaMQTT(senderLocalFilePath,senderPhone,receiverPhone,senderOKID,"DELIVERED");
            }
        });
        thread.start();
    }



    /**
     * Sends a STATUS message to the original sender's topic, echoing senderPhone, receiverPhone
     * and senderLocalFilePath so that the sender's messageArrived can rebuild the path
     * ok/<receiverPhone>/<senderLocalFilePath> and rename its copy. Failures are logged and
     * dropped, with no retry.
     */
    private void sendStatusViaMQTT(String senderLocalFilePath, String senderPhone,String receiverPhone, String senderOKID,String status) {

        try{

            JSONObject jsonObject  = new JSONObject();
            // senderID is this device's own UID, read from OKConfig.
            String senderID    = OKConfig.getParam("MY_UID");
            String topic = "OK_USER_"+PhoneNumberHelper.getOnlyNumber(senderPhone);
            if(LOG_ON) Log.d(TAG, "sending message to topic = "+topic);
            jsonObject.put("senderID",senderID);
            jsonObject.put("okName",OKConfig.getParam("MY_NAME"));

            jsonObject.put("type",MESSAGE_TYPE.STATUS);
            jsonObject.put("status",status);
            jsonObject.put("senderPhone",senderPhone);
            jsonObject.put("senderLocalFilePath",senderLocalFilePath);
            jsonObject.put("receiverPhone",receiverPhone);
            MqttMessage message =  new MqttMessage(jsonObject.toString().getBytes("utf-8"));
            ((SyreTroApplication)app.getApplicationContext()).getMqttClient().publish(topic, message);
        }catch(IOException ex){
            Log.d(TAG, ex.toString());
        }catch(MqttException e){
            Log.d(TAG, e.toString());
        }catch(JSONException j){
            Log.d(TAG, j.toString());
        }

    }

    /**
     * Records the sender's name if none is stored, picks the target path, writes the bytes,
     * acknowledges DELIVERED to the sender, and notifies when another app is in the foreground.
     * All paths are checked against the ok folder before any write.
     */
    private void updateMessageDBDirectMQTT(@NonNull final String senderLocalFilePath, @NonNull  final String okName,@NonNull  final String senderPhone,@NonNull  final String receiverPhone,@NonNull  final String senderOKID,@NonNull  final String type,@NonNull  final byte[] bytes) {
        api = new APIImpl(app);
        MessageFile file = new MessageFile(senderLocalFilePath);
        file.setSender(senderPhone);
        file.setReceiver(receiverPhone);
        if(LOG_ON) Log.d(TAG, "name = "+OKConfig.getParam("CONTACT_NAME_"+PhoneNumberHelper.getOnlyNumber(senderPhone)));

        String name = OKConfig.getParam("CONTACT_NAME_"+PhoneNumberHelper.getOnlyNumber(senderPhone));
        // An okName from the message fills in a missing contact name but never overwrites one
        // already stored.
        if(name==null || name.isEmpty()) {
            OKConfig.setParam("CONTACT_NAME_" + PhoneNumberHelper.getOnlyNumber(senderPhone), okName);
        }
        // Called from messageArrived, type is always DIRECT_MQTT_COMM, so the else branch runs and
        // the file goes under ok/<senderPhone>/. Each path there uses getFileName right after its
        // own setStatus call.
        if(!type.equalsIgnoreCase(MESSAGE_TYPE.DIRECT_MQTT_COMM)){
            _downloadingFileUri = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/"+file.getReceiver()+"/"+file.getFileName();
            _downloadedFileUri = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/"+file.getReceiver()+"/"+file.getFileName();
        }
        else{
            file.setStatus(6);
            _downloadingFileUri = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/"+file.getSender()+"/"+file.getFileName();
            file.setStatus(7);
            _downloadedFileUri = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/"+file.getSender()+"/"+file.getFileName();
        }
        // Rejects names such as "../../x" that would resolve outside the ok folder; nothing is
        // written and no DELIVERED is sent.
        if(!isInsideOkFolder(_downloadingFileUri) || !isInsideOkFolder(_downloadedFileUri)){
            Log.d(TAG, "Message file path outside ok folder: " + _downloadedFileUri);
            return;
        }
        FileHelper.prepareFileSystem(_downloadedFileUri);
        try{
            // The finally block closes the stream even when the write throws.
            FileOutputStream out = new FileOutputStream(new File(_downloadingFileUri));
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            File f = new File(_downloadingFileUri);
            // A non-empty file is kept and renamed to the final path; a zero-length one is
            // deleted.
            if (f.exists() && f.length() > 0) {
                file.setStatus(7);
                f.renameTo(new File(_downloadedFileUri));
            } else if (f.exists() && f.length() == 0) {
                f.delete();
            }
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("MY_UID", "");

            if(LOG_ON) Log.d(TAG, "_downloadedFileUri="+_downloadedFileUri);
            // Reached whether the file was kept or, being empty, deleted; an exception during the
            // write jumps to the catch and sends no DELIVERED.
            setMsgStatusDelivered(senderLocalFilePath,senderPhone,receiverPhone,senderOKID);

            // Notifies only when the foreground package is not "com.syretro".
            if(this.getApplicationContext()!=null && !SyreTroApplication.getForegrndActvtyPackageName(this.getApplicationContext()).equals("com.syretro")){
                sendNotification(okName,file);
            }
        }catch(Exception ex){
            Log.d(TAG, ex.toString());
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the check.
     * Appending the separator makes a sibling such as ok2/x fail, and the ok folder itself also
     * fails. Example: ok/123/../../x resolves outside and returns false. Any IOException counts as
     * outside.
     */
    private static boolean isInsideOkFolder(String path) {
        try {
            String base = new File(Environment.getExternalStorageDirectory(), "ok").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Because && binds tighter than ||, the .png test applies only to type 4: types 0 and 2 always
     * notify, type 4 only for .png names, any other type never.
     */
    public void sendNotification(String okname,MessageFile messageFile) {

            if (messageFile.getMessageType() == 0
                    || messageFile.getMessageType() == 2
                    || messageFile.getMessageType() == 4 && messageFile.getFileName().endsWith(".png")
                    ) {
                String name = okname;
                // A name from ContactManager takes precedence over okName from the message.
                String contactName = ContactManager.getInstance().getContactName(getApplicationContext(), messageFile.getSender());
                if (contactName != null) {
                    name = contactName;
                }

                Intent intent = new Intent(this, MainActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.putExtra("INTENT_PARAM_PHONE_NUMBER", messageFile.getSender());

                // The request code comes from the current time cast to int, so successive
                // notifications get distinct PendingIntents and each keeps its own phone-number
                // extra.
                PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);

                // Build notification
                @SuppressWarnings("deprecation")
                Notification noti = null;


                noti = new Notification.Builder(this)
                        .setContentTitle("OK")
                        .setContentText(
                                (name) + " has sent you a new message").setSmallIcon(R.drawable.ok_logo_mono_light)
                        .setSound(RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(pIntent).build();
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // hide the notification after its selected
                noti.flags |= Notification.FLAG_AUTO_CANCEL;
                // Notification id 0 is always used, so a new notification replaces the one already
                // shown.
                notificationManager.notify(0, noti);
            }
        }


    /**
     * Without a stored phone number it returns before subscribing and leaves isSubscribed false,
     * so the next connection check tries again. QoS 1 means at-least-once delivery; together with
     * cleanSession false in ConnectToServer, the broker keeps the subscription and queued messages
     * for this client id between connections.
     */
    public void subscribe() {
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("MY_UID", "");
        String myph = OKConfig.getParam("MY_PHONE_NUMBER");
        if(LOG_ON) Log.d(TAG, "myph ="+myph);

        if (myph == null || myph.trim().length() == 0) {
           return;
        }
        String topic = "OK_USER_"+PhoneNumberHelper.getOnlyNumber(myph);
        if(LOG_ON) Log.d(TAG, "subscribing to topic ="+topic);

        int qos                 = 1;
        try {
            app.getMqttClient().subscribe(topic, qos);
            if(LOG_ON) Log.d(TAG, "Subscribe done. for my topic - " + topic);
            isSubscribed = true;
            // Once subscribed, one failed message is retried straight away instead of waiting for
            // the next timer tick.
            checkForFailedMessage();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets isConnecting before starting the worker thread. The flag is cleared when the thread
     * finishes, whether it connected or found no stored UID; after a failure the thread sleeps ten
     * seconds, clears the flag and calls itself again, starting a new thread. With no UID nothing
     * connects, and the thirty-second check calls here again later.
     */
    public void ConnectToServer(){
        if (isConnecting) return;
        isConnecting = true;
        Thread thread = null;
        try{
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        String UID = prefs.getString("MY_UID", "");
                        // Check if only id is not empty
                        if(LOG_ON) Log.d(TAG, "Connecting to server....UID = "+UID);
                        if(UID!=null && UID.trim().length()>0){
                            // The trimmed UID is the MQTT client id, which is how the broker finds
                            // the kept session on reconnect.
                            String clientID = UID.trim();
                            if(LOG_ON) Log.d(TAG, "Connecting to server....clientID = "+clientID);
                            // The client being replaced is closed, so its threads end.
                            MqttClient previous = app.getMqttClient();
                            if (previous != null) {
                                try {
                                    if (previous.isConnected()) previous.disconnectForcibly();
                                    previous.close();
                                } catch (MqttException ex) {
                                    if(LOG_ON) Log.d(TAG, "Exception while closing the previous client."+ex.toString());
                                }
                            }
                            MqttClient mqttClient = new MqttClient(serverAddress,clientID, persistence);
                            app.setMqttClient(mqttClient);
                            options = new MqttConnectOptions();
                            options.setCleanSession(false);
                            // A keep-alive of 0 turns off MQTT pings, so a dead link shows up
                            // through failing publishes, connectionLost or the isConnected checks
                            // in ensureConnection.
                            options.setKeepAliveInterval(0);
                            options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
                            // The callback is set before connecting, so messages that the broker
                            // kept for this session and hands over at once are not lost.
                            app.getMqttClient().setCallback( (MqttCallback)InfiniteService.this );
                            // connect
                            app.getMqttClient().connect(options);
                            if(LOG_ON) Log.d(TAG, "Connection successful.");

                            // Set only after connect returns, so a connect that throws leaves the
                            // application marked disconnected.
                            app.setIsMqttConnected(true);

                            // subscribe
                            subscribe();

                        }
                        isConnecting = false;

                    } catch (Exception e) {
                        // retry after a pause
                        try{
                            Thread.sleep(10000);
                            isConnecting = false;
                            ConnectToServer();
                        }catch (InterruptedException e1){
                            isConnecting = false;
                            e1.printStackTrace();
                        }
                        if(LOG_ON) Log.d(TAG, "Exception while connectoserver."+e.toString());
                    }
                }
            });
            thread.start();
        }catch (Exception e1){
            // Reached only if creating or starting the thread throws; clearing the flag lets later
            // calls try again.
            isConnecting = false;
            if(LOG_ON) Log.d(TAG, "Exception in connectoserver thread.");
        }
    }
    /**
     * When the user removes the task, disconnects and schedules a start of this service one second
     * later through AlarmManager. ELAPSED_REALTIME does not wake a sleeping device, and
     * FLAG_ONE_SHOT lets the PendingIntent fire once. A missing client gives a
     * NullPointerException, which is caught.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent){
        try {
            app.getMqttClient().disconnect();
            app.setIsMqttConnected(false);
        } catch (MqttException e) {
            e.printStackTrace();
        } catch (NullPointerException ex){
            ex.printStackTrace();
        }
        Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent,PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Scans every folder under ok/ for files whose status is 444 and sends only the oldest one
     * found, so each call retries at most one message. It is synchronized because the timer and
     * subscribe can both call it, and without the lock two scans could choose and upload the same
     * file. Top-level entries that are not folders return null from listFiles and are skipped.
     */
    public synchronized void checkForFailedMessage() {
        MessageFile currentOldestMessage = null;
        MessageFile currentMessage;


        File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/");
        File[] directories = directory.listFiles();
        if (directories != null) {
            for (File dir : directories) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        currentMessage = new MessageFile(f.getName());
                        // status 444 marks a message whose sending failed
                        if(currentMessage.getStatus()==444 && (currentOldestMessage == null
                                || currentMessage.getDate().before(currentOldestMessage.getDate()))){
                            currentOldestMessage = currentMessage;
                            if(LOG_ON) Log.d(TAG, "sendingFailedMessage: oldest failed message = "+currentOldestMessage.getFileName());
                        }
                        else{
                            if(LOG_ON)Log.d(TAG, "sendingFailedMessage: Nope!     =  "+currentMessage.getFileName());
                        }
                    }
                }
            }
        }
        if(currentOldestMessage != null){
            sendFailedMessage(currentOldestMessage);
        }
    }


    /**
     * Renames the failed file under ok/<receiver>/ with status 3, then starts an asynchronous
     * upload of the renamed path to that receiver. The upload's outcome is not awaited here.
     */
    public void sendFailedMessage(MessageFile messageFile) {
        String newFilePath = FileHelper.rename(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/" + messageFile.getReceiver() + "/" + messageFile.getFileName(), 3);
        if(LOG_ON) Log.d(TAG, "sendingFailedMessage: renaming failed message file name to = " + newFilePath);
        UploadFileAsync uploader = new UploadFileAsync(getApplicationContext(), null, newFilePath, OKConfig.getParam("MY_PHONE_NUMBER"), messageFile.getReceiver(), messageFile.getDuration(), 0);
        uploader.execute("");
    }
}
