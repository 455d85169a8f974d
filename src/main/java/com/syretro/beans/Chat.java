/*
 * Models one voice message kept as a file. setFilePath splits the file name on dashes to build the
 * message id and read its duration, and the public constructor runs it.
 */
package com.syretro.beans;

import java.io.File;
import java.util.Date;
import java.util.StringTokenizer;

public class Chat {
private String _filepath;
	public String fileName;
	
	public Date serverTime;
	public int rowType=1;
	
	public String getFilepath() {
		return _filepath;
	}
	public String getId() {
		return id;
	}
	public String getFileName() {
		return fileName;
	}

    public boolean isDownloaded=false;
    private String id;
	public int durationInSeconds = 150;
	
	private Chat()
	{
	}
	
	public Chat(String filepath)
	{
		setFilePath(filepath);
	}
	
	public void setFilePath(String filepath)
	{
		_filepath = filepath;
		
		File f = new File(_filepath);
		fileName = f.getName();
		int dotPosition = fileName.lastIndexOf(".");
		
		// The name needs a dot, because with none lastIndexOf gives -1 and substring throws; only
		// the text after the last dot is removed.
		String pureFileName =  fileName.substring(0,dotPosition);
		
		 StringTokenizer st = new StringTokenizer(pureFileName, "-");
		 String year      = st.nextToken();
         String month     = st.nextToken();
         String dayOfMonth= st.nextToken();
         String hour      = st.nextToken();
         String min       = st.nextToken();
         String sec       = st.nextToken();
         String sender    = st.nextToken();
         String receiver  = st.nextToken();
         String duration  = st.nextToken();
         String messageType = st.nextToken();
         // At least eleven dash tokens are required, else NoSuchElementException; the eleventh is
         // read and dropped. For example, "1-2-3-4-5-6-A-B-12-T-Z.wav" gives id
         // "1-2-3-4-5-6-A-B-12-T" and a duration of 12.
         st.nextToken();
         
         String date = year + "-" + month + "-" + dayOfMonth + "-" + hour + "-" + min + "-" + sec;
         
         
         id = date +  "-" + sender + "-" + receiver + "-" + duration + "-" + messageType;
         
         // A non-numeric duration token throws NumberFormatException, and by then the path and
         // fileName are already updated while id and duration keep their old values.
         this.durationInSeconds = Integer.parseInt(duration);
	}
}
