/*
 * Tests two helpers outside the app's screens. The push listener service must notify only for
 * voice pushes and name the sender from the file name. The analytics helper's hits must reach the
 * application's tracker with their keys, in the order they are sent.
 */
package com.syretro.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.syretro.analytics.GoogleAnalyticsHelper;
import com.syretro.SyreTroApplication;
import com.syretro.beans.GAEvent;
import com.syretro.config.OKConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void aVoicePushRaisesANotificationAndOthersDoNot() {
        GCMCustomListenerService service = Robolectric.buildService(GCMCustomListenerService.class).create().get();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle text = new Bundle();
        text.putString("type", "text");
        // The file name carries the sender's number right after the timestamp. A text push with
        // that name must leave no notification.
        text.putString("filename", "2026-01-02-03-04-05-919123456789-919876543210-3-0-4.3gp");
        service.onMessageReceived("sender", text);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        Bundle voice = new Bundle();
        voice.putString("type", "voice");
        voice.putString("filename", "2026-01-02-03-04-05-919123456789-919876543210-3-0-4.3gp");
        service.onMessageReceived("sender", voice);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification names the sender by the number taken from the file name.
        assertEquals("You have a new message from 919123456789", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void analyticsEventsGoThroughTheApplicationsTracker() {
        SyreTroApplication app = (SyreTroApplication) RuntimeEnvironment.getApplication();
        // Event hits are expected to carry this stored uid under the aiid key.
        OKConfig.setParam(OKConfig.MY_UID, "U7");
        GAEvent event = new GAEvent();
        event.setScreenName("Chat Screen");
        event.setCategory("Send Voice Msg");
        event.setAction("4");
        GoogleAnalyticsHelper.sendEvent(app, event);
        GoogleAnalyticsHelper.sendScreenView(app, "Add Friends Screen");
        // Hits are kept in the order sent, so index 0 is the event and index 1 the screen view.
        // The event's screen name goes in cd, its category in ec and its action in ea.
        Map<String, String> sent = app.getDefaultTracker().hits.get(0);
        assertEquals("event", sent.get("t"));
        assertEquals("Send Voice Msg", sent.get("ec"));
        assertEquals("4", sent.get("ea"));
        assertEquals("Chat Screen", sent.get("cd"));
        assertEquals("U7", sent.get("aiid"));
        Map<String, String> view = app.getDefaultTracker().hits.get(1);
        assertEquals("screenview", view.get("t"));
        assertEquals("Add Friends Screen", view.get("cd"));
    }
}
