/*
 * Scales the message tile's thumbnails, halo, count bubble, tick, buttons and recording dots from
 * a 720 by 1280 reference screen to the default display. initiliaze reads the display width,
 * derives a fixed-point ratio and stores one scaled pixel size per element in a static field for
 * the getters to return. Each getter returns 0 until initiliaze has run.
 */
package com.syretro.ui.design;

import android.app.Activity;
import android.util.DisplayMetrics;

public class MessageTileDesign {
    static final int WIDTH = 720;
    static final int HEIGHT = 1280;

    //General Design sizes
    public static final float PROFILE_PIC_WHITE_OVERLAY_ALPHA = 0.78f;
    /**
     * Opacity fractions between 0 and 1, not pixel sizes; they are public and never scaled, so
     * they can be read before initiliaze.
     */
    public static final float LAST_INTERACTION_TIME_ALPHA = 0.55f;

    static final int THUMBNAIL_NORMAL = 115;
    static final int THUMBNAIL_RECORDING = 164;
    static final int THUMBNAIL_RECORDING_MARGIN = 9;
    static final int HALO = 278;
    static final int COUNT_BUBBLE_SIZE = 26;
    static final int SENT_MESSAGE_TICK_WIDTH = 45;
    static final int SENT_MESSAGE_TICK_HEIGHT = 45;
    static final int REPLAY_BUTTON = 29;
    static final int CANCEL_BUTTON_SIZE = 32;
    static final int RECORDING_DOT_SIZE = 18;
    static final int RECORDING_DOT_GAP = 9;


    /**
     * Device display size as read by the last initiliaze call.
     */
    static int screenWidth ;
    static int screenHeight ;

    static int thumbnailNormal;
    static int thumbnailRecording;
    static int thumbnailRecordingMargin;
    static int halo;
    static int countBubbleSize;
    static int sentMessageTickWidth;
    static int sentMessageTickHeight;
    static int replayButtonSize;
    static int cancelButtonSize;
    static int recordingDotSize;
    static int recordingDotGap;


    // scales each reference design size to the current screen
    public static void initiliaze(Activity act) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;

        // Ratios are fixed-point values times 10000; a 1080 by 1920 screen gives 15000 for both.
        int scaleUpWidth = screenWidth * 10000 / WIDTH;
        int scaleUpHeight = screenHeight * 10000 / HEIGHT;

        // Every element here, including the tick height, scales by the width ratio, so sizes keep
        // their proportions to each other and to the screen width whatever the screen height. At
        // ratio 15000 the halo is 278*15000/10000 = 417, and the normal thumbnail is
        // 115*15000/10000 = 172 after the half pixel is truncated.
        thumbnailNormal = (THUMBNAIL_NORMAL * scaleUpWidth)/10000;
        thumbnailRecording = (THUMBNAIL_RECORDING * scaleUpWidth)/10000;
        thumbnailRecordingMargin = (THUMBNAIL_RECORDING_MARGIN * scaleUpWidth)/10000;
        halo= (HALO * scaleUpWidth)/10000;
        countBubbleSize = (COUNT_BUBBLE_SIZE * scaleUpWidth)/10000;
        sentMessageTickWidth = (SENT_MESSAGE_TICK_WIDTH * scaleUpWidth)/10000;
        sentMessageTickHeight = (SENT_MESSAGE_TICK_HEIGHT * scaleUpWidth)/10000;
        replayButtonSize = (REPLAY_BUTTON * scaleUpWidth)/10000;
        cancelButtonSize = (CANCEL_BUTTON_SIZE * scaleUpWidth)/10000;
        recordingDotSize = (RECORDING_DOT_SIZE * scaleUpWidth)/10000;
        recordingDotGap = (RECORDING_DOT_GAP * scaleUpWidth)/10000;

        // Set only after every size field has been written.
        isInitialized = true;

    }

    public static int getThumbnailNormal() {
        return thumbnailNormal;
    }

    public static int getThumbnailRecording() {
        return thumbnailRecording;
    }

    public static int getThumbnailRecordingMargin() {
        return thumbnailRecordingMargin;
    }

    public static int getHalo() {
        return halo;
    }

    public static int getCountBubbleSize() {
        return countBubbleSize;
    }

    public static int getSentMessageTickWidth() {
        return sentMessageTickWidth;
    }

    public static int getSentMessageTickHeight() {
        return sentMessageTickHeight;
    }

    public static int getReplayButtonSize() {
        return replayButtonSize;
    }

    public static int getCancelButtonSize() {
        return cancelButtonSize;
    }

    public static int getRecordingDotSize() {
        return recordingDotSize;
    }

    public static int getRecordingDotGap() {
        return recordingDotGap;
    }

    static boolean isInitialized =  false;

    public static boolean isInitialized() {
        return isInitialized;
    }
}
