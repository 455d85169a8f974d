// Stand-in for Google Analytics (play-services-analytics): the versions the registry serves send
// their hits through the Google Play services app, which this host has not. Trackers made here
// keep their hits in memory and log them.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
