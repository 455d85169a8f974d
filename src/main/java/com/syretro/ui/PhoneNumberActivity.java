package com.syretro.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syretro.R;
import com.syretro.analytics.GoogleAnalyticsHelper;
import com.syretro.beans.GAEvent;
import com.syretro.config.OKConfig;
import com.syretro.helpers.PhoneNumberHelper;
import com.syretro.helpers.TelephonyInfo;
import com.syretro.ui.design.LogoBannerDesign;
import com.syretro.ui.design.PhoneNumberDesign;

/**
 * Collects a ten-digit number and returns it with the country code as the activity result.
 */
public class PhoneNumberActivity extends AppCompatActivity {
    public static boolean LOG_ON = false;
    public static boolean ANALYTICS_ON = true;

    private TextView countryCodeET;
    private EditText phoneNumberET;
    private ImageButton sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number);
        // The static flag is forced off on every create, whatever value it held before.
        LOG_ON = false;
        // The design values are computed once and reused. checkDesign reads them, so this must
        // come before it.
        if (!PhoneNumberDesign.isInitialized())
            PhoneNumberDesign.initiliaze(this);
        getPhoneNumbers();
        checkDesign();
        phoneNumberET = (EditText) findViewById(R.id.phone_number);
        countryCodeET = (TextView) findViewById(R.id.country_code);
        sendButton = (ImageButton) findViewById(R.id.send_button);
        phoneNumberET.requestFocus();
        phoneNumberET.setRawInputType(Configuration.KEYBOARD_12KEY);

        String countryCode = OKConfig.getParam("MY_COUNTRY_CODE");
        String phoneNumber = OKConfig.getParam("MY_PHONE_NUMBER");
        if (!phoneNumber.trim().isEmpty()) {
            // Show only the last ten digits of the stored number
            char[] tenDigits = new char[10];
            // Assumes the stored number has at least ten characters, otherwise getChars throws.
            // For "919876543210" (12 chars) it copies indices 2 to 11, giving "9876543210".
            int length = phoneNumber.length();
            phoneNumber.getChars(length - 10, length, tenDigits, 0);
            phoneNumberET.setText("");
            phoneNumberET.append(new String(tenDigits));
            // A stored number counts as complete, so the send button shows without waiting for
            // input.
            sendButton.setVisibility(View.VISIBLE);
            if (!countryCode.trim().isEmpty()) {
                countryCodeET.setText(countryCode);
            }

        }
        // Done or Next on the keyboard submits like the button. Returning false lets the default
        // editor action still run.
        phoneNumberET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                    onNextButtonClick(exampleView);
                }

                return false;
            }
        });

        phoneNumberET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is visible only at ten or more characters. This fires before
                // afterTextChanged trims the excess.
                if (s.length() < 10)
                    showSendButton(false);
                else
                    showSendButton(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Deleting inside afterTextChanged fires the watcher again, so each pass drops one
                // character past the tenth. A pasted 12-digit value loses index 10 twice and ends
                // at ten characters.
                if (s.length() > 10) {
                    s.delete(10, 11);
                }
            }
        });
        if (ANALYTICS_ON)
            GoogleAnalyticsHelper.sendScreenView(PhoneNumberActivity.this, "Enter Phone");
    }

    /**
     * Applies pixel sizes from the design helpers. Text sizes use COMPLEX_UNIT_PX, so the values
     * are raw pixels, not scaled sp.
     */
    public void checkDesign() {
        findViewById(R.id.logoImageView).getLayoutParams().width = LogoBannerDesign.getLogoSize();
        // The logo is kept square: its height copies the width just set.
        findViewById(R.id.logoImageView).getLayoutParams().height = findViewById(R.id.logoImageView).getLayoutParams().width;
        LinearLayout.LayoutParams lpLogo = (LinearLayout.LayoutParams) findViewById(R.id.logoImageView).getLayoutParams();
        lpLogo.setMargins(0, LogoBannerDesign.getTopOnboardingPadding(), 0, LogoBannerDesign.getTopTaglinePadding());
        ((TextView) findViewById(R.id.tag_line)).setTextSize(TypedValue.COMPLEX_UNIT_PX, LogoBannerDesign.getTagLineTextHeight());
        ((TextView) findViewById(R.id.phone_number_desc)).setTextSize(TypedValue.COMPLEX_UNIT_PX, PhoneNumberDesign.getPhoneNumberDescTextHeight());

        LinearLayout.LayoutParams lpPhoneNumberDesc = (LinearLayout.LayoutParams) findViewById(R.id.phone_number_desc).getLayoutParams();
        lpPhoneNumberDesc.setMargins(PhoneNumberDesign.getPhoneNumberDescPaddingLeft(), PhoneNumberDesign.getPhoneNumberDescPaddingTop(),
                PhoneNumberDesign.getPhoneNumberDescPaddingRight(), PhoneNumberDesign.getPhoneNumberDescPaddingBottom());
        findViewById(R.id.phone_number_txt_box).getLayoutParams().height = PhoneNumberDesign.getPhoneNumberTextBoxHeight();
        findViewById(R.id.country_flag).getLayoutParams().width = PhoneNumberDesign.getFlagWidth();
        findViewById(R.id.country_flag).getLayoutParams().height = PhoneNumberDesign.getFlagHeight();
        RelativeLayout.LayoutParams lpFlag = (RelativeLayout.LayoutParams) findViewById(R.id.country_flag).getLayoutParams();
        lpFlag.setMargins(PhoneNumberDesign.getFlagPaddingLeft(), PhoneNumberDesign.getFlagPaddingTop(),
                PhoneNumberDesign.getFlagPaddingRight(), PhoneNumberDesign.getFlagPaddingBottom());
        ((TextView) findViewById(R.id.country_code)).setTextSize(TypedValue.COMPLEX_UNIT_PX, PhoneNumberDesign.getPhoneNumberTextHeight());
        ((TextView) findViewById(R.id.phone_number)).setTextSize(TypedValue.COMPLEX_UNIT_PX, PhoneNumberDesign.getPhoneNumberTextHeight());
        RelativeLayout.LayoutParams lpSendButton = (RelativeLayout.LayoutParams) findViewById(R.id.send_button).getLayoutParams();
        // The send button reuses the flag's horizontal margins, with no vertical margin.
        lpSendButton.setMargins(PhoneNumberDesign.getFlagPaddingLeft(), 0, PhoneNumberDesign.getFlagPaddingRight(), 0);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_phone_number, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showSendButton(boolean show) {
        if (show) {
            sendButton.setVisibility(View.VISIBLE);
        } else {
            sendButton.setVisibility(View.INVISIBLE);
        }
    }

    private void getPhoneNumbers() {
        isDualSimOrNot();

        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(this);
        telephonyInfo.getImeiSIM1();
        telephonyInfo.getImeiSIM2();
    }

    private void isDualSimOrNot() {

        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(this);

        String imeiSIM1 = telephonyInfo.getImeiSIM1();
        String imeiSIM2 = telephonyInfo.getImeiSIM2();

        boolean isSIM1Ready = telephonyInfo.isSIM1Ready();
        boolean isSIM2Ready = telephonyInfo.isSIM2Ready();

        boolean isDualSIM = telephonyInfo.isDualSIM();

        if (LOG_ON) Log.i("Dual = ", " IME1 : " + imeiSIM1 +
                "\n IME2 : " + imeiSIM2 +
                "\n PHONE1 : " + telephonyInfo.getPhoneNoSIM1() +
                "\n IS DUAL SIM : " + isDualSIM +
                "\n IS SIM1 READY : " + isSIM1Ready +
                "\n IS SIM2 READY : " + isSIM2Ready + "\n");
    }

    public void onNextButtonClick(View view) {

        String countryCode = countryCodeET.getText().toString().trim();
        String onlyPhoneNumber = phoneNumberET.getText().toString().trim();
        // The combined value is the country code followed by the typed digits, passed through
        // getOnlyNumber.
        String phoneNumber = PhoneNumberHelper.getOnlyNumber(countryCode + onlyPhoneNumber);

        // Accepted only when the field is non-empty and parseContact returns non-null. Otherwise
        // an event is logged, a toast is shown and the screen stays open.
        if (phoneNumberET.getText().length() > 0 && PhoneNumberHelper.parseContact(onlyPhoneNumber, countryCode) != null) {


            Intent intent = new Intent();
            intent.putExtra("INTENT_PARAM_PHONE_NUMBER", phoneNumber);
            // The trimmed country code is also returned on its own, apart from the combined
            // number.
            intent.putExtra("INTENT_PARAM_COUNTRY_CODE", countryCodeET.getText().toString().trim());
            setResult(RESULT_OK, intent);
            finish();


        } else {
            if (ANALYTICS_ON) {
                GAEvent gaEvent = new GAEvent();
                gaEvent.setScreenName("Enter Phone");
                gaEvent.setCategory("Proceed to OTP");
                gaEvent.setAction("Invalid Number");
                gaEvent.setLabel(phoneNumberET.getText().toString());
                GoogleAnalyticsHelper.sendEvent(PhoneNumberActivity.this, gaEvent);
            }
            Toast.makeText(this, "Please enter correct phone number", Toast.LENGTH_SHORT).show();
        }

    }

    public void getSMS() {

        Uri message = Uri.parse("content://sms/inbox");
        ContentResolver cr = getContentResolver();

        Cursor c = cr.query(message, null, null, null, null);

        if (c.moveToFirst()) {
            do {
                String msgData = "";
                for (int idx = 0; idx < c.getColumnCount(); idx++) {
                    msgData += " " + c.getColumnName(idx) + ":" + c.getString(idx);
                }
            } while (c.moveToNext());
        }


    }

    /**
     * Every finish, including after a valid number, plays the slide transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("BACK_PRESSED", true);
        // Back also returns RESULT_OK. The caller must tell it apart from a submitted number by
        // the BACK_PRESSED extra, not by the result code.
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

}
