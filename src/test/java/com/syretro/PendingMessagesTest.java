/*
 * Tests that a message uploaded over HTTP by another registered client reaches the signed-in app
 * once. The message must land in the sender's folder as delivered, raise a notification with the
 * contact's name, and turn to listened when played. The second client is set up with plain HTTP
 * calls: registration, a code lookup in the backend log, code verification for a token, then a
 * multipart upload.
 */
package com.syretro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import com.syretro.stubs.Backend;
import com.syretro.stubs.Microphone;
import com.syretro.stubs.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Microphone.class)
public class PendingMessagesTest {

    @Test
    public void aMessagePostedToTheServerIsDownloadedOnceAndPlays() throws Exception {
        Backend.ensureRunning();
        File dir = Files.createTempDirectory("phone").toFile();
        Files.write(new File(dir, "contacts.txt").toPath(), "Chandra;+91 90000 00005\n".getBytes());
        Phone phone = new Phone();
        phone.play(Arrays.asList("contacts contacts.txt",
                "type phone_number 9876500005", "click send_button", "wait 2", "otp otp", "click send_button", "wait 1",
                "type enter_name Asha", "click enter_name_button", "click allow_all_button", "allow", "wait 3"), dir);

        // another client registers and posts a message for this phone
        String uid = new JSONObject(ContactsTest.call("POST", "/user/create", null,
                "{\"phoneNo\":\"9000000005\",\"countryCode\":\"91\",\"deviceId\":\"c\",\"registrationId\":\"c\",\"sendOTP\":\"1\"}")).getString("uid");
        // The backend writes each code it issues to its log. The loop keeps the last match, so the
        // newest code for this number is used when the log holds several.
        Matcher m = Pattern.compile("OTP for \\+91 9000000005: (\\d+)").matcher(new String(Files.readAllBytes(Paths.get("target/backend.log")), StandardCharsets.UTF_8));
        String otp = null;
        while (m.find()) otp = m.group(1);
        // Verification sends the uid and device id as headers and reads the token from the message
        // field of the reply.
        String token = new JSONObject(new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1/otp/verify")
                .addHeader("uid", uid).addHeader("did", "c").post(RequestBody.create(MediaType.parse("application/json"), "{\"OTP\":\"" + otp + "\"}"))
                .build()).execute().body().string()).getString("message");
        byte[] voice = "RIFF a voice message".getBytes();
        // The upload names the receiver by number and country code and attaches the bytes as the
        // file part. The response is closed without being read.
        new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1/message/send").addHeader("token", token)
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("rec-phone", "9876500005")
                        .addFormDataPart("rec-cc", "91").addFormDataPart("file", "file", RequestBody.create(MediaType.parse("video/3gpp"), voice)).build())
                .build()).execute().close();

        phone.steps(Arrays.asList("await Chandra", "wait 3"));
        File folder = new File(Environment.getExternalStorageDirectory(), "ok/919000000005");
        // The registration sent the country code without a plus, yet the folder name joins it to
        // the number. Exactly one file means the message was downloaded only once.
        String[] files = folder.list();
        assertEquals(1, files.length);
        assertTrue(files[0], files[0].matches(".*-919000000005-919876500005-0-0-7\\.3gp"));
        assertArrayEquals(voice, Files.readAllBytes(new File(folder, files[0]).toPath()));
        assertTrue(phone.screenText().contains("| 1 | Chandra"));
        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("You have a new message from Chandra", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        phone.steps(Arrays.asList("tile 1", "wait 6"));
        // Playing the tile renames the single file from status 7 to 9 and adds no other file.
        assertArrayEquals(new String[]{files[0].replace("-7.3gp", "-9.3gp")}, folder.list());
    }
}
