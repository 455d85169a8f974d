package com.syretro.server.api.types;

/*
* Analytics of one sent message: the user, the app, the message length and its type
* */

public class MessageSent extends ActiveUserAnalytics {
    int msg_len;
    String type;

    public MessageSent(String userId, String os, String version, String mobileNo, int msg_len, String type) {
        super(userId, os, version, mobileNo);
        this.msg_len = msg_len;
        this.type = type;
    }

    public int getMsg_len() {
        return msg_len;
    }

    public String getType() {
        return type;
    }
}
