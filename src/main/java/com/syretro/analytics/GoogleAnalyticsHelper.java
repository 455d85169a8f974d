/*
 * Sends hits to Google Analytics through the one default Tracker that the application object
 * provides, for custom events, screen views and errors. Each method fetches that shared tracker,
 * sets its screen name, sends one hit and logs it at debug level. The event and error methods also
 * set the app installer id from OKConfig's stored MY_UID. Values set on a Tracker stay on it for
 * later hits, so one call's screen name and installer id carry into the next.
 */
package com.syretro.analytics;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.syretro.SyreTroApplication;
import com.syretro.beans.GAEvent;
import com.syretro.config.OKConfig;

public class GoogleAnalyticsHelper {

    public static final String TAG = "GATracker";

    /**
     * Sends one event hit through the application's shared default tracker; the context's
     * application object must be an SyreTroApplication or the cast throws ClassCastException.
     */
    public static void sendEvent(Context context, GAEvent event)
    {
        Tracker mTracker;
        SyreTroApplication application = (SyreTroApplication) context.getApplicationContext();
        mTracker = application.getDefaultTracker();
        // OKConfig must already hold a context here, and an unset MY_UID gives the empty string.
        mTracker.setAppInstallerId(OKConfig.getParam(OKConfig.MY_UID));

        mTracker.setScreenName(event.getScreenName());

        mTracker.send(new HitBuilders.EventBuilder().setCategory(event.getCategory()).setAction(event.getAction()).setLabel(event.getLabel()).build());

        Log.d(TAG, event.getScreenName() + "  - " + event.getCategory() + " - " + event.getAction() + " - " + event.getLabel() );
    }

    public static void sendScreenView(Context context, String screenName)
    {
        Tracker mTracker;
        SyreTroApplication application = (SyreTroApplication) context.getApplicationContext();
        mTracker = application.getDefaultTracker();
        // The installer id is not set here, so this hit carries whatever the last event or error
        // call left on the tracker.
        mTracker.setScreenName(screenName);

        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        Log.d(TAG, " Sending screen view - " + screenName );
    }

    public static void sendError(Context context, String activityName, String errorMsg)
    {
        Tracker mTracker;
        SyreTroApplication application = (SyreTroApplication) context.getApplicationContext();
        mTracker = application.getDefaultTracker();
        mTracker.setAppInstallerId(OKConfig.getParam(OKConfig.MY_UID));
        mTracker.setScreenName(activityName);
        // An error goes out as an event with the fixed category "Error", the message as its action
        // and no label.
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Error").setAction(errorMsg).build());
        Log.d(TAG, " Sending error msg on screen - " + activityName + " , msg - " +errorMsg );
    }
}
