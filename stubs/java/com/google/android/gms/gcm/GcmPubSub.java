// Stand-in for GCM topic subscriptions (play-services-gcm): with no Google Play services app to
// tell, the subscriptions of this install are kept and logged.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class GcmPubSub {
    private static GcmPubSub instance;
    public final Set<String> topics = new LinkedHashSet<>();

    public static synchronized GcmPubSub getInstance(Context context) {
        if (instance == null) {
            instance = new GcmPubSub();
        }
        return instance;
    }

    public synchronized void subscribe(String token, String topic, Bundle extras) throws IOException {
        if (token == null || token.isEmpty() || !topic.startsWith("/topics/")) {
            throw new IOException("INVALID_PARAMETERS");
        }
        topics.add(topic);
        Log.i("GcmPubSub", "subscribed to " + topic);
    }
}
