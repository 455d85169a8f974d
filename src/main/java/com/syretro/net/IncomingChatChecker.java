/*
 * Polls for pending incoming message files and downloads them one at a time.
 * startCheckingForIncomingChats schedules a task that asks the server for new names when the queue
 * _incomingChats is empty, and otherwise takes the oldest queued name. Names from
 * APIImpl.checkForPendingMessages are appended to the queue and the first one is downloaded at
 * once. downloadOldestChat removes the head and starts a DownloadFileAsync for it. The queue is
 * shared by the timer thread and whichever threads deliver the server callbacks.
 */
package com.syretro.net;

import android.app.Activity;
import android.util.Log;

import com.syretro.config.OKConfig;
import com.syretro.helpers.PhoneNumberHelper;
import com.syretro.server.api.APIImpl;
import com.syretro.server.api.Config;
import com.syretro.server.api.Result;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomingChatChecker {
	/**
	 * Gates every debug log in this class; off by default.
	 */
	public static boolean LOG_ON = false;
	static final int INTERVAL_IN_SECS = 2;
	
	/**
	 * FIFO of filenames from the server; index 0 is the oldest and is consumed by
	 * downloadOldestChat.
	 */
	ArrayList<String> _incomingChats = new ArrayList<String>();
	String _myPhoneNo;
	Activity _activity;
	
	public IncomingChatChecker(Activity activity, String myPhoneNo) {
		_myPhoneNo = myPhoneNo;
		_activity = activity;
	}

	/**
	 * Each call creates a new Timer thread: the first run is immediate (delay 0) and later runs
	 * follow every INTERVAL_IN_SECS*1000 = 2000 ms, so calling it twice doubles the polling.
	 */
	public void startCheckingForIncomingChats() {
		TimerTask myTask = new TimerTask() {
			@Override
			public void run() {
				if (LOG_ON)Log.d("NEER", "startCheckingForIncomingChats:" + _incomingChats.size());
				if (_incomingChats.size() == 0) {
					getNewFiles();
				}
				else {
					downloadOldestChat();
				}
			}
		};
 
		Timer myTimer = new Timer();
		myTimer.schedule(myTask, 0, INTERVAL_IN_SECS*1000);
	}
	
	public void getNewFiles() {
		getNewFilesNewServer();
	}

	public void getNewFilesNewServer() {
		new APIImpl(_activity).checkForPendingMessages(new Result() {
			@Override
			public void onSuccess(JSONObject result) {
				try {
					JSONArray array = result.getJSONArray("messages");
					// All names are queued before the first download starts, so with three names
					// one is taken now and the other two on the next two timer ticks.
					for(int i=0; i < array.length(); i++) {
						_incomingChats.add(array.getString(i));
					}
					if (array.length() > 0) {
						downloadOldestChat();
					}
				} catch (JSONException err) {
					if (LOG_ON)Log.d("NEER", "pending messages err = " + err.getMessage());
				}
			}

			@Override
			public void onError(Object error) {
				if (LOG_ON)Log.d("NEER", "pending messages err = " + error);
			}
		});
	}

	/**
	 * Alternative polling path that getNewFiles does not call: a GET with the receiver number, the
	 * stored phone number, the OTP and a bearer token, run on its own thread.
	 */
	public void getNewFilesOldServer() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				if (LOG_ON)Log.d("NEER", "running");
				try {
					String stringUrl = Config.resolve("http://203.0.113.10:8080/new") + "?receiver=" + PhoneNumberHelper.getOnlyNumber(_myPhoneNo) + "&ph=" + PhoneNumberHelper.getOnlyNumber(OKConfig.getParam("MY_PHONE_NUMBER")) + "&otp=" + OKConfig.getParam("OTP");
					StringBuilder response = new StringBuilder();
					URL url = new URL(stringUrl);
					HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
					httpconn.setRequestProperty("Authorization", "Bearer " + OKConfig.accessToken);
					// On a non-200 status the body stays empty, so new JSONArray("") throws and
					// the catch logs it.
					if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						BufferedReader input = new BufferedReader(new InputStreamReader(httpconn.getInputStream()), 8192);
						String strLine = null;
						while ((strLine = input.readLine()) != null) {
							response.append(strLine);
						}
						input.close();
					}
					String latestFile = response.toString();
					if (LOG_ON)Log.d("NEER", "latestFile = " + latestFile);

					JSONArray array = new JSONArray(latestFile);
					for(int i=0; i < array.length(); i++) {
						if (LOG_ON)Log.d("NEER", "s = " + array.getString(i));
						_incomingChats.add(array.getString(i));
					}
					
					if (array.length() > 0) {
						downloadOldestChat();
					}
				}catch(Exception err) {
					if (LOG_ON)Log.d("NEER", "latestFile err = " + err.getMessage());
				}
			}});
		t.start();
	}	
	
	public void downloadOldestChat()
	{
		try {
			// On an empty queue get(0) throws IndexOutOfBoundsException, which the catch below
			// logs.
			String filename = _incomingChats.get(0);
			// The name is dequeued before the credential check, so a name skipped for missing
			// credentials is not retried from this queue.
			_incomingChats.remove(0);
			File f = new File(filename);
			// Only a bare name resolved against the working directory is deleted; names with a
			// directory part or an absolute path are left alone.
			if (isPlainFileName(f) && f.exists()) {
				f.delete();
			}
			if (LOG_ON)Log.d("NEER", "before DownloadFileAsync");
			String ph = PhoneNumberHelper.getOnlyNumber(OKConfig.getParam("MY_PHONE_NUMBER"));
			String otp = OKConfig.getParam("OTP");
			// A missing or blank phone number or OTP skips the download.
			if ( ph == null || otp == null || ph.trim().length() == 0 || otp.trim().length() == 0){
			}
			else {
				new DownloadFileAsync(_activity, filename, ph, otp).execute("");
			}
		}catch(Exception err) {
			if (LOG_ON)Log.d("NEER", "downloadOldestChat err = " + err.getMessage());
		}
	}

	/**
	 * True only for a single relative path component other than "." and "..": "a.3gp" passes,
	 * "dir/a.3gp" fails because its parent is "dir", and "/a.3gp" fails as absolute.
	 */
	private static boolean isPlainFileName(File f) {
		String name = f.getPath();
		return !f.isAbsolute() && f.getParent() == null
				&& name.length() > 0 && !".".equals(name) && !"..".equals(name);
	}
}
