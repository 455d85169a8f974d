/*
 * Asks the server which of a list of phone numbers are registered and passes the raw reply text to
 * the calling activity. doInBackground posts the list as a form field, puts the stored phone
 * number and OTP in the query string, and reads the body on a 200 reply. The activity must
 * implement CheckRegisteredUserInterface, and its handler is invoked on the background thread.
 */
package com.syretro.net;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.syretro.config.OKConfig;
import com.syretro.helpers.PhoneNumberHelper;
import com.syretro.helpers.ToastHelper;
import com.syretro.server.api.Config;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RegisteredUser extends AsyncTask<String, String, String> {
	Activity _activity;
	/**
	 * Inserted unchanged into the phoneNumbers form field.
	 */
	String _phoneNumbers;

	public RegisteredUser(Activity activity, String phoneNumbers) {
		_activity = activity;
		_phoneNumbers = phoneNumbers;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			StringBuilder response = new StringBuilder();
			
			String urlParameters = "phoneNumbers=" + _phoneNumbers;
			byte[] postData = urlParameters.getBytes("utf-8");
			// Content-Length is the UTF-8 byte count: "phoneNumbers=123" gives 16.
			int postDataLength = postData.length;
			String ph = PhoneNumberHelper.getOnlyNumber(OKConfig.getParam("MY_PHONE_NUMBER"));
			String otp = OKConfig.getParam("OTP");
			// Without credentials no request is made; a toast is shown and the task ends with a
			// null result.
			if ( ph == null || otp == null || ph.trim().length() == 0 || otp.trim().length() == 0){
				ToastHelper.showLongMessage(_activity, "Unable to check for registered users");
				return null;
			}

			String stringUrl = Config.resolve("http://203.0.113.10:8080/checkregistered") + "?ph=" + ph + "&otp=" + otp;
			// This is a JVM-wide property, so it also affects other HttpURLConnection use in the
			// process.
			System.setProperty("http.keepAlive", "false");
			URL url = new URL(stringUrl);
			HttpURLConnection httpconn = (HttpURLConnection) url.openConnection();
			httpconn.setDoOutput(true);
			httpconn.setInstanceFollowRedirects(false);
			httpconn.setRequestMethod("POST");
			httpconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpconn.setRequestProperty("charset", "utf-8");
			httpconn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
			httpconn.setUseCaches(false);
			DataOutputStream wr =   new DataOutputStream(httpconn.getOutputStream() );
			wr.write(postData);
			wr.close();
			// A non-200 reply leaves response empty, and the handler still receives the empty
			// string.
			if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader input = new BufferedReader(new InputStreamReader(httpconn.getInputStream()), 8192);
				String strLine = null;
				while ((strLine = input.readLine()) != null) {
					response.append(strLine);
				}
				input.close();
			}
			httpconn.disconnect();
			// The cast below throws ClassCastException if the activity does not implement
			// CheckRegisteredUserInterface, and the catch logs it.
			String registeredNumbers = response.toString();
			
			((CheckRegisteredUserInterface)_activity).handleCheckRegisteredResponse(registeredNumbers);
			Log.d("NEER", "registeredNumbers = " + registeredNumbers);
		}
		catch(Exception err) {
			err.printStackTrace();
			Log.d("NEER", "registeredNumbers err = " + err.getMessage());
		}
		return null;
	}
}
