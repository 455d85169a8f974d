/*
 * Downloads one message file named by an incoming filename and stores it in a per-contact folder
 * on external storage. The constructor derives the request URL, the target path and the starting
 * message status from the name. Execution runs doInBackground, which hands the URL to
 * APIImpl.downloadMessage with this object as the callback. On success, downloadFileNew writes the
 * body bytes on a new thread, updates the status, renames the file and, for some types, posts a
 * notification through MainActivity; onError only logs. downloadFileOld does the same write and
 * post-processing with a blocking Apache HttpClient GET instead.
 */
package com.syretro.net;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.syretro.MainActivity;
import com.syretro.config.OKConfig;
import com.syretro.helpers.FileHelper;
import com.syretro.helpers.MessageFile;
import com.syretro.helpers.PhoneNumberHelper;
import com.syretro.server.api.APIImpl;
import com.syretro.server.api.Config;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import okhttp3.internal.http.RealResponseBody;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class DownloadFileAsync extends AsyncTask<String, String, String> implements com.syretro.server.api.Result {
	
	private static final String TAG = "DownloadFileAsync";
	/**
	 * Base endpoint; the constructor appends receiver, filename, ph and otp query parameters to
	 * it.
	 */
	String _sourceServerUri = Config.resolve("http://203.0.113.10:8080/download-for-receiver");
	/**
	 * Copy of the finished URL that downloadFile requests; downloadFileOld reads _sourceServerUri
	 * instead, which holds the same value.
	 */
	String _newSourceServerUri;
	/**
	 * Path the bytes are first written to; both constructor branches build it exactly like
	 * _downloadedFileUri, so the later rename targets the same path.
	 */
	String _downloadingFileUri;
	String _downloadedFileUri;
	MessageFile messageFile;
	Activity _activity;
	APIImpl api;

	public DownloadFileAsync(Activity activity, String filename, String ph, String otp) {
		super();
		_activity = activity;
		api = new APIImpl(_activity);
		messageFile = new MessageFile(filename);
		
		// Names ending in .not, checked case-insensitively, swap the MessageFile fields used: the
		// receiver query parameter takes the sender and the folder takes the receiver. Other names
		// do the reverse.
		if (filename.toLowerCase().endsWith(".not")) {
			_sourceServerUri = _sourceServerUri + "?receiver="
					+ messageFile.getSender() + "&filename="
					+ URLEncoder.encode(messageFile.getFileName());

		_downloadingFileUri = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/ok/"
				+ messageFile.getReceiver()
				+ "/"
				+ messageFile.getFileName();
		_downloadedFileUri = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/ok/"
				+ messageFile.getReceiver()
				+ "/"
				+ messageFile.getFileName();
		}
		else {
			_sourceServerUri = _sourceServerUri + "?receiver="
					+ messageFile.getReceiver() + "&filename="
					+ URLEncoder.encode(messageFile.getFileName());
			// Status 6 is replaced at once by 9 or 7 below; the .not branch leaves the status as
			// MessageFile set it.
			messageFile.setStatus(6);
	
		_downloadingFileUri = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/ok/"
				+ messageFile.getSender()
				+ "/"
				+ messageFile.getFileName();
			// A .3gp name (case-sensitive) with message type 4 gets status 9 and anything else
			// gets 7; downloadFileNew repeats this choice after a non-empty write.
			if (filename.endsWith(".3gp") && messageFile.getMessageType() == 4) {
				messageFile.setStatus(9);
			}
			else {
				messageFile.setStatus(7);
			}
		_downloadedFileUri = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/ok/"
				+ messageFile.getSender()
				+ "/"
				+ messageFile.getFileName();
		}
		// Final shape is base?receiver=...&filename=<encoded
		// name>&ph=<getOnlyNumber(ph)>&otp=<otp>; the otp is appended without encoding.
		_sourceServerUri = _sourceServerUri + "&ph=" + PhoneNumberHelper.getOnlyNumber(ph) + "&otp=" + otp;
		_newSourceServerUri = _sourceServerUri;

		// Called with the final path in the constructor, so it runs before any bytes are written
		// in downloadFileNew.
		FileHelper.prepareFileSystem(_downloadedFileUri);
	}
	
	@Override
	protected void onPreExecute() {
        super.onPreExecute();
	}

	/**
	 * Progress text goes only to the debug log.
	 */
	void updateStatusMessage(String message) {
		Log.d("NEER", "downloadfile - " + message);
	}

	void updateProgress(int progress) {
	}

	/**
	 * Runs on the AsyncTask worker thread; params are ignored and the result is always null.
	 * Exceptions thrown while starting the request are logged, not propagated, and the file itself
	 * is written later from onSuccess.
	 */
	@Override
	protected String doInBackground(String... params) {
		updateStatusMessage("Downloading latest audio..." + messageFile.getFileName());
		try {
			downloadFile();
			updateStatusMessage("Download Complete");
		} catch (Exception e) {
			e.printStackTrace();
			updateStatusMessage("Error while Downloading:" + e.getMessage());
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		Log.d("ANDRO_ASYNC", progress[0]);
	}

	@Override
	protected void onPostExecute(String unused) {
	}

	public void downloadFile() {
		// Passes this object as the Result callback, so the outcome arrives at onSuccess or
		// onError.
		api.downloadMessage(_newSourceServerUri, this);
	}

	/**
	 * Expects the body under "data" as an OkHttp RealResponseBody; any other type fails the cast
	 * and lands in the catch. The work runs on its own thread, so this method returns before the
	 * file exists.
	 */
	public void downloadFileNew(final JSONObject response) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					RealResponseBody part = (RealResponseBody) response.get("data");

					// The whole body is read into memory before writing, so the file size is
					// bounded by available heap.
					byte[] bytes = part.bytes();

					FileOutputStream fileOutputStream = new FileOutputStream(
							new File(_downloadingFileUri));

					// The finally closes the stream even if the write throws; that exception then
					// reaches the outer catch.
					try {
						fileOutputStream.write(bytes);
					} finally {
						fileOutputStream.close();
					}

					File f = new File(_downloadingFileUri);
					updateStatusMessage("File Length = " + f.length());
					// Only a non-empty file is promoted: status set, renamed and possibly
					// announced. An empty file is deleted unless its name ends in .not, and a
					// missing file takes neither path.
					if (f.exists() && f.length() > 0) {
						// renameFile
						messageFile.setStatus(7);
						if (_downloadingFileUri.endsWith(".3gp") && messageFile.getMessageType() == 4) {
							messageFile.setStatus(9);
						}
						f.renameTo(new File(_downloadedFileUri));
						// Notifies for .3gp with type 0 or .png with type 4; the .3gp type 4 case,
						// which got status 9, is not announced.
						if ((_downloadingFileUri.endsWith(".3gp") && messageFile.getMessageType() == 0) ||
								(_downloadingFileUri.endsWith(".png") && messageFile.getMessageType() == 4)) {
							((MainActivity)_activity).sendNotification(messageFile);
						}
					} else if (f.exists() && f.length() == 0
							&& !_downloadingFileUri.endsWith(".not")) {
						f.delete();
					}
					// Reached after every outcome of the file checks, including deletion of an
					// empty file.
					setMsgStatusDelivered();
				} catch (Exception ex) {
					Log.d(TAG, ex.toString());
					setMsgStatusDeliveryFailed();
				}
			}
		});
		thread.start();
	}
	
	private void setMsgStatusDelivered() {
	}

	private void setMsgStatusDeliveryFailed() {
	}

	/**
	 * Success callback from APIImpl; the response goes straight to downloadFileNew.
	 */
	@Override
	public void onSuccess(JSONObject response) {
		downloadFileNew(response);
	}

	@Override
	public void onError(Object response) {
		Log.d(TAG, response.toString());
		setMsgStatusDeliveryFailed();
	}

	/**
	 * Blocking path: GET on _sourceServerUri with the bearer token from OKConfig, streaming the
	 * entity to _downloadingFileUri. httpclient.execute blocks, so this needs a worker thread.
	 */
	public void downloadFileOld() throws IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(_sourceServerUri);
		httpget.addHeader("Authorization", "Bearer " + OKConfig.accessToken);

		HttpResponse response = httpclient.execute(httpget);
		System.out.println(response.getStatusLine()); // You can get any
		// information from the
		// response header
		HttpEntity entity = response.getEntity();
		// A null entity skips the write, the post-processing and the connection-manager shutdown.
		if (entity != null) {
			InputStream instream = entity.getContent();
			try {
				BufferedInputStream bis = new BufferedInputStream(instream);
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(new File(_downloadingFileUri)));
				int inByte = 0;
				// Copies one byte per read call; the buffered streams batch the underlying I/O.
				while ((inByte = bis.read()) != -1) {
					bos.write(inByte);
				}
				bis.close();
				bos.close();
			} catch (IOException ex) {
				throw ex;
			} catch (RuntimeException ex) {
				// A runtime error aborts the request to release the connection before rethrowing;
				// an IOException is rethrown unchanged.
				httpget.abort();
				throw ex;
			} finally {
				// The same promote-or-delete step as downloadFileNew runs here even after an
				// exception, on whatever bytes were written so far.
				instream.close();
				File f = new File(_downloadingFileUri);
				updateStatusMessage("File Length = " + f.length());
				if (f.exists() && f.length() > 0) {
					// renameFile
					messageFile.setStatus(7);
					if (_downloadingFileUri.endsWith(".3gp") && messageFile.getMessageType() == 4) {
						messageFile.setStatus(9);
					}
					f.renameTo(new File(_downloadedFileUri));
					if ((_downloadingFileUri.endsWith(".3gp") && messageFile.getMessageType() == 0) ||
							(_downloadingFileUri.endsWith(".png") && messageFile.getMessageType() == 4)) {
						((MainActivity)_activity).sendNotification(messageFile);
					}
				} else if (f.exists() && f.length() == 0
						&& !_downloadingFileUri.endsWith(".not")) {
					f.delete();
				}
			}
			// Reached only when the copy and the finally block complete without throwing.
			httpclient.getConnectionManager().shutdown();
		}
	}
}
