/*
 * Registers the device's user with the server. sendData reads the phone number, country code and
 * GCM registration ID from "OK_PREF". It wraps them in a User with an OTP flag and calls
 * APIImpl.createUser, passing itself as the Result callback. On success it stores the returned uid
 * and starts InfiniteService; on error it reports to OTPActivity or shows a toast. sendData must
 * run before either callback, because it sets the context, handler and preferences those callbacks
 * use.
 */
package com.syretro.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.syretro.R;
import com.syretro.beans.ServiceStatus;
import com.syretro.server.api.APIImpl;
import com.syretro.server.api.Result;
import com.syretro.server.api.types.User;
import com.syretro.services.InfiniteService;
import com.syretro.ui.OTPActivity;

import org.json.JSONObject;

public class CreateUserAPIHelper implements Result {

    private static final String TAG = "CreateUserAPIHelper";

    private SharedPreferences sharedPreferences;
    private Context context;
    private Handler handler;

    public CreateUserAPIHelper() {

    }

    /**
     * Saves the context and handler in fields, because the asynchronous callbacks need them later.
     */
    public void sendData(@NonNull Context context, @NonNull Handler handler, boolean sendOTP) {

        this.context = context;
        this.handler = handler;
        sharedPreferences = context.getSharedPreferences("OK_PREF", Context.MODE_PRIVATE);

        String phoneNo = sharedPreferences.getString("MY_PHONE_NUMBER_WITHOUT_CODE", "");
        String countryCode = sharedPreferences.getString("MY_COUNTRY_CODE", "91");
        String regID = sharedPreferences.getString("MY_GCM_REG_ID", "");

        // The registration ID is passed in both the first and the last argument positions.
        User data = new User(regID,phoneNo,countryCode,regID);
        // 0 is false
        if(!sendOTP) {
            // The server gets the OTP flag as the string "0" or "1", not as a boolean.
            data.setSendOTP("0");
        }
        else{
            data.setSendOTP("1");
        }
        // With no stored phone number, no request is sent and neither callback ever runs.
        if(!phoneNo.isEmpty()) {
            APIImpl api = new APIImpl(context);
            api.createUser(data, this);
        }

    }

    @Override
    public void onSuccess(JSONObject response) {

        try {
            // This flag is written before the uid is read. A response without "uid" leaves it
            // true, throws at the next line and goes to createUserError.
            sharedPreferences.edit().putBoolean("SENT_TOKEN_TO_SERVER", true).apply();
            String uid = response.getString("uid");
            sharedPreferences.edit().putString("MY_UID", uid).apply();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            // The uid is also stored in the default preferences, and the service check below reads
            // it from there.
            sp.edit().putString("MY_UID",uid).apply();
            Log.d(TAG, "GCM Reg ID received by server. uid  = " + uid + " ,reponse = " + response.toString());


            // Start the InfiniteService only when a uid is present and it is not running yet.
            ServiceStatus serviceStatus = new ServiceStatus(context);

            String UID = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("MY_UID", "");
            if(!UID.isEmpty()) {

                // Checking first keeps a second copy of InfiniteService from being started when
                // one is already running.
                if(!serviceStatus.isMyServiceRunning(InfiniteService.class)) {
                    Intent i = new Intent(context.getApplicationContext(), InfiniteService.class);
                    context.startService(i);
                    Log.d("SYRETRO123", "InfiniteService started post user registration");
                }
            }

        } catch (Exception e) {
            createUserError();
            Log.d(TAG, "Result.onSuccess callback exception thrown = " + e.toString());
        }

    }

    @Override
    public void onError(Object error) {

        createUserError();
        Log.d(TAG, "Result.onError callback called = " + error.toString());
    }

    private void createUserError() {
        // This is an exact class match, so a subclass of OTPActivity takes the toast path. The
        // cast below works only when the context really is that activity.
        if(context.getClass().equals(OTPActivity.class)){
            ((OTPActivity) context).getOtpError();
        }else{
            // The toast is posted through the caller's handler, so it runs on that handler's
            // looper thread rather than on the callback's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context , context.getString(R.string.onboarding_verify_error), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
