/*
 * Scales the phone-number screen's text box, description text and paddings, and the flag with its
 * paddings, from a 720 by 1280 reference to the default display. initiliaze reads the display
 * metrics, computes separate width and height ratios and stores each scaled pixel size in a static
 * field. The getters only return these fields, so every one reads 0 until initiliaze has run.
 * Horizontal paddings and widths scale with width, while vertical paddings and text heights scale
 * with height.
 */
package com.syretro.ui.design;

import android.app.Activity;
import android.util.DisplayMetrics;

public class PhoneNumberDesign {

    static final int HEIGHT = 1280;
    static final int WIDTH = 720;

    static final int PHONE_NUMBER_TEXT_BOX_HEIGHT = 110;
    static final int PHONE_NUMBER_DESC_TEXT_HEIGHT = 28;
    static final int PHONE_NUMBER_DESC_PADDING_TOP = 144;
    static final int PHONE_NUMBER_DESC_PADDING_BOTTOM = 28;
    static final int PHONE_NUMBER_DESC_PADDING_LEFT = 140;
    static final int PHONE_NUMBER_DESC_PADDING_RIGHT = 140;
    static final int PHONE_NUMBER_TEXT_HEIGHT = 42;

    static final int FLAG_HEIGHT = 40;
    static final int FLAG_WIDTH = 60;
    static final int FLAG_PADDING_LEFT = 32;
    static final int FLAG_PADDING_TOP = 32;
    static final int FLAG_PADDING_RIGHT = 32;
    static final int FLAG_PADDING_BOTTOM = 32;


    //Layout dimensions
    static int screenHeight;
    /**
     * Together with screenHeight, the display size captured by the most recent initiliaze call.
     */
    static int screenWidth;


    //Element dimensions
    static int phoneNumberTextBoxHeight;
    /**
     * Scaled sizes in device pixels; only initiliaze writes them.
     */
    static int phoneNumberDescPaddingTop;
    static int phoneNumberDescPaddingBottom;
    static int phoneNumberDescPaddingLeft;
    static int phoneNumberDescPaddingRight;
    static int phoneNumberDescTextHeight;
    static int flagWidth;
    static int flagHeight;
    static int flagPaddingLeft;
    static int flagPaddingTop;
    static int flagPaddingRight;
    static int flagPaddingBottom;
    static int phoneNumberTextHeight;



    // scales each reference design size to the current screen
    public static void initiliaze(Activity act) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;

        // Fixed-point ratios times 10000, truncated. A 720 by 1520 screen gives a width ratio of
        // 10000 and a height ratio of 1520*10000/1280 = 11875.
        int scaleUpWidth = screenWidth * 10000 / WIDTH;
        int scaleUpHeight = screenHeight * 10000 / HEIGHT;

        // The text box height is scaled by the width ratio: on that screen it stays 110, while the
        // top padding grows to 144*11875/10000 = 171.
        phoneNumberTextBoxHeight = (PHONE_NUMBER_TEXT_BOX_HEIGHT * scaleUpWidth)/10000;
        phoneNumberDescPaddingLeft=(PHONE_NUMBER_DESC_PADDING_LEFT * scaleUpWidth)/10000;
        phoneNumberDescPaddingTop=(PHONE_NUMBER_DESC_PADDING_TOP * scaleUpHeight)/10000;
        phoneNumberDescPaddingRight = (PHONE_NUMBER_DESC_PADDING_RIGHT * scaleUpWidth)/10000;
        phoneNumberDescPaddingBottom = (PHONE_NUMBER_DESC_PADDING_BOTTOM * scaleUpHeight)/10000;
        phoneNumberDescTextHeight = (PHONE_NUMBER_DESC_TEXT_HEIGHT * scaleUpHeight)/10000;
        // Width and height of the flag take different ratios, so its 60:40 shape holds only at the
        // reference aspect; on the 720 by 1520 screen it is 60 by 47, with 47.5 truncated.
        flagWidth=(FLAG_WIDTH * scaleUpWidth)/10000;
        flagHeight = (FLAG_HEIGHT * scaleUpHeight)/10000;
        flagPaddingLeft=(FLAG_PADDING_LEFT * scaleUpWidth)/10000;
        flagPaddingTop = (FLAG_PADDING_TOP * scaleUpHeight)/10000;
        flagPaddingRight = (FLAG_PADDING_RIGHT * scaleUpWidth)/10000;
        flagPaddingBottom = (FLAG_PADDING_BOTTOM * scaleUpHeight)/10000;
        phoneNumberTextHeight = (PHONE_NUMBER_TEXT_HEIGHT * scaleUpHeight)/10000;

        // Set last, once every size field holds its scaled value.
        isInitialized = true;
    }

    /**
     * Given false at class initialization, before any static method runs, despite being declared
     * below initiliaze.
     */
    static boolean isInitialized =  false;

    public static boolean isInitialized() {
        return isInitialized;
    }

    public static int getPhoneNumberTextBoxHeight() { return phoneNumberTextBoxHeight; }
    public static int getPhoneNumberDescPaddingTop() { return phoneNumberDescPaddingTop; }
    public static int getPhoneNumberDescPaddingLeft() { return phoneNumberDescPaddingLeft; }
    public static int getPhoneNumberDescPaddingRight() { return phoneNumberDescPaddingRight; }
    public static int getPhoneNumberDescPaddingBottom() { return phoneNumberDescPaddingBottom; }
    public static int getPhoneNumberDescTextHeight() { return phoneNumberDescTextHeight; }
    public static int getFlagWidth() { return flagWidth; }
    public static int getFlagHeight() { return flagHeight; }
    public static int getFlagPaddingLeft() { return flagPaddingLeft; }
    public static int getFlagPaddingRight() { return flagPaddingRight; }
    public static int getFlagPaddingTop() { return flagPaddingTop; }
    public static int getFlagPaddingBottom() { return flagPaddingBottom; }
    public static int getPhoneNumberTextHeight() { return phoneNumberTextHeight; }
}
