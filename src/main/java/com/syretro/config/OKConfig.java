/*
 * Stores app settings and flags as key-value pairs in the private "OK_PREF" SharedPreferences
 * file, through static getters and setters keyed by the string constants declared here. setContext
 * must run before any accessor, since each one calls getSharedPreferences on that static field and
 * a null field throws NullPointerException. Writes use commit, so each setter blocks until the
 * value is written. The auth token is read from a separate "OK_TALK" file, and the two server
 * values are resolved once when the class is initialized.
 */
package com.syretro.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.syretro.server.api.Config;

public class OKConfig {
	public static final String SUGGESTED_CONTACTS_LOADED_IN_CONTACT_MANAGER = "SUGGESTED_CONTACTS_LOADED_IN_CONTACT_MANAGER";
	public static final String OK_CONTACTS_IDS_SAVED = "OK_CONTACTS_IDS_SAVED";
	public static final String CONTACTS_LOADED_IN_LOCAL_DB = "CONTACTS_LOADED_IN_LOCAL_DB";
	public static final String CONTACTS_LOADED_IN_CONTACT_MANAGER = "CONTACTS_LOADED_IN_CONTACT_MANAGER";
	public static final String FIRST_TIME_TAPPING_TO_RECORD = "FIRST_TIME_TAPPING_TO_RECORD";
	public static final String APP_VERSION_CODE = "APP_VERSION_CODE";
	public static final String CONTACTS_CSV = "CONTACTS_CSV";
	public static final String SUGGESTED_CONTACTS_CSV = "SUGGESTED_CONTACTS_CSV";
	public static final String NON_THUMBNAIL_CONTACTS_CSV = "NON_THUMBNAIL_CONTACTS_CSV";
	public static final String FILTER_CSV = "FILTER_CSV";
	public static final String CONTACT_SYNC_JOB_ID = "CONTACT_SYNC_JOB_ID";
	public static final String TAP_TO_SEND_GUIDE_AUTO_REMOVED = "TAP_TO_SEND_GUIDE_AUTO_REMOVED";
    public static final String FIRST_TIME_SENDING_MESSAGE   = "FIRST_TIME_SENDING_MESSAGE";
    public static final String FIRST_TIME_SPEAKING_MESSAGE  = "FIRST_TIME_SPEAKING_MESSAGE";

    /**
     * Its value starts with PREFIX_AVTAR, so it shares that prefix's key space;
     * LAST_ASSIGNED_TILE_COLOR_INDEX likewise starts with PREFIX_TILE_COLOR.
     */
    public static final String LAST_ASSIGNED_AVTAR_INDEX = "avtar_last_assigned_index";

    public static final String PREFIX_AVTAR = "avtar_";
    public static final String PREFIX_TILE_COLOR = "tilecolor_";
    public static final String LAST_ASSIGNED_TILE_COLOR_INDEX = "tilecolor_last_assigned_color_index";

    //LOGIN RELATED CONSTATNTS
    public static final String FIRST_TIME_LOGGED_IN = "FIRST_TIME_LOGGED_IN";

	public static final String MY_GCM_REG_ID  = "MY_GCM_REG_ID";
	public static final String MY_UID = "MY_UID";
	public static final String MY_LANGUAGE = "MY_LANGUAGE";
	public static final String MY_NAME = "MY_NAME";
    public static final String MY_COUNTRY_CODE = "MY_COUNTRY_CODE";
	public static final String MY_PHONE_NUMBER = "MY_PHONE_NUMBER";
    public static final String MY_PHONE_NUMBER_WITHOUT_CODE = "MY_PHONE_NUMBER_WITHOUT_CODE";
    public static final String FIRST_TIME_REPLAY_BUTTON_VISIBLE = "FIRST_TIME_REPLAY_BUTTON_VISIBLE";
    public static final String ACCESS_KEY = "ACCESS_KEY";
    public static final String OTP = "OTP";
    public static final String CREATE_USER_API_REQUEST_MADE = "CREATE_USER_API_REQUEST_MADE";
    public static final String PREFIX_OKID = "OKID_";
    public static final String PREFIX_CONTACT_NAME = "CONTACT_NAME_";
    public static final String PREFIX_CONTACT_HAS_PIC = "CONTACT_HAS_PIC_";
    public static final String PREFIX_NO_OF_TIMES_CONTACTED = "NO_OF_TIMES_CONTACTED_";
    public static final String PREFIX_CONTACT_PHONE_AS_IN_PHONE_BOOK = "CONTACT_PHONE_AS_IN_PHONE_BOOK_";
    public static final String PREFIX_CONTACT_PROFILE_PIC = "CONTACT_PROFILE_PIC_";


	//SYRETRO auth params
	public static String accessToken = null;
	/**
	 * accessToken and expiresIn are plain static fields that are never persisted, so they hold
	 * only what is assigned at run time and reset when the process restarts.
	 */
	public static int expiresIn;

	public static String username="android-bookmarks";
	public static String password="PASSWORD_PLACEHOLDER";

	/**
	 * Every accessor shares this field, and the last Context passed to setContext stays referenced
	 * here.
	 */
	private static Context context;

	public OKConfig() {
	}

	public static void setContext(Context ctx)
	{
		context = ctx;
	}
	public static Context getContext()
	{
		return context;
	}

	public static void setParam(String key, String val)
	{
		SharedPreferences pref = context.getSharedPreferences("OK_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, val);
		// commit writes synchronously and returns whether it succeeded, and that result is dropped
		// here.
		editor.commit();
	}

	public static String getParam(String key)
	{
		SharedPreferences pref = context.getSharedPreferences("OK_PREF", Context.MODE_PRIVATE);
		// An unset key gives "", and a key stored as an int or boolean makes getString throw
		// ClassCastException.
		return pref.getString(key, "");
	}

	public static int getIntParam(String key)
	{
		SharedPreferences pref = context.getSharedPreferences("OK_PREF", Context.MODE_PRIVATE);
		// -1 marks an unset key, so a stored -1 cannot be told apart from no value.
		return pref.getInt(key,-1);
	}

	public static boolean getBooleanParam(String key, boolean defValue)
	{
		SharedPreferences pref = context.getSharedPreferences("OK_PREF", Context.MODE_PRIVATE);
		return pref.getBoolean(key,defValue);
	}

	public static void setBooleanParam(String key, boolean val)
	{
		SharedPreferences pref = context.getSharedPreferences("OK_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(key, val);
		editor.commit();
	}

	public static void setIntParam(String key, int val)
	{
		SharedPreferences pref = context.getSharedPreferences("OK_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(key, val);
		editor.commit();
	}

	//To access OK token from anywhere within the app
	public static String getAuthToken()
	{
		// This reads "token" from the "OK_TALK" file rather than OK_PREF, so setParam("token",
		// ...) does not change what it returns; an unset token gives "".
		SharedPreferences pref = context.getSharedPreferences("OK_TALK", Context.MODE_PRIVATE);
		String authToken = pref.getString("token", "");
		return authToken;
	}

	public static SharedPreferences.Editor getSharedPrefEditor()
	{
		SharedPreferences pref = context.getSharedPreferences("OK_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// The editor comes back uncommitted, so changes take effect only after the caller calls
		// commit or apply.
		return editor;
	}

    /**
     * Both values are static finals, so Config.resolve runs once during class initialization and
     * does not depend on setContext.
     */
    public static final String OKAPI_SERVER = Config.resolve("203.0.113.10");
    public static final String OKAPI_SERVER2 = Config.resolve("203.0.113.11");

}
