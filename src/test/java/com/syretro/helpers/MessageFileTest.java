package com.syretro.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MessageFileTest {

    @Test
    public void aNameIsReadAndAStatusChangeRenamesOnlyTheStatus() throws Exception {
        MessageFile file = new MessageFile("2026-01-02-03-04-05-919876543210-919123456789-12-0-4.3gp");
        assertEquals("919876543210", file.getSender());
        assertEquals("919123456789", file.getReceiver());
        assertEquals(12, file.getDuration());
        assertEquals(0, file.getMessageType());
        assertEquals(4, file.getStatus());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).parse("2026-01-02-03-04-05"), file.getDate());
        file.setStatus(444);
        assertEquals("2026-01-02-03-04-05-919876543210-919123456789-12-0-444.3gp", file.getFileName());
        file.setFileExtension("not");
        assertEquals("2026-01-02-03-04-05-919876543210-919123456789-12-0-444.not", file.getFileName());
    }

    @Test
    public void aNewMessageIsBeingSentAndANameOutOfTheFormatHasNoDate() {
        MessageFile file = new MessageFile();
        file.setSender("919876543210");
        file.setReceiver("919123456789");
        assertTrue(file.getFileName(), file.getFileName().matches("\\d{4}(-\\d\\d){5}-919876543210-919123456789-0-0-3\\.3gp"));
        for (String name : new String[]{"notes.txt", "2026-01-02-03-04-05-a-b-x-0-4.3gp", "outgoing"}) {
            MessageFile stray = new MessageFile(name);
            assertNull(name, stray.getDate());
            assertEquals(name, 0, stray.getStatus());
        }
    }
}
