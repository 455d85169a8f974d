/*
 * Converts fixed pixel sizes drawn for a 1440 by 2560 reference screen into pixel sizes for the
 * device's default display. initiliaze reads the display metrics and builds a width ratio and a
 * height ratio. It multiplies each reference size by one of the two ratios and stores the result
 * in a static field, which the getters simply return. Every getter returns 0 until initiliaze has
 * run with an Activity, and isInitialized reports whether it has.
 */
package com.syretro.ui.design;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ContactsDesign {
    /**
     * Reference screen in pixels that the constants below were measured on; the device size
     * divided by these gives the two scale ratios.
     */
    static final int WIDTH = 1440 ;
    static final int HEIGHT = 2560 ;

    static final int BACK_ARROW_W = 64;
    static final int BACK_ARROW_H = 66;
    static final int HORIZONTAL_MARGIN = 80;
    static final int TITLE_H = 72;
    static final int HEADER_H = 222;
    static final int ROW_HEIGHT = 340;
    static final int PROGRESS_BAR_HEIGHT = 20;
    static final int PROFILE_PIC_HEIGHT = 200;
    static final int TAB_BOTTOM_STRIP_HEIGHT = 12;
    static final int OK_LOGO_HEIGHT = 64;
    static final int TAB_TITLE_TEXT_HEIGHT = 44;
    static final int TAB_GAP = 64;

    static final int CIRCLED_PLUS_SIZE = 80;
    static final int PLUS_WIDTH = 56;
    static final int REPLAY_ICON_WIDTH = 72;
    static final int LOADING_COUNT_TEXT_HEIGHT = 80;
    static final int CIRCULAR_PROGRESS_BAR_SIZE = 320;

    static final int SECTION_HEADER_TEXT_SIZE = 40;


    /**
     * Device display size in pixels as read by the last initiliaze call; 0 before that.
     */
    static int screenWidth ;
    static int screenHeight ;

    /**
     * Scaled sizes in device pixels, written only by initiliaze and read through the getters.
     */
    static int backArrowWidth;
    static int backArrowHeight;
    static int headerHeight;
    static int horizontalMargin;
    static int titleTextHeight;
    static int rowHeight;
    static int progressBarHeight;
    static int profilePicHeight;
    static int tabBottomStripHeight;
    static int tabGap;
    static int okLogoHeight;
    static int tabTitleTextHeight;
    static int plusWidth;
    static int circledPlusSize;
    static int replayIconWidth;
    static int loadingCountTextHeight;
    static int circularProgressBarSize;
    static int sectionHeaderTextSize;


    // scales each reference design size to the current screen
    public static void initiliaze(Activity act) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Metrics are taken once, at call time; if the screen rotates or changes, every stored
        // size keeps its old value until initiliaze runs again.
        act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;

        // Ratios are fixed-point integers times 10000, so the scaling stays in int arithmetic; a
        // 1080 by 1920 screen gives 1080*10000/1440 = 7500 and 1920*10000/2560 = 7500.
        int scaleUpWidth = screenWidth * 10000 / WIDTH;
        int scaleUpHeight = screenHeight * 10000 / HEIGHT;

        // Each size is reference size times ratio, divided by 10000 and truncated toward zero, so
        // with ratio 7500 the arrow width 64 becomes 48. Horizontal sizes use the width ratio and
        // vertical ones the height ratio, so on a screen whose aspect differs from 9:16 the two
        // groups scale by different amounts.
        backArrowWidth = (BACK_ARROW_W * scaleUpWidth)/10000;
        backArrowHeight=(BACK_ARROW_H * scaleUpHeight)/10000;
        titleTextHeight = (TITLE_H * scaleUpHeight)/10000;
        headerHeight= (HEADER_H * scaleUpHeight)/10000;
        horizontalMargin = (HORIZONTAL_MARGIN * scaleUpWidth)/10000;
        rowHeight = (ROW_HEIGHT * scaleUpHeight)/10000;
        progressBarHeight=(PROGRESS_BAR_HEIGHT * scaleUpHeight)/10000;
        profilePicHeight=(PROFILE_PIC_HEIGHT * scaleUpHeight)/10000;
        tabBottomStripHeight = (TAB_BOTTOM_STRIP_HEIGHT * scaleUpHeight)/10000;
        tabGap = (TAB_GAP * scaleUpWidth)/10000;
        okLogoHeight = (OK_LOGO_HEIGHT * scaleUpHeight)/10000;
        tabTitleTextHeight = (TAB_TITLE_TEXT_HEIGHT * scaleUpHeight)/10000;
        plusWidth = (PLUS_WIDTH * scaleUpWidth)/10000;
        replayIconWidth = (REPLAY_ICON_WIDTH * scaleUpWidth)/10000;
        loadingCountTextHeight = (LOADING_COUNT_TEXT_HEIGHT * scaleUpHeight)/10000;
        circularProgressBarSize = (CIRCULAR_PROGRESS_BAR_SIZE * scaleUpWidth)/10000;
        sectionHeaderTextSize = (SECTION_HEADER_TEXT_SIZE * scaleUpHeight)/10000;
        // The circled plus follows the height ratio while plusWidth follows the width ratio, so
        // their proportion shifts when the screen's aspect differs from the reference.
        circledPlusSize = (CIRCLED_PLUS_SIZE * scaleUpHeight)/10000;

        // Set last, after every size field has been written.
        isInitialized = true;
    }

    /**
     * Although it is declared after initiliaze, it is set to false when the class initializes,
     * before any static method can run.
     */
    static boolean isInitialized =  false;

    public static boolean isInitialized() {
        return isInitialized;
    }

    public static int getBackArrowWidth() {
        return backArrowWidth;
    }
    public static int getBackArrowHeight() {
        return backArrowHeight;
    }
    public static int getTitleTextHeight() {
        return titleTextHeight;
    }
    public static int getHeaderHeight()    { return headerHeight; }
    public static int getHorizontalMargin() {
        return horizontalMargin;
    }
    public static int getRowHeight() {
        return rowHeight;
    }
    public static int getProgressBarHeight() {
        return progressBarHeight;
    }
    public static int getProfilePicHeight() {
        return profilePicHeight;
    }
    public static int getTabBottomStripHeight() {
        return tabBottomStripHeight;
    }
    public static int getTabGap() {
        return tabGap;
    }
    public static int getOkLogoHeight() {
        return okLogoHeight;
    }
    public static int getTabTitleTextHeight() {
        return tabTitleTextHeight;
    }
    /**
     * Not precomputed or scaled from the reference: a quarter of the current screen width, so
     * 1080/4 = 270. Integer division drops any remainder, and the result is 0 before initiliaze.
     */
    public static int getTabWidth() {
        return (screenWidth / 4);
    }
    public static int getPlusWidth() {
        return plusWidth;
    }
    public static int getReplayIconWidth() {
        return replayIconWidth;
    }
    public static int getLoadingCountTextHeight() {
        return loadingCountTextHeight;
    }
    public static int getCircularProgressBarSize(){ return circularProgressBarSize ;}
    public static int getSectionHeaderTextSize() {
        return sectionHeaderTextSize;
    }
    public static int getCircledPlusSize() { return circledPlusSize; }
    public static int getScreenWidth() { return screenWidth; }
    public static int getScreenHeight() { return screenHeight; }

}
