package com.syretro.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * A message is a file named yyyy-MM-dd-HH-mm-ss-sender-receiver-duration-type-status.ext, as
 * Chat.setFilePath reads it. The date is the UTC time the message was made; the status is 3
 * sending, 4 sent, 444 failed, 6 downloading, 7 delivered, 9 listened. Changing a field changes
 * the name, so a status change is a rename of the same message.
 */
public class MessageFile {
    private static final String DATE_FORMAT = "yyyy-MM-dd-HH-mm-ss";

    private String dateText;
    private String sender = "";
    private String receiver = "";
    private int duration = 0;
    private int messageType = 0;
    private int status = 3;
    private String fileExtension = "3gp";

    /**
     * A new message made now, still being sent.
     */
    public MessageFile() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateText = format.format(new Date());
    }

    /**
     * Reads the fields from a file name. A name not in the format leaves the fields at their
     * defaults, with no date and status 0.
     */
    public MessageFile(String fileName) {
        status = 0;
        int dotPosition = fileName.lastIndexOf(".");
        if (dotPosition >= 0) {
            fileExtension = fileName.substring(dotPosition + 1);
            fileName = fileName.substring(0, dotPosition);
        }
        StringTokenizer st = new StringTokenizer(fileName, "-");
        if (st.countTokens() != 11) {
            return;
        }
        String[] tokens = new String[11];
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = st.nextToken();
        }
        try {
            duration = Integer.parseInt(tokens[8]);
            messageType = Integer.parseInt(tokens[9]);
            status = Integer.parseInt(tokens[10]);
        } catch (NumberFormatException e) {
            duration = messageType = status = 0;
            return;
        }
        dateText = tokens[0] + "-" + tokens[1] + "-" + tokens[2] + "-" + tokens[3] + "-" + tokens[4] + "-" + tokens[5];
        sender = tokens[6];
        receiver = tokens[7];
    }

    public String getFileName() {
        return dateText + "-" + sender + "-" + receiver + "-" + duration + "-" + messageType + "-" + status + "." + fileExtension;
    }

    /**
     * The date of the name read in the default zone, as TimeHelper.relativeTime expects; null when
     * the name has none.
     */
    public Date getDate() {
        if (dateText == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(dateText);
        } catch (ParseException e) {
            return null;
        }
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }
}
