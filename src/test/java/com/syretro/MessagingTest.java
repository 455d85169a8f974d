/*
 * Tests the voice-message exchange between the app, acting as phone A, and a raw MQTT client on
 * the local broker acting as phone B. Messages to B are collected in a queue from B's user topic,
 * and messages to A are published on A's topic. A's conversation folder for B is read to follow
 * each file's status suffix through sent, delivered, listened and failed. A second test checks
 * only that the background service survives a start and stop before sign-in.
 */
package com.syretro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Base64;

import com.syretro.services.InfiniteService;
import com.syretro.stubs.Backend;
import com.syretro.stubs.Microphone;
import com.syretro.stubs.Phone;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Phone A runs the app; a plain MQTT client on the broker plays phone B.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Microphone.class)
public class MessagingTest {
    static final String A = "919876500002";
    static final String B = "919123400002";

    /**
     * The MQTT callback thread fills this queue and the test drains it with timed polls, so
     * arrival order is kept.
     */
    private final BlockingQueue<JSONObject> toB = new LinkedBlockingQueue<>();
    private MqttClient peer;

    /**
     * Connects a separate MQTT client on the default port and subscribes to B's topic at QoS 1.
     * The test calls it again after the broker restarts, because the first connection is lost with
     * the broker.
     */
    private void connectPeer() throws Exception {
        peer = new MqttClient("tcp://127.0.0.1:1883", "phone-b", new MemoryPersistence());
        peer.connect();
        peer.subscribe("OK_USER_" + B, 1, (topic, message) -> toB.add(new JSONObject(new String(message.getPayload(), "UTF-8"))));
    }

    private File folder() {
        return new File(Environment.getExternalStorageDirectory(), "ok/" + B);
    }

