package com.syretro.beans;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Tells whether a service of this app is running, from the services the system reports.
 */
public class ServiceStatus {
    private Context context;

    public ServiceStatus(Context context) {
        this.context = context;
    }

    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
