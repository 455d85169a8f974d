/*
 * Created once per process, before any activity; it gives OKConfig its context and registers
 * itself for activity lifecycle callbacks. The resume and pause callbacks keep a static reference
 * to whichever activity is in front, which the static getter reads. The MQTT client and its
 * connected flag are only stored here for other code to set and read.
 */
package com.syretro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.syretro.config.OKConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;

/**
 * Holds what the whole app shares: the settings context, the analytics tracker, the MQTT client
 * that InfiniteService connects, and which activity is in front.
 */
public class SyreTroApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Static so the static getter can read it without an instance; it holds at most one activity
     * and is cleared on pause.
     */
    private static Activity foregroundActivity;
    private Tracker tracker;
    private MqttClient mqttClient;
    private boolean isMqttConnected = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity is created, since MainActivity reads settings in its onCreate.
        OKConfig.setContext(this);
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Synchronized so concurrent first calls create a single tracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("UA-SYRETRO-1");
        }
        return tracker;
    }

    public MqttClient getMqttClient() {
        return mqttClient;
    }

    public void setMqttClient(MqttClient mqttClient) {
        this.mqttClient = mqttClient;
    }

    public void setIsMqttConnected(boolean isMqttConnected) {
        this.isMqttConnected = isMqttConnected;
    }

    /**
     * The package of the resumed activity, or "" while none of the app's activities is in front.
     */
    public static String getForegrndActvtyPackageName(Context context) {
        // Read into a local once, so a pause on another thread can't null it between the check and
        // the call.
        Activity activity = foregroundActivity;
        return activity == null ? "" : activity.getPackageName();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        foregroundActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Compared first, so a late pause from an older activity doesn't clear a newer one that
        // has already resumed.
        if (foregroundActivity == activity) {
            foregroundActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
