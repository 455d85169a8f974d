package com.syretro.helpers;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows a toast on the activity's UI thread, so callers on any thread can use it.
 */
public class ToastHelper {

    public static void showShortMessage(Activity activity, String message) {
        show(activity, message, Toast.LENGTH_SHORT);
    }

    public static void showLongMessage(Activity activity, String message) {
        show(activity, message, Toast.LENGTH_LONG);
    }

    private static void show(final Activity activity, final String message, final int duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, duration).show();
            }
        });
    }
}
