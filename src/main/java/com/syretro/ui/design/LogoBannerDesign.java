/*
 * Scales the logo, tagline text and onboarding paddings from a 720 by 1280 reference screen to the
 * default display. initiliaze fills the static fields that the getters return, and each getter
 * returns 0 until initiliaze has run.
 */
package com.syretro.ui.design;

import android.app.Activity;
import android.util.DisplayMetrics;

public class LogoBannerDesign {
    static final int WIDTH = 720;
    static final int HEIGHT = 1280;

    static final int TOP_TAGLINE_PADDING = 14;
    static final int TOP_ONBOARDING_PADDING = 247;
    static final int LOGO_SIZE = 140;
    static final int TAG_LINE_TEXT_HEIGHT = 36;

    static int screenWidth ;
    static int screenHeight ;

    static int logoSize;
    static int tagLineTextHeight;
    static int topOnboardingPadding;
    static int topTaglinePadding;

    // scales each reference design size to the current screen
    public static void initiliaze(Activity act) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;

        // Fixed-point ratios times 10000. A 1080-pixel-wide screen gives 15000, so the logo
        // becomes 140*15000/10000 = 210 pixels. The logo scales by width, while the text and
        // paddings follow the height ratio.
        int scaleUpWidth = screenWidth * 10000 / WIDTH;
        int scaleUpHeight = screenHeight * 10000 / HEIGHT;

        logoSize = (LOGO_SIZE * scaleUpWidth)/10000;
        tagLineTextHeight = (TAG_LINE_TEXT_HEIGHT * scaleUpHeight)/10000;
        topOnboardingPadding = (TOP_ONBOARDING_PADDING * scaleUpHeight)/10000;
        topTaglinePadding = (TOP_TAGLINE_PADDING * scaleUpHeight)/10000;

        isInitialized = true;
    }
    public static int getLogoSize() {
        return logoSize;
    }
    public static int getTagLineTextHeight() {
        return tagLineTextHeight;
    }
    public static int getTopOnboardingPadding() {
        return topOnboardingPadding;
    }
    public static int getTopTaglinePadding() {
        return topTaglinePadding;
    }

    static boolean isInitialized =  false;

    public static boolean isInitialized() {
        return isInitialized;
    }
}
