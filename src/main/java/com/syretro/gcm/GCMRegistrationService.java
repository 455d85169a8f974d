package com.syretro.gcm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.syretro.helpers.CreateUserAPIHelper;
import com.syretro.helpers.PhoneNumberHelper;
import com.syretro.server.api.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService that fetches the GCM token, stores it, registers the user with the server and
 * subscribes to TOPICS. onHandleIntent runs on a worker thread.
 */
public class GCMRegistrationService extends IntentService {

    private Handler handler;

    public GCMRegistrationService(){
        super("GCMRegistrationService");
    }

    private static final String TAG = "GCMRegistrationService";

    /**
     * subscribe to new defined topic, change this for addition or deletion of any topic.
     */
    private static final String[] TOPICS = {"global"};
    SharedPreferences sharedPreferences;
    /**
     * Wait before the next try after a failure. It doubles with each failure in a row, up to an
     * hour, and goes back to 30 seconds after a success.
     */
    private static long retryDelay = 30 * 1000;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs on the main thread, so runnables that
        // CreateUserAPIHelper posts (its Toast) run on the main looper, not the worker thread.
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        sharedPreferences = getSharedPreferences("OK_PREF", MODE_PRIVATE);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            // Must be stored before sendData, because CreateUserAPIHelper reads "MY_GCM_REG_ID"
            // back from the same "OK_PREF" file. apply() updates the in-memory value at once.
            sharedPreferences.edit().putString("MY_GCM_REG_ID", token).apply();
            Log.i(TAG, "GCM Registration Token received");
            CreateUserAPIHelper createUserAPIHelper = new CreateUserAPIHelper();
            createUserAPIHelper.sendData(this, handler, false);

            // Runs after createUser is dispatched. An IOException here also goes to the catch and
            // restarts the service.
            subscribeTopics(token);
            retryDelay = 30 * 1000;

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("SENT_TOKEN_TO_SERVER", false).apply();
            // start retry logic
            Intent i = new Intent(this, GCMRegistrationService.class);
            // The next run is queued after the current wait, which then doubles.
            PendingIntent retry = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + retryDelay, retry);
            retryDelay = Math.min(retryDelay * 2, 60 * 60 * 1000);
        }

    }


    private void sendRegIDToServer(String regID) {


        // code to send reg id to server

        Log.d(TAG, "RegID received");

        URL url;
        HttpURLConnection urlConnection = null;
        try {

            url = new URL(Config.resolve("http://203.0.113.10/user/create"));

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            // Chunk length 0 selects the default chunk size, so the body length need not be known
            // up front.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestMethod("POST");

            // Request body: RegistrationID, phoneNo, countryCode

            JSONObject data = new JSONObject();
            data.put("RegistrationID",regID);

            String countryCode = sharedPreferences.getString("MY_COUNTRY_CODE", "+91");

            String number = PhoneNumberHelper.getPhoneWithoutCountryCode(
                    sharedPreferences.getString("MY_PHONE_NUMBER", ""),
                    sharedPreferences.getString("MY_COUNTRY_CODE", "+91"));
            Log.d(TAG, "Sending to server: phone = "+ number+" ,coutrycode = "+countryCode);


            data.put("phoneNo", number);
            data.put("countryCode", countryCode);

            OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
            out.write(data.toString());
            out.flush();

            // Response: status, authToken, message

            StringBuilder jsonResult = new StringBuilder();
            int responseCode = urlConnection.getResponseCode();
            if(responseCode == 200){
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"utf-8"));
                // Only the first line of the response is read, so the JSON must arrive on a single
                // line.
                String line = br.readLine();
                if (line != null) {
                    jsonResult.append(line + "\n");
                }


                JSONObject result = new JSONObject(jsonResult.toString());
                String status = result.getString("status");
                // Two checks must pass: HTTP code 200, and a "status" field in the body equal to
                // the string "200".
                if(status.equals("200")){
                    sharedPreferences.edit().putBoolean("SENT_TOKEN_TO_SERVER", true).apply();
                    String authToken = result.getString("authToken");
                    sharedPreferences.edit().putString("AUTH_TOKEN", authToken).apply();
                    Log.d(TAG, "GCM Reg ID received by server. Auth token stored");
                }else{
                    String message = result.getString("message");
                    Log.d(TAG, "API Http post error. Response code = "+ status +
                            " , error message = " + message);
                    //TODO: Show error on screen - create a globally owned Error box
                }

            }else{

                Log.d(TAG, "sendRegIDToServer httpurlconnection error = " + urlConnection.getResponseMessage());
                //TODO: Show error on screen - create a globally owned Error box
            }

        } catch (IOException | JSONException e) {
            Log.d(TAG, "sendRegIDToServer try catch error " + e.toString());
            //TODO: Show error on screen - create a globally owned Error box
        }

    }


    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        // Each topic becomes "/topics/<name>", e.g. "global" becomes "/topics/global". The
        // listener skips contact-sync handling for those senders.
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