    /**
     * The listing order is not defined, so the names are sorted. Since each name starts with its
     * timestamp, index 0 is the oldest file.
     */
    private String[] files() {
        String[] names = folder().list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void voiceMessagesGoBothWaysWithTheirTicks() throws Exception {
        Backend.ensureRunning();
        File dir = Files.createTempDirectory("phone").toFile();
        Files.write(new File(dir, "contacts.txt").toPath(), "Bina;+91 91234 00002\n".getBytes());
        connectPeer();
        Phone phone = new Phone();
        phone.play(Arrays.asList("contacts contacts.txt",
                "type phone_number 9876500002", "click send_button", "wait 2", "otp otp", "click send_button", "wait 1",
                "type enter_name Asha", "click enter_name_button", "click allow_all_button", "allow", "wait 3",
                "tap Invite friends", "wait 3", "tap Bina", "back", "wait 2",
                "tile 1", "wait 2", "tile 1", "wait 3"), dir);

        // sent: status 4 in A's folder for B, and the recording reached B's topic
        String sent = files()[0];
        // A sent file's name is the timestamp, sender, receiver, two zero fields and the status,
        // which is 4 for sent.
        assertTrue(sent, sent.matches("\\d{4}(-\\d\\d){5}-" + A + "-" + B + "-0-0-4\\.3gp"));
        JSONObject message = toB.poll(10, TimeUnit.SECONDS);
        assertEquals("DIRECTCOMM", message.getString("type"));
        assertEquals(sent, message.getString("senderLocalFilePath"));
        // The payload carries the recording base64-encoded, and it must match the bytes of the
        // local file.
        assertArrayEquals(Files.readAllBytes(new File(folder(), sent).toPath()), Base64.decode(message.getString("message"), Base64.DEFAULT));
        assertTrue(ShadowToast.showedToast("Message Sent"));
        assertTrue(phone.screenText().contains("[state_sent_v2_84x45 faded]"));

        // B tells A it has the message: A's file and ticks turn to delivered
        peer.publish("OK_USER_" + A, new MqttMessage(new JSONObject().put("type", "STATUS").put("status", "DELIVERED")
                .put("senderLocalFilePath", sent).put("senderPhone", A).put("receiverPhone", B).toString().getBytes()));
        phone.steps(Arrays.asList("wait 2"));
        // A DELIVERED status naming the sent file renames it from status 4 to 7, and the ticks
        // lose their faded look.
        assertEquals(sent.replace("-4.3gp", "-7.3gp"), files()[0]);
        assertTrue(phone.screenText().contains("[state_sent_v2_84x45]"));

        // B sends A a message: it lands with status 7, is delivered back, and shows as new
        byte[] audio = Files.readAllBytes(new File(folder(), files()[0]).toPath());
        // This is B's own file name, with the sender first. A must store it with status 7 and
        // quote it unchanged in the DELIVERED reply.
        String fromB = "2026-01-02-03-04-05-" + B + "-" + A + "-0-0-4.3gp";
        peer.publish("OK_USER_" + A, new MqttMessage(new JSONObject().put("type", "DIRECTCOMM").put("senderID", "U9")
                .put("okName", "Bina").put("senderPhone", B).put("receiverPhone", A).put("senderLocalFilePath", fromB)
                .put("message", Base64.encodeToString(audio, Base64.DEFAULT)).toString().getBytes()));
        phone.steps(Arrays.asList("wait 2"));
        assertTrue(new File(folder(), fromB.replace("-4.3gp", "-7.3gp")).exists());
        JSONObject delivered = toB.poll(10, TimeUnit.SECONDS);
        assertEquals("DELIVERED", delivered.getString("status"));
        assertEquals(fromB, delivered.getString("senderLocalFilePath"));
        // The tile shows a new-message count of 1 beside B's contact name.
        assertTrue(phone.screenText(), phone.screenText().contains("| 1 | Bina"));

        // A listens: the file turns to 9, B hears of it, and the replay button shows
        phone.steps(Arrays.asList("tile 1", "wait 4"));
        assertTrue(new File(folder(), fromB.replace("-4.3gp", "-9.3gp")).exists());
        JSONObject listened = toB.poll(10, TimeUnit.SECONDS);
        assertEquals("LISTENED", listened.getString("status"));
        // The LISTENED reply quotes the name A held after delivery, with status 7, not B's
        // original name.
        assertEquals(fromB.replace("-4.3gp", "-7.3gp"), listened.getString("senderLocalFilePath"));
        // The replay button turns into the cross while playing, and pressing the cross turns it
        // back.
        phone.steps(Arrays.asList("press replay_v2 1", "wait 1"));
        assertTrue(phone.screenText().contains("[cross_white]"));
        phone.steps(Arrays.asList("press cross_white 1", "wait 1"));
        assertTrue(phone.screenText().contains("[replay_v2]"));

        // the cross while recording sends nothing
        phone.steps(Arrays.asList("tile 1", "wait 1", "press cross_white 1", "wait 2"));
        // A recording cancelled with the cross leaves only the two earlier files and publishes
        // nothing within a second.
        assertEquals(2, files().length);
        assertNull(toB.poll(1, TimeUnit.SECONDS));

        // with the broker down the message fails, and is sent again once the broker is back
        phone.steps(Arrays.asList("broker stop", "tile 1", "wait 1", "tile 1", "wait 3"));
        assertTrue(ShadowToast.showedToast("Message Sending Failed"));
        // A failed send keeps its file with status 444 and shows the error icon.
        assertEquals(1, Arrays.stream(files()).filter(name -> name.endsWith("-444.3gp")).count());
        assertTrue(phone.screenText().contains("[icon_error_msg]"));
        phone.steps(Arrays.asList("broker start"));
        connectPeer();
        // The 35-second wait gives the app's retry time to resend the failed file. Afterwards no
        // name ends in 444, and B receives a new DIRECTCOMM.
        phone.steps(Arrays.asList("wait 35"));
        assertEquals(0, Arrays.stream(files()).filter(name -> name.endsWith("-444.3gp")).count());
        assertEquals("DIRECTCOMM", toB.poll(10, TimeUnit.SECONDS).getString("type"));

        // two new messages from B: the cross while the first plays stops there, the second stays unheard
        for (String sentAt : new String[]{"2026-01-02-03-05-05", "2026-01-02-03-06-05"}) {
            peer.publish("OK_USER_" + A, new MqttMessage(new JSONObject().put("type", "DIRECTCOMM").put("senderID", "U9")
                    .put("okName", "Bina").put("senderPhone", B).put("receiverPhone", A).put("senderLocalFilePath", sentAt + "-" + B + "-" + A + "-0-0-4.3gp")
                    .put("message", Base64.encodeToString(audio, Base64.DEFAULT)).toString().getBytes()));
        }
        // Cancelling while the first of two new messages plays marks that one listened (9) and
        // leaves the second delivered but unheard (7).
        phone.steps(Arrays.asList("wait 2", "tile 1", "wait 1", "press cross_white 1", "wait 2"));
        assertTrue(new File(folder(), "2026-01-02-03-05-05-" + B + "-" + A + "-0-0-9.3gp").exists());
        assertTrue(new File(folder(), "2026-01-02-03-06-05-" + B + "-" + A + "-0-0-7.3gp").exists());
    }

    @Test
    public void serviceStoppedBeforeSignInEndsQuietly() {
        // The test passes when creating, starting and destroying the service with no signed-in
        // user throws nothing.
        Robolectric.buildService(InfiniteService.class).create().startCommand(0, 1).destroy();
    }
}
