/*
 * Checks a phone number and one-time code against the server. doInBackground calls verifyOTP,
 * which sends a GET request and reads the body. A body equal to "VALID_USER", ignoring case, calls
 * finishThisActivity with the code, any other body calls invalidOTP, and any exception calls
 * verifyError. Each outcome leaves a Mint breadcrumb. The activity methods are called from the
 * AsyncTask's background thread.
 */
package com.syretro.net;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.syretro.helpers.PhoneNumberHelper;
import com.syretro.server.api.Config;
import com.syretro.ui.OTPActivity;
import com.splunk.mint.Mint;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class VerifyOTPAsync extends AsyncTask<String, Void, String> {

    OTPActivity _otpActivity;
    String _ph, _otp;

    private static final String TAG = "VerifyOTPAsync";
    /**
     * The request code passed with the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public VerifyOTPAsync(OTPActivity activity, String ph, String otp) {
        _otpActivity = activity;
        _ph = PhoneNumberHelper.getOnlyNumber(ph);
        _otp = otp;
    }

    public void verifyOTP() {

        try {

            // A JVM-wide system property, so it turns off HTTP keep-alive for the whole process,
            // not just this request.
            System.setProperty("http.keepAlive", "false");

            HttpClient client = new DefaultHttpClient();
            // The code is sent as given; the phone number was already reduced by getOnlyNumber in
            // the constructor.
            HttpGet get = new HttpGet(Config.resolve("http://203.0.113.10:8080/verifyotp") + "?ph=" + _ph + "&otp=" + _otp);
            HttpResponse resp = client.execute(get);

            // On a null response only a breadcrumb is left; the activity receives no callback.
            if (resp != null) {
                Mint.leaveBreadcrumb("VerifyOTPAsync: httpResponse is not null");
                String responseBody = EntityUtils.toString(resp.getEntity());
                Log.d("NEER", "resp =" + resp.getStatusLine().getReasonPhrase());
                Log.d("NEER", "responseBody =" + responseBody);
                // The whole body is compared, so a body with surrounding whitespace or extra text
                // counts as invalid.
                if (responseBody.equalsIgnoreCase("VALID_USER")) {
                    _otpActivity.finishThisActivity(_otp);
                    Mint.leaveBreadcrumb("VerifyOTPAsync: is valid user");
                } else {
                    _otpActivity.invalidOTP();
                    Mint.leaveBreadcrumb("VerifyOTPAsync: invalid OTP");
                }
            } else {
                Mint.leaveBreadcrumb("VerifyOTPAsync: httpResponse is null");
            }

        } catch (Exception e1) {
            e1.printStackTrace();
            Log.d("NEER", "verifyOTP err = " + e1.getMessage());
            _otpActivity.verifyError();
            Mint.leaveBreadcrumb("VerifyOTPAsync: verifyOTP() exception caught with details - " + e1.toString());
        }

    }

    @Override
    protected String doInBackground(String... params) {
        verifyOTP();
        return null;
    }

    /**
     * Returns true only on ConnectionResult.SUCCESS. Otherwise it shows the resolution dialog when
     * the error is user-resolvable, or logs that the device is unsupported, and returns false in
     * both cases.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(_otpActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(_otpActivity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

}
