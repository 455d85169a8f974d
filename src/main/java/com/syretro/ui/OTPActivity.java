/*
 * Requests an OTP as soon as the screen is created, then waits for the verify button, which sends
 * the typed code with the stored user id and GCM registration id. The API answers through the
 * Result callbacks, and every screen or settings effect is posted with runOnUiThread. On success
 * the code is stored and RESULT_OK goes back to MainActivity, which moves to the next step. A
 * failure only shows a toast and leaves the screen open for another attempt.
 */
package com.syretro.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syretro.R;
import com.syretro.analytics.GoogleAnalyticsHelper;
import com.syretro.config.OKConfig;
import com.syretro.helpers.CreateUserAPIHelper;
import com.syretro.server.api.APIImpl;
import com.syretro.server.api.Result;
import com.syretro.ui.design.LogoBannerDesign;
import com.syretro.ui.design.OTPDesign;

import org.json.JSONObject;

/**
 * Has the server send an OTP to the number given on the phone number screen, then verifies the
 * code the user enters. A verified code is stored as OTP, beside the token the server returns.
 */
public class OTPActivity extends AppCompatActivity implements Result {
    public static boolean LOG_ON = true;
    static final String TAG = "OTPActivity";

    private EditText otpET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        otpET = (EditText) findViewById(R.id.otp);
        // Design sizes are static and computed only when not yet initialized, so later screens
        // reuse them.
        if (!OTPDesign.isInitialized())
            OTPDesign.initiliaze(this);
        if (!LogoBannerDesign.isInitialized())
            LogoBannerDesign.initiliaze(this);
        // Needs the layout set and otpET found first, because it resizes views looked up by id.
        checkDesign();

        // the server makes an OTP for this number and sends it by SMS
        new CreateUserAPIHelper().sendData(this, new Handler(), true);
        GoogleAnalyticsHelper.sendScreenView(this, "Enter OTP");
    }

    public void checkDesign() {
        findViewById(R.id.logoImageView).getLayoutParams().width = LogoBannerDesign.getLogoSize();
        findViewById(R.id.logoImageView).getLayoutParams().height = LogoBannerDesign.getLogoSize();
        LinearLayout.LayoutParams lpLogo = (LinearLayout.LayoutParams) findViewById(R.id.logoImageView).getLayoutParams();
        // The logo is a square of the shared logo size, with the onboarding top padding above it
        // and the tagline padding below.
        lpLogo.setMargins(0, LogoBannerDesign.getTopOnboardingPadding(), 0, LogoBannerDesign.getTopTaglinePadding());
        ((TextView) findViewById(R.id.tag_line)).setTextSize(TypedValue.COMPLEX_UNIT_PX, LogoBannerDesign.getTagLineTextHeight());
        ((TextView) findViewById(R.id.phone_number_desc)).setTextSize(TypedValue.COMPLEX_UNIT_PX, OTPDesign.getPhoneNumberDescTextHeight());
        LinearLayout.LayoutParams lpDesc = (LinearLayout.LayoutParams) findViewById(R.id.phone_number_desc).getLayoutParams();
        lpDesc.setMargins(OTPDesign.getPhoneNumberDescPaddingLeft(), OTPDesign.getPhoneNumberDescPaddingTop(),
                OTPDesign.getPhoneNumberDescPaddingRight(), OTPDesign.getPhoneNumberDescPaddingBottom());
        findViewById(R.id.phone_number_txt_box).getLayoutParams().height = OTPDesign.getPhoneNumberTextBoxHeight();
        // The design classes give sizes in raw pixels, so text sizes use COMPLEX_UNIT_PX rather
        // than sp.
        otpET.setTextSize(TypedValue.COMPLEX_UNIT_PX, OTPDesign.getPhoneNumberTextHeight());
    }

    public void onVerifyClick(View view) {
        // Trimmed so stray spaces from typing or pasting are not sent; onSuccess trims the box the
        // same way when it saves the code.
        String otp = otpET.getText().toString().trim();
        new APIImpl(this).verifyOTP(otp, OKConfig.getParam(OKConfig.MY_UID), OKConfig.getParam(OKConfig.MY_GCM_REG_ID), this);
    }

    @Override
    public void onSuccess(JSONObject result) {
        finishThisActivity(otpET.getText().toString().trim());
    }

    /**
     * A reply of the server's means the code was wrong; anything else means it was not reached.
     */
    @Override
    public void onError(Object error) {
        if (LOG_ON) Log.d(TAG, "verify OTP error = " + error);
        // A JSONObject error is taken as the server's own reply, meaning a wrong code; any other
        // error gets the general verify message, and the user can press verify again.
        if (error instanceof JSONObject) {
            invalidOTP();
        } else {
            verifyError();
        }
    }

    public void finishThisActivity(final String otp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored before finishing, so MainActivity's nextStep finds OTP set and moves past
                // this screen.
                OKConfig.setParam(OKConfig.OTP, otp);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    public void invalidOTP() {
        showMessage(getString(R.string.onboarding_invalid_otp));
    }

    public void verifyError() {
        showMessage(getString(R.string.onboarding_verify_error));
    }

    public void getOtpError() {
        showMessage(getString(R.string.onboarding_verify_error));
    }

    /**
     * Posted to the UI thread so the error callbacks can call it from any thread.
     */
    private void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(OTPActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
