package com.syretro.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "MyInstanceIDLS";


    /**
     * Runs when the Instance ID token changes. The registration service fetches the new token and
     * sends it again.
     */
    @Override
    public void onTokenRefresh() {

        // Fetch updated Instance ID token and notify our app's server of any changes (if applicable).

        Intent intent = new Intent(this, GCMRegistrationService.class);
        startService(intent);
    }
}
