// Stand-in for the analytics Tracker (see GoogleAnalytics): each hit gets the tracker's current
// screen name and installer id, is logged, and is kept in hits.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<Map<String, String>> hits = new ArrayList<>();
    private final String trackingId;
    private String screenName;
    private String appInstallerId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setAppInstallerId(String appInstallerId) {
        this.appInstallerId = appInstallerId;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("tid", trackingId);
        hit.put("cd", screenName);
        hit.put("aiid", appInstallerId);
        hits.add(hit);
        Log.i("Tracker", "hit " + hit);
    }
}
