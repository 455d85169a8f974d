package com.syretro.helpers;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The device ids, SIM states and first line number of the phone's one or two SIM slots. A value
 * the app may not read yet (READ_PHONE_STATE not granted) stays null.
 */
public class TelephonyInfo {

    private static TelephonyInfo telephonyInfo;
    private String imeiSIM1;
    private String imeiSIM2;
    private String phoneNoSIM1;
    private boolean isSIM1Ready;
    private boolean isSIM2Ready;
    private boolean isDualSIM;

    public static TelephonyInfo getInstance(Context context) {
        if (telephonyInfo == null) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            TelephonyInfo info = new TelephonyInfo();
            info.isDualSIM = manager.getPhoneCount() > 1;
            info.isSIM1Ready = manager.getSimState() == TelephonyManager.SIM_STATE_READY;
            info.isSIM2Ready = info.isDualSIM && manager.getSimState(1) == TelephonyManager.SIM_STATE_READY;
            try {
                info.imeiSIM1 = manager.getDeviceId(0);
                info.imeiSIM2 = info.isDualSIM ? manager.getDeviceId(1) : null;
                info.phoneNoSIM1 = manager.getLine1Number();
            } catch (SecurityException e) {
                // not allowed yet: the ids stay null and are read again on a later call
                return info;
            }
            telephonyInfo = info;
        }
        return telephonyInfo;
    }

    public String getImeiSIM1() {
        return imeiSIM1;
    }

    public String getImeiSIM2() {
        return imeiSIM2;
    }

    public String getPhoneNoSIM1() {
        return phoneNoSIM1;
    }

    public boolean isSIM1Ready() {
        return isSIM1Ready;
    }

    public boolean isSIM2Ready() {
        return isSIM2Ready;
    }

    public boolean isDualSIM() {
        return isDualSIM;
    }
}
