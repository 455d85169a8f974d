package com.syretro.services;

import android.content.Context;
import android.os.Environment;

import com.syretro.beans.MessageMonitorData;
import com.syretro.helpers.MessageFile;
import com.syretro.helpers.PhoneNumberHelper;

import java.io.File;

/**
 * Reads the conversation folder ok/<number>/ of one contact. A file whose sender is that contact
 * came in: status 7 is unheard, 9 heard. Any other file was sent to the contact.
 */
public class MessageMonitor {

    private String phoneNumber;

    /**
     * The context is the caller's screen; the folder is found from the number alone.
     */
    public MessageMonitor(Context context, String phoneNumber) {
        this.phoneNumber = PhoneNumberHelper.getOnlyNumber(phoneNumber);
    }

    public MessageMonitorData work() {
        MessageMonitorData data = new MessageMonitorData();
        File[] files = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ok/" + phoneNumber + "/").listFiles();
        if (files == null) {
            return data;
        }
        for (File f : files) {
            MessageFile messageFile = new MessageFile(f.getName());
            if (messageFile.getDate() == null) {
                continue;
            }
            if (messageFile.getSender().equals(phoneNumber)) {
                if (messageFile.getStatus() == 7) {
                    data.noOfUnHeardMessages++;
                    if (data.oldestUnHeardMessage == null || messageFile.getDate().before(data.oldestUnHeardMessage.getDate())) {
                        data.oldestUnHeardMessage = messageFile;
                    }
                } else if (messageFile.getStatus() == 9) {
                    data.noOfHeardMessages++;
                    if (isBefore(data.latestHeardMessage, messageFile)) {
                        data.latestHeardMessage = messageFile;
                    }
                } else {
                    continue;
                }
            } else {
                if (isBefore(data.lastSentMessage, messageFile)) {
                    data.lastSentMessage = messageFile;
                }
                if (messageFile.getStatus() == 444) {
                    data.failedMessage = messageFile;
                }
            }
            if (isBefore(data.lastInteractionMessage, messageFile)) {
                data.lastInteractionMessage = messageFile;
            }
        }
        return data;
    }

    /**
     * True when the candidate is newer than the current latest, or there is none yet.
     */
    private static boolean isBefore(MessageFile latest, MessageFile candidate) {
        return latest == null || latest.getDate().before(candidate.getDate());
    }
}
