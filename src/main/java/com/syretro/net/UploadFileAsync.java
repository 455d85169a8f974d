/*
 * Sends a recorded file to another phone. doInBackground logs an analytics event and starts a
 * worker thread, which reports status 3 and then starts a second thread. That second thread reads
 * the whole file, Base64-encodes it into a JSON payload and publishes it through the application's
 * MQTT client. On success the file is moved with status 4; on any exception it is moved with
 * status 444. Every status goes out through updateStatus on these plain worker threads, not the
 * main thread. uploadFileOld is a separate HTTP multipart path that posts to the URL built in the
 * constructor.
 */
package com.syretro.net;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.syretro.SyreTroApplication;
import com.syretro.analytics.GoogleAnalyticsHelper;
import com.syretro.beans.GAEvent;
import com.syretro.config.OKConfig;
import com.syretro.helpers.FileHelper;
import com.syretro.helpers.MessageFile;
import com.syretro.helpers.PhoneNumberHelper;
import com.syretro.manager.ContactManager;
import com.syretro.manager.ContactsController;
import com.syretro.server.api.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileAsync extends AsyncTask<String, Void, String> {

    /**
     * Static and non-final, so changing these flags affects every instance; LOG_ON gates the topic
     * log and ANALYTICS_ON gates the analytics event.
     */
    public static String TAG = "UploadFileAsync";
    public static boolean LOG_ON = true;
    public static boolean ANALYTICS_ON = true;

    /**
     * Passed through Config.resolve; the constructor then appends the phone-number and OTP query
     * parameters.
     */
    String _uploadServerUri = Config.resolve("http://203.0.113.10:8080/upload");
    String _sourceFileUri = null;
    String _sourceFileName = "";
    /**
     * Computed once in the constructor; it is read only by the failure path of uploadFileOld.
     */
    String _uploadFailFilename = "";
    String _sender = "";
    String _receiver = "";
    Context _context = null;
    int _durationInSeconds = 0;
    /**
     * Read only by uploadFileOld, where it is sent as the messageType form field.
     */
    int _messgaeType = 0;
    /**
     * _caller takes priority; _activity is consulted only when _caller is null.
     */
    UploadFileStatusCallbackInterface _caller = null;
    Activity _activity = null;
    int LMID = -1;

    /**
     * OKConfig values are read here, at construction, so later changes to them do not reach this
     * task. sender and receiver are reduced with getOnlyNumber before they are stored.
     */
    public UploadFileAsync(Context context, UploadFileStatusCallbackInterface caller, String sourceFileUri, String sender, String receiver,
                           int durationInSeconds, int messageType) {
        _context = context;
        _caller = caller;

        // Yields base + "?ph=<own number>&otp=<otp>", where the number first goes through
        // getOnlyNumber.
        _uploadServerUri = _uploadServerUri + "?ph=" + PhoneNumberHelper.getOnlyNumber(OKConfig.getParam("MY_PHONE_NUMBER")) + "&otp=" + OKConfig.getParam("OTP");
        _sourceFileUri = sourceFileUri;
        _sender = PhoneNumberHelper.getOnlyNumber(sender);
        _receiver = PhoneNumberHelper.getOnlyNumber(receiver);

        File f = new File(_sourceFileUri);
        // Keeps only the last path segment, e.g. "/a/b/rec.3gp" gives "rec.3gp".
        _sourceFileName = f.getName();

        // status 444 marks a failed message
        MessageFile _failFileName = new MessageFile(_sourceFileName);
        _failFileName.setStatus(444);
        _failFileName.setDuration(durationInSeconds);
        // MessageFile builds the name from the source name, status 444 and the duration; its exact
        // format comes from that class.
        _uploadFailFilename = _failFileName.getFileName();

        _durationInSeconds = durationInSeconds;
        _messgaeType = messageType;
    }

    /**
     * When neither _caller nor an implementing _activity is present, the status is dropped without
     * notice.
     */
    void updateStatus(int status) {
        if (_caller != null)
            _caller.handleFileUploadStatusCallback(status);
        else if (_activity instanceof UploadFileStatusCallbackInterface)
            ((UploadFileStatusCallbackInterface) _activity).handleFileUploadStatusCallback(status);
    }

    void updateProgress(int progress) {

    }

    protected void onPreExecute() {
    }

    ;

    /**
     * Returns "Executed" as soon as the worker thread is started, so onPostExecute runs before the
     * message is sent; completion is known only through updateStatus.
     */
    @Override
    protected String doInBackground(String... params) {
        uploadFile();
        return "Executed";
    }

    @Override
    protected void onPostExecute(String result) {
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    }

    ;

    /**
     * The duration becomes the event action as text, e.g. 12 seconds gives action "12".
     */
    private void uploadFile() {


        if (ANALYTICS_ON) {
            GAEvent gaEvent = new GAEvent();
            gaEvent.setScreenName("Chat Screen");
            gaEvent.setCategory("Send Voice Msg");
            gaEvent.setAction(String.valueOf(_durationInSeconds));
            GoogleAnalyticsHelper.sendEvent(_context, gaEvent);
        }

        uploadFileNew();
    }

    /**
     * The thread lets the AsyncTask thread return at once; sendMsgViaMQTT then starts a second
     * thread.
     */
    private void uploadFileNew() {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                // 3 = uploading
                updateStatus(3);

                ContactManager.getInstance().getOKId(_context, PhoneNumberHelper.getOnlyNumber(_receiver));

                // sendMsgViaMQTT dereferences _context to reach the MQTT client, so with a null
                // context nothing is sent and only status 3 is ever reported.
                if (_context != null) {
                    sendMsgViaMQTT(PhoneNumberHelper.getOnlyNumber(OKConfig.getParam("MY_PHONE_NUMBER")), PhoneNumberHelper.getOnlyNumber(_receiver), _sourceFileUri);
                } else {
                    Log.d(TAG, "uploadFileNew() context is null");
                }
            }
        });
        t.start();
    }



    /**
     * Memory use grows with the file, since the file is held in full both as bytes and as Base64
     * text. For example, 3000 bytes become 4000 characters plus line breaks.
     */
    private void sendMsgViaMQTT(final String fromPhone, final String toPhone, final String localUrl) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                String topic;
                String message;
                JSONObject jmsg;
                String fileurlLocal = localUrl;

                try {
                    File file = new File(fileurlLocal);

                    jmsg = new JSONObject();

                    String senderID = OKConfig.getParam("MY_UID");

                    // The receiver's number names the topic, e.g. "12345" gives "OK_USER_12345".
                    topic = "OK_USER_" + PhoneNumberHelper.getOnlyNumber(toPhone);

                    if (LOG_ON) {
                        Log.d(TAG, "sending message to topic = " + topic);
                    }

                    // The stream is closed in the finally block even when the read fails; the
                    // IOException then reaches the outer catch and ends in status 444.
                    InputStream inputStream = new FileInputStream(file);
                    byte[] imageBytes;
                    try {
                        imageBytes = IOUtils.toByteArray(inputStream);
                    } finally {
                        inputStream.close();
                    }
                    // Base64.DEFAULT inserts line breaks; JSONObject escapes them inside the
                    // string value.
                    message = Base64.encodeToString(imageBytes, Base64.DEFAULT);

                    jmsg.put("senderID", senderID);
                    jmsg.put("okName", OKConfig.getParam("MY_NAME"));
                    jmsg.put("type", "DIRECTCOMM");
                    jmsg.put("message", message);
                    jmsg.put("senderPhone", fromPhone);
                    jmsg.put("receiverPhone", toPhone);

                    // 4 = sent
                    MessageFile messageFile = new MessageFile(file.getName());
                    messageFile.setStatus(4);
                    // The file name with status 4 applied, taken from the local file's name rather
                    // than from _sourceFileName.
                    String senderLocalFilePath = messageFile.getFileName();

                    jmsg.put("senderLocalFilePath", senderLocalFilePath);

                    MqttMessage msg = new MqttMessage(jmsg.toString().getBytes("utf-8"));

                    ((SyreTroApplication)_context.getApplicationContext()).getMqttClient().publish(topic, msg);

                    // Runs only after publish returns without throwing; a throwing publish sends
                    // control to a catch, which moves the file as 444 instead.
                    FileHelper.renameAndMoveToContactsFolder(localUrl, 4);

                    updateStatus(4);

                } catch (IOException e) {
                    Log.d(TAG, e.toString());
                    FileHelper.renameAndMoveToContactsFolder(localUrl, 444);
                    updateStatus(444);
                } catch (MqttException e) {
                    Log.d(TAG, e.toString());
                    FileHelper.renameAndMoveToContactsFolder(localUrl, 444);
                    updateStatus(444);
                } catch (JSONException e1) {
                    Log.d(TAG, e1.toString());
                    FileHelper.renameAndMoveToContactsFolder(localUrl, 444);
                    updateStatus(444);
                } catch (Exception e2) {
                    Log.d(TAG, e2.toString());
                    FileHelper.renameAndMoveToContactsFolder(localUrl, 444);
                    updateStatus(444);
                }
            }
        });
        t.start();
    }

    /**
     * Runs on the calling thread and tracks failure in errorOccurred, which the finally block
     * reads to move the file under the fail name and report 444.
     */
    private void uploadFileOld() {

        updateStatus(3);

        boolean errorOccurred = false;

        try {
            InputStream in = new FileInputStream(new File(_sourceFileUri));
            try {
                byte[] bytes = IOUtils.toByteArray(in);
                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(_uploadServerUri);
                // The bearer token is read from OKConfig.accessToken at send time, unlike ph and
                // otp, which are fixed in the URL by the constructor.
                post.addHeader("Authorization", "Bearer " + OKConfig.accessToken);
                // The file part is fed from an in-memory copy, and the full source path is passed
                // as the part's file name.
                InputStreamBody inputStreamBody = new InputStreamBody(new ByteArrayInputStream(bytes), _sourceFileUri);
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("name", new StringBody(_sourceFileName));
                reqEntity.addPart("sender", new StringBody(_sender));
                reqEntity.addPart("receiver", new StringBody(_receiver));
                reqEntity.addPart("duration", new StringBody("" + _durationInSeconds));
                reqEntity.addPart("messageType", new StringBody("" + _messgaeType));
                // The form always declares status 3 while uploading, whatever the final outcome.
                reqEntity.addPart("status", new StringBody("3")); // 3 = uploading

                reqEntity.addPart("file", inputStreamBody);

                post.setEntity(reqEntity);
                HttpResponse resp = client.execute(post);

                if (resp != null) {
                    String responseBody = EntityUtils.toString(resp.getEntity());
                    Log.d("NEER", "resp =" + resp.getStatusLine().getReasonPhrase());
                    Log.d("NEER", "responseBody =" + responseBody);

                    // The body must be JSON with a "fileName" key; otherwise a JSONException sends
                    // control to the failure path.
                    JSONObject json = new JSONObject(responseBody);
                    String serverFilename = json.get("fileName").toString();
                    Log.d("NEER", "serverFilename = " + serverFilename);

                    String sourcePath = _sourceFileUri;
                    // For example, receiver "12345" and server name "f.3gp" give <external
                    // storage>/ok/12345/f.3gp.
                    String destPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/" + _receiver + "/" + serverFilename;
                    try {
                        // A failed move is only printed; status 4 is still reported below.
                        FileUtils.moveFile(new File(sourcePath), new File(destPath));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    updateStatus(4);

                    // The server's file name is parsed for a date and receiver; a null date skips
                    // the last-sent timestamp update.
                    MessageFile messageFile = new MessageFile(serverFilename);
                    Date dt = messageFile.getDate();

                    if (dt != null ) {
                        ContactsController.getInstance().setLastMessageSentToTimestampForPhoneNo(messageFile.getReceiver(), dt);
                    }

                } else {
                    Log.d("NEER", "err ");
                    errorOccurred = true;
                }

            } catch (IOException e) {
                e.printStackTrace();
                Log.d("NEER", "err = " + e.getMessage());
                errorOccurred = true;
            } catch (JSONException e) {
                Log.d("NEER", "err = " + e.getMessage());
                e.printStackTrace();
                errorOccurred = true;
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            Log.d("NEER", "err = " + e1.getMessage());
            errorOccurred = true;
        } finally {
            if (errorOccurred) {
                String sourcePath = _sourceFileUri;
                String destPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/" + _receiver + "/" + _uploadFailFilename;
                // Move errors are swallowed here so that status 444 is still reported.
                try {
                    FileUtils.moveFile(new File(sourcePath), new File(destPath));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                updateStatus(444);
            }
        }
    }
}
