package com.syretro.server.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.syretro.server.api.types.ActiveUserAnalytics;
import com.syretro.server.api.types.MessageSent;
import com.syretro.server.api.types.User;
import com.syretro.stubs.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
public class APIImplTest {

    /**
     * Every report of one call, each checked to come on the main thread.
     */
    static class Reports implements Result {
        final List<Object> successes = new ArrayList<>();
        final List<Object> errors = new ArrayList<>();

        @Override
        public void onSuccess(JSONObject result) {
            assertEquals(Looper.getMainLooper().getThread(), Thread.currentThread());
            successes.add(result);
        }

        @Override
        public void onError(Object error) {
            assertEquals(Looper.getMainLooper().getThread(), Thread.currentThread());
            errors.add(error);
        }

        Reports await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (successes.isEmpty() && errors.isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // a second report would come within this time
            for (int i = 0; i < 25; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals("one report: " + successes + errors, 1, successes.size() + errors.size());
            return this;
        }

        JSONObject success() {
            assertEquals("errors: " + errors, 1, successes.size());
            return (JSONObject) successes.get(0);
        }

        Object error() {
            assertEquals("successes: " + successes, 1, errors.size());
            return errors.get(0);
        }
    }

    private Context context;
    private APIImpl api;
    private String uid;
    private File audio;

    @Before
    public void registerUser() throws Exception {
        Backend.ensureRunning();
        context = RuntimeEnvironment.getApplication();
        api = new APIImpl(context);
        Reports created = new Reports();
        api.createUser(new User("device-1", "9876500004", "+91", "device-1"), created);
        uid = created.await().success().getString("uid");
        Matcher m = Pattern.compile("OTP for \\+91 9876500004: (\\d+)").matcher(new String(Files.readAllBytes(Paths.get("target/backend.log")), StandardCharsets.UTF_8));
        String otp = null;
        while (m.find()) otp = m.group(1);

        Reports wrong = new Reports();
        api.verifyOTP("not-" + otp, uid, "device-1", wrong);
        assertEquals(401, ((JSONObject) wrong.await().error()).getInt("status"));
        Reports verified = new Reports();
        api.verifyOTP(otp, uid, "device-1", verified);
        assertEquals(verified.await().success().getString("message"), context.getSharedPreferences("OK_TALK", 0).getString("token", null));
        audio = File.createTempFile("voice", ".3gp");
        Files.write(audio.toPath(), "a voice message".getBytes());
    }

    @Test
    public void profileImageAndContacts() throws Exception {
        Reports profile = new Reports();
        api.createUserProfile(new JSONObject().put("name", "Asha"), profile);
        assertEquals(uid, profile.await().success().getString("uid"));

        Reports image = new Reports();
        api.uploadImage(audio, image);
        assertEquals(audio.length(), image.await().success().getLong("size"));

        Reports other = new Reports();
        api.createUser(new User("device-2", "9811100004", "+91", "device-2"), other);
        String otherUid = other.await().success().getString("uid");
        User known = new User();
        known.setName("Ravi");
        known.setPhoneNo("919811100004");
        known.setCountryCode("91");
        User unknown = new User();
        unknown.setName("Nobody");
        unknown.setPhoneNo("919811100005");
        unknown.setCountryCode("91");
        Reports sync = new Reports();
        api.syncContacts("9876500004", "91", new ArrayList<>(List.of(known, unknown)), sync);
        String jobId = sync.await().success().getString("jobid");
        Reports list = new Reports();
        api.getContactList(jobId, list);
        JSONArray onOk = list.await().success().getJSONArray("data");
        assertEquals(1, onOk.length());
        assertEquals(otherUid, onOk.getJSONObject(0).getString("id"));
        assertEquals("9811100004", onOk.getJSONObject(0).getString("phone"));
    }

    @Test
    public void messagesAreSentCheckedAndDownloaded() throws Exception {
        Reports toSelf = new Reports();
        api.sendMessage(1, "91", "9876500004", audio.getPath(), toSelf);
        JSONObject sent = toSelf.await().success();
        assertEquals(1, sent.getInt("localId"));
        Reports byUid = new Reports();
        api.sendMessage(2, uid, audio.getPath(), byUid);
        assertEquals(2, byUid.await().success().getInt("localId"));

        Reports pending = new Reports();
        api.checkForPendingMessages(pending);
        JSONArray messages = pending.await().success().getJSONArray("messages");
        assertEquals(2, messages.length());
        assertEquals(sent.getString("fileName"), messages.getString(0));

        String otp = null;
        Matcher m = Pattern.compile("OTP for \\+91 9876500004: (\\d+)").matcher(new String(Files.readAllBytes(Paths.get("target/backend.log")), StandardCharsets.UTF_8));
        while (m.find()) otp = m.group(1);
        Reports download = new Reports();
        api.downloadMessage("http://127.0.0.1:8080/download-for-receiver?receiver=919876500004&filename=" + messages.getString(0) + "&ph=919876500004&otp=" + otp, download);
        ResponseBody body = (ResponseBody) download.await().success().get("data");
        assertEquals("a voice message", body.string());
    }

    @Test
    public void badInputAndUnknownTokensAreReportedAsErrors() throws Exception {
        Reports noCountry = new Reports();
        api.sendMessage(3, " ", "9876500004", audio.getPath(), noCountry);
        JSONObject error = (JSONObject) noCountry.await().error();
        assertEquals(3, error.getInt("localId"));
        assertEquals("country code OR mobile no OR file URL is empty , please check.", error.getString("error"));
        Reports noOkId = new Reports();
        api.sendMessage(4, "", audio.getPath(), noOkId);
        assertEquals("Ok Id is empty", ((JSONObject) noOkId.await().error()).getString("error"));

        Reports noReceiver = new Reports();
        api.sendStatus("", "m1", "DELIVERED", noReceiver);
        assertEquals("Receiver ID OR MessageId OR Status  is empty , please check.", noReceiver.await().error());
        Reports noStatus = new Reports();
        api.sendUserStatus(uid, " ", noStatus);
        assertEquals("Receiver ID OR Status is empty , please check.", noStatus.await().error());

        Reports status = new Reports();
        api.sendStatus(uid, "m1", "DELIVERED", status);
        assertEquals(200, status.await().success().getInt("status"));
        Reports presence = new Reports();
        api.sendUserStatus(uid, "online", presence);
        assertEquals(200, presence.await().success().getInt("status"));

        Reports active = new Reports();
        api.ActiveUserAnalytics(new ActiveUserAnalytics(uid, "android", "1.0", "9876500004"), active);
        assertNotNull(active.await().success());
        Reports msgSent = new Reports();
        api.MsgSendAnalytics(new MessageSent(uid, "android", "1.0", "9876500004", 4, "voice"), msgSent);
        assertNotNull(msgSent.await().success());
        Reports unknownUser = new Reports();
        api.ActiveUserAnalytics(new ActiveUserAnalytics("U0", "android", "1.0", "9876500004"), unknownUser);
        assertEquals(400, ((JSONObject) unknownUser.await().error()).getInt("status"));

        context.getSharedPreferences("OK_TALK", 0).edit().putString("token", "not-a-token").commit();
        Reports unknownToken = new Reports();
        api.checkForPendingMessages(unknownToken);
        assertEquals(401, ((JSONObject) unknownToken.await().error()).getInt("status"));
    }
}
