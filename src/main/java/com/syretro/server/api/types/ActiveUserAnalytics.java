package com.syretro.server.api.types;

/*
* Analytics of an active user: who, on which OS and app version, with which number
* */

public class ActiveUserAnalytics {
    String userId;
    String os;
    String version;
    String mobileNo;

    public ActiveUserAnalytics(String userId, String os, String version, String mobileNo) {
        this.userId = userId;
        this.os = os;
        this.version = version;
        this.mobileNo = mobileNo;
    }

    public String getUserId() {
        return userId;
    }

    public String getOs() {
        return os;
    }

    public String getVersion() {
        return version;
    }

    public String getMobileNo() {
        return mobileNo;
    }
}
