/*
 * Runs one Robolectric test of the contact flow against the local backend. It registers a user,
 * writes a phone book and a call log into a temporary folder, and scripts sign-up through Phone.
 * It then checks the stored contact parameters, the server's record of the synced contacts, the
 * first-login suggestions and their SMS invites, the invite screen's index, search and
 * add-to-chat, a repeat visit to the suggestions, and a refused contacts permission. Other tests
 * reuse the static call helper for plain HTTP requests.
 */
package com.syretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.syretro.config.OKConfig;
import com.syretro.stubs.Backend;
import com.syretro.stubs.Microphone;
import com.syretro.stubs.Phone;
import com.syretro.ui.SuggestedContactsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Microphone.class)
public class ContactsTest {

    /**
     * Sends one request to the loopback address on the default HTTP port, adding the token header
     * and a UTF-8 body only when they are given, and returns the response body as text. An error
     * status makes getInputStream throw, so a failing request fails the test.
     */
    static String call(String method, String path, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1" + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("token", token);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void phoneBookIsSyncedSuggestedAndAddedToChat() throws Exception {
        Backend.ensureRunning();
        // Registering this number before sign-up puts one phone-book entry on the service already.
        // Its uid is what the contact sync must report back.
        String johnUid = new JSONObject(call("POST", "/user/create", null,
                "{\"phoneNo\":\"9811122233\",\"countryCode\":\"+91\",\"deviceId\":\"d\",\"registrationId\":\"d\",\"sendOTP\":\"1\"}")).getString("uid");
        File dir = Files.createTempDirectory("phone").toFile();
        // Lines are name;number. The list mixes numbers with and without a country code, a leading
        // 0, a landline, a foreign number, a second name for an already listed number, and names
        // starting with a digit or a symbol.
        Files.write(new File(dir, "contacts.txt").toPath(), ("John Smith;+91 98111 22233\nRavi Kumar;09822 334455\n"
                + "Meera Nair;+91 97000 11122\n1 Office;+91 99000 55566\n@Home Plumber;+91 99887 76655\n"
                + "Landline Desk;+91 80 2345 6789\nRavi Kumar Work;+91 98223 34455\nSunil Mehta;+91 93333 44455\nEmma Brown;+1 650-253-0000\n"
                + "Kiran Bose;+91 98111 33301\nLata Iyer;+91 98111 33302\nTara Singh;+91 98111 33303\nUma Rao;+91 98111 33304\n"
                + "Varun Das;+91 98111 33305\nWasim Ali;+91 98111 33306\nYash Jain;+91 98111 33307\nZoya Khan;+91 98111 33308\n").getBytes());
        // Call-log lines give number, name and direction. Only outgoing calls appear, and they
        // supply the first-login suggestions.
        Files.write(new File(dir, "calls.txt").toPath(), ("+91 98111 22233;John Smith;outgoing;1\n+91 97000 11122;Meera Nair;outgoing;2\n"
                + "+91 93333 44455;Sunil Mehta;outgoing;4\n").getBytes());
        Phone phone = new Phone();
        phone.play(Arrays.asList("contacts contacts.txt", "calls calls.txt",
                "type phone_number 9876500003", "click send_button", "wait 2", "otp otp", "click send_button", "wait 1",
                "type enter_name Asha", "click enter_name_button", "click allow_all_button", "allow", "wait 6",
                "click dismiss_button"), dir);

        // the phone book: normalised numbers, a foreign one with its own country code, without the
        // landline or the repeated number, names and avatars
        assertEquals("919900055566,919988776655,16502530000,919811122233,919811133301,919811133302,919700011122,919822334455,919333344455,"
                + "919811133303,919811133304,919811133305,919811133306,919811133307,919811133308", OKConfig.getParam(OKConfig.CONTACTS_CSV));
        // For a number listed twice, the stored name comes from its first phone-book line. The
        // expected CSV above holds that number once, drops the landline, and follows the contact
        // names in sorted order.
        assertEquals("Ravi Kumar", OKConfig.getParam("CONTACT_NAME_919822334455"));
        // Each contact gets an avatar index stored under its normalised number. The test checks
        // only that the index is set and is not negative.
        assertTrue(OKConfig.getIntParam("avtar_919333344455") >= 0);
        // the server has the contacts under their own names
        JSONArray onOk = new JSONArray(call("GET", "/contacts?jobid=" + OKConfig.getParam(OKConfig.CONTACT_SYNC_JOB_ID), OKConfig.getAuthToken(), null));
        // Only the contact registered at the start is on the service. The server returns it under
        // its phone-book name.
        assertEquals(1, onOk.length());
        assertEquals(johnUid, onOk.getJSONObject(0).getString("id"));
        assertEquals("John Smith", onOk.getJSONObject(0).getString("name"));

        // first login: the call-log contacts not on the service, each with an SMS invite
        String suggested = phone.screenText();
        assertTrue(suggested, suggested.contains("Meera Nair") && suggested.contains("Sunil Mehta") && !suggested.contains("John Smith"));
        // The two invites are answered with one sent and one failed SMS, so one toast of each kind
        // must appear.
        phone.steps(Arrays.asList("tap Meera Nair", "sms ok", "tap Sunil Mehta", "sms fail"));
        assertTrue(ShadowToast.showedToast("Meera Nair has been invited"));
        assertTrue(ShadowToast.showedToast("Message could not be sent. Please try again later."));
        phone.steps(Arrays.asList("click proceed_button", "wait 2"));
        // The default of true makes this check fail if the flag was never written.
        assertFalse(OKConfig.getBooleanParam(OKConfig.FIRST_TIME_LOGGED_IN, true));

        // the sync job's push stores the ids of the contacts on OK
        phone.steps(Arrays.asList("push sync", "wait 2", "tap Invite friends", "wait 3"));
        // The contact's service uid is stored against its normalised number only after the sync
        // push.
        assertEquals(johnUid, OKConfig.getParam("OKID_919811122233"));
        String invite = phone.screenText();
        assertTrue(invite, invite.contains("Suggested contacts") && invite.contains("All contacts") && invite.contains("Active on OK"));

        // Jumping to a letter in the index must scroll the list so that the first visible row is
        // the contact whose name starts with that letter.
        phone.steps(Arrays.asList("index J"));
        RecyclerView list = phone.top().findViewById(R.id.recycler_view);
        int firstRow = ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
        assertEquals("John Smith", ((android.widget.TextView) list.getLayoutManager().findViewByPosition(firstRow).findViewById(R.id.name)).getText().toString());

        // The search matches the surname too, and rows that do not match are hidden.
        phone.steps(Arrays.asList("search sm"));
        assertTrue(phone.screenText().contains("John Smith"));
        assertFalse(phone.screenText().contains("Meera Nair"));

        // An empty search restores the full list. Adding the foreign contact to chat creates a
        // message folder under external storage, named by its normalised number.
        phone.steps(Arrays.asList("search", "tap Emma Brown"));
        assertTrue(ShadowToast.showedToast("Added Emma Brown to Chat"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ok/16502530000").isDirectory());
        phone.steps(Arrays.asList("back", "wait 2"));
        // Back on the home screen, the newly added contact is the first tile.
        assertTrue(phone.screenText(), phone.screenText().startsWith("[MainActivity] | Emma Brown"));

        // once Meera is on the service, a second visit to the suggestions lists Sunil alone
        call("POST", "/user/create", null, "{\"phoneNo\":\"9700011122\",\"countryCode\":\"+91\",\"deviceId\":\"m\",\"registrationId\":\"m\",\"sendOTP\":\"1\"}");
        SuggestedContactsActivity again = Robolectric.buildActivity(SuggestedContactsActivity.class).setup().get();
        phone.steps(Arrays.asList("wait 6"));
        android.view.ViewGroup rows = again.findViewById(R.id.chat_list_linearview);
        assertEquals(1, rows.getChildCount());
        assertEquals("Sunil Mehta", ((android.widget.TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // refused the contacts, the suggestions give way to home instead of asking without end
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        SuggestedContactsActivity refused = Robolectric.buildActivity(SuggestedContactsActivity.class).setup().get();
        // The denial is delivered by hand, and the screen must finish rather than ask again.
        refused.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
    }
}
