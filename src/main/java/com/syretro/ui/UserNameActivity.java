/*
 * Shows a one-field screen where the user types a name, stores it under the MY_NAME config key and
 * finishes with RESULT_OK. The enter button is visible only while the field holds text. The
 * keyboard's done or next action takes the same save path as the button. Layout sizes come from
 * LogoBannerDesign and PhoneNumberDesign, so PhoneNumberDesign is initialised before checkDesign
 * reads it. Back also finishes with RESULT_OK but adds a BACK_PRESSED extra, which is how a caller
 * can tell it apart from a saved name.
 */
package com.syretro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syretro.R;
import com.syretro.analytics.GoogleAnalyticsHelper;
import com.syretro.beans.GAEvent;
import com.syretro.config.OKConfig;
import com.syretro.ui.design.LogoBannerDesign;
import com.syretro.ui.design.PhoneNumberDesign;

/**
 * Activity used for entering the user's name
 */
public class UserNameActivity extends AppCompatActivity {

    /**
     * Static and public, so one assignment turns the screen-view and event calls off for every
     * instance of this activity.
     */
    public static boolean ANALYTICS_ON = true;

    private EditText nameET;
    private ImageButton enterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_name);

        nameET = (EditText) findViewById(R.id.enter_name);
        enterButton = (ImageButton) findViewById(R.id.enter_name_button);

        nameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, deletions included, so clearing the field hides the button
                // again; INVISIBLE keeps the button's layout space, so the field does not shift.
                if (s.length() > 0) {
                    enterButton.setVisibility(View.VISIBLE);
                } else {
                    enterButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The keyboard path saves the name only when the field holds text, as the enter button
        // does by being shown only then.
        nameET.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // If the action is a keyboard done/next button press
                if ((actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) && nameET.getText().length() > 0) {
                    onEnterClick(v);
                }
                // Returning false leaves the action unconsumed, so the keyboard's own handling
                // still runs after the name is saved.
                return false;
            }
        });

        // Must come before checkDesign, which reads the PhoneNumberDesign sizes.
        if (!PhoneNumberDesign.isInitialized()) {
            PhoneNumberDesign.initiliaze(this);
        }
        checkDesign();

        if (ANALYTICS_ON) {
            GoogleAnalyticsHelper.sendScreenView(this, "Name screen");
        }
    }

    /**
     * Sizes the logo as a square whose width and height both equal getLogoSize. Text sizes are
     * in pixels.
     */
    public void checkDesign() {
        findViewById(R.id.logoImageView).getLayoutParams().width = LogoBannerDesign.getLogoSize();
        // Copies the width assigned just above, so these two lines must stay in this order.
        findViewById(R.id.logoImageView).getLayoutParams().height = findViewById(R.id.logoImageView).getLayoutParams().width;
        // The cast holds only while the logo's parent in the layout is a LinearLayout.
        LinearLayout.LayoutParams lpLogo = (LinearLayout.LayoutParams) findViewById(R.id.logoImageView).getLayoutParams();
        lpLogo.setMargins(0, LogoBannerDesign.getTopOnboardingPadding(), 0, LogoBannerDesign.getTopTaglinePadding());

        TextView tagLine = (TextView) findViewById(R.id.tag_line);
        tagLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, LogoBannerDesign.getTagLineTextHeight());

        findViewById(R.id.phone_number_txt_box).getLayoutParams().height = PhoneNumberDesign.getPhoneNumberTextBoxHeight();

        TextView nameField = (TextView) findViewById(R.id.enter_name);
        nameField.setTextSize(TypedValue.COMPLEX_UNIT_PX, PhoneNumberDesign.getPhoneNumberTextHeight());
    }


    public void onEnterClick(View v) {
        // save the entered name and return to the previous activity

        if (ANALYTICS_ON) {
            GAEvent ga = new GAEvent();
            ga.setScreenName("Name screen");
            ga.setCategory("Name Entered");
            GoogleAnalyticsHelper.sendEvent(this, ga);
        }
        // The text is stored as typed, with no trimming, so a field holding only spaces passes the
        // length checks and is saved.
        OKConfig.setParam("MY_NAME", nameET.getText().toString());
        // The result must be set before finish so that the caller receives it.
        setResult(RESULT_OK);
        finish();

    }

    @Override
    public void onBackPressed() {
        if (ANALYTICS_ON) {
            GAEvent ga = new GAEvent();
            ga.setScreenName("Name screen");
            ga.setCategory("Back");
            GoogleAnalyticsHelper.sendEvent(this, ga);
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("BACK_PRESSED", true);
        // Set before super.onBackPressed, which finishes the activity. The caller gets RESULT_OK,
        // as for a saved name, and must check BACK_PRESSED; nothing is written to OKConfig on this
        // path.
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
    }
}
