/*
 * Holds shared static network settings: one OkHttpClient with 30-second connect, write and read
 * timeouts, the JSON, PNG and 3GPP media types, a Handler on the main looper, and the server
 * address. The address is fixed once when the class loads, so the syretro.host property must be
 * set before Config is first used.
 */
package com.syretro.server.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class Config {
    private static final String PROJ_ID="YOUR_PROJECT_ID";
    private static final String localServerAddress="http://192.168.0.109:8000";
    private static final String serverAddress=resolve("http://203.0.113.4");
    static final int numOfRetries = 3;
    /**
     * 30 * 1000 = 30000 ms, the same span as the client's 30-second timeouts.
     */
    static final int timeOut = 30*1000; // in milli Sec
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
    public static final MediaType AUDIO = MediaType.parse("video/3gpp");
    /**
     * Bound to the main looper, so runnables posted through it run on the Android main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Config instance = new Config();

    public Handler getHandler() {
        return handler;
    }

    private void Config(){

    }
    public static OkHttpClient getClient(){
        return client;
    }
    public static Config getInstance(){
        return instance;
    }

    public static String getServerAddress(){
        return serverAddress;
    }

    /**
     * The fixed addresses stay the defaults; the system property syretro.host, when set, puts
     * another host in place of theirs, such as this machine for runs and tests.
     */
    public static String resolve(String fixedAddress){
        String host = System.getProperty("syretro.host");
        return host == null ? fixedAddress : fixedAddress.replaceAll("203\\.0\\.113\\.\\d+", host);
    }

    public static String getProjId(){
        return PROJ_ID;
    }
}
