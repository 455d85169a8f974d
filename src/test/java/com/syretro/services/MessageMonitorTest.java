package com.syretro.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import com.syretro.beans.MessageMonitorData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MessageMonitorTest {
    static final String ME = "919876543210";
    static final String FRIEND = "919123456789";

    @Test
    public void aFolderIsReadIntoUnheardHeardSentAndFailedMessages() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "ok/" + FRIEND);
        folder.mkdirs();
        String[] names = {
                "2026-01-01-10-00-00-" + FRIEND + "-" + ME + "-3-0-7.3gp",  // unheard, the oldest
                "2026-01-01-11-00-00-" + FRIEND + "-" + ME + "-3-0-7.3gp",  // unheard
                "2026-01-01-09-00-00-" + FRIEND + "-" + ME + "-3-0-9.3gp",  // heard
                "2026-01-01-12-00-00-" + FRIEND + "-" + ME + "-3-0-9.3gp",  // heard, the latest
                "2026-01-01-12-30-00-" + FRIEND + "-" + ME + "-3-0-6.3gp",  // still downloading
                "2026-01-01-08-00-00-" + ME + "-" + FRIEND + "-2-0-444.3gp", // failed
                "2026-01-01-13-00-00-" + ME + "-" + FRIEND + "-2-0-7.3gp",  // sent last, delivered
                "notes.txt"};
        for (String name : names) {
            new File(folder, name).createNewFile();
        }
        MessageMonitorData data = new MessageMonitor(RuntimeEnvironment.getApplication(), "+91 91234 56789").work();
        assertEquals(2, data.noOfUnHeardMessages);
        assertEquals(names[0], data.oldestUnHeardMessage.getFileName());
        assertEquals(2, data.noOfHeardMessages);
        assertEquals(names[3], data.latestHeardMessage.getFileName());
        assertEquals(names[6], data.lastSentMessage.getFileName());
        assertEquals(names[5], data.failedMessage.getFileName());
        assertEquals(names[6], data.lastInteractionMessage.getFileName());

        MessageMonitorData empty = new MessageMonitor(RuntimeEnvironment.getApplication(), "919000000000").work();
        assertEquals(0, empty.noOfUnHeardMessages);
        assertNull(empty.lastInteractionMessage);
    }
}
