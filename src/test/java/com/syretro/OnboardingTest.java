/*
 * Robolectric tests of sign-up. A full scripted first run checks input rejections, the stored
 * account parameters, the MQTT connection and the screen-view hits. Two small tests drive the name
 * screen's keyboard action and the OTP screen's error messages directly. The local backend is
 * started before each test.
 */
package com.syretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.syretro.config.OKConfig;
import com.syretro.stubs.Backend;
import com.syretro.stubs.Microphone;
import com.syretro.stubs.Phone;
import com.syretro.ui.OTPActivity;
import com.syretro.ui.UserNameActivity;
import com.syretro.ui.tile.InviteTileView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Microphone.class)
public class OnboardingTest {

    @Before
    public void startBackend() throws IOException {
        Backend.ensureRunning();
    }

    @Test
    public void firstRunLeadsThroughOnboardingToHome() throws Exception {
        Phone phone = new Phone();
        // The script feeds a too-short number, a wrong code and a denied permission before the
        // valid inputs, so each rejection path runs once before success.
        phone.play(Arrays.asList(
                "type phone_number 12345", "click send_button",
                "type phone_number 9876500001", "click send_button", "wait 2",
                "type otp 000000", "click send_button", "wait 1",
                "otp otp", "click send_button", "wait 1",
                "type enter_name Asha", "click enter_name_button",
                "click allow_all_button", "deny", "click allow_all_button", "allow", "wait 3"), new File("."));

        assertTrue(ShadowToast.showedToast("Please enter correct phone number"));
        assertTrue(ShadowToast.showedToast("Wrong code. Please check and try again."));
        // The stored number joins the country code's digits to the typed number. The code, with
        // its plus, and the bare number are also kept separately.
        assertEquals("919876500001", OKConfig.getParam(OKConfig.MY_PHONE_NUMBER));
        assertEquals("+91", OKConfig.getParam(OKConfig.MY_COUNTRY_CODE));
        assertEquals("9876500001", OKConfig.getParam(OKConfig.MY_PHONE_NUMBER_WITHOUT_CODE));
        assertEquals("Asha", OKConfig.getParam(OKConfig.MY_NAME));
        assertTrue(OKConfig.getParam(OKConfig.OTP).matches("\\d{6}"));
        assertTrue(OKConfig.getAuthToken().length() > 0);
        // with an empty call log there is nothing to suggest: straight home
        assertFalse(OKConfig.getBooleanParam(OKConfig.FIRST_TIME_LOGGED_IN, true));
        assertTrue(phone.screenText(), phone.screenText().startsWith("[MainActivity]") && phone.screenText().contains("Invite friends"));

        Context app = RuntimeEnvironment.getApplication();
        String uid = PreferenceManager.getDefaultSharedPreferences(app).getString(OKConfig.MY_UID, "");
        assertTrue(uid.matches("U\\d+"));
        // The application's MQTT client must be connected, using the account's uid as its client
        // id.
        MqttClient client = ((SyreTroApplication) app).getMqttClient();
        assertTrue(client.isConnected());
        assertEquals(uid, client.getClientId());

        // a later start goes straight home
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No activity is started for a result, which shows that the later start skips onboarding.
        // Its first tile is the invite tile.
        assertNull(shadowOf(later).getNextStartedActivityForResult());
        assertTrue(((android.view.ViewGroup) later.findViewById(R.id.tile_grid)).getChildAt(0) instanceof InviteTileView);

        List<String> screenViews = new ArrayList<>();
        // Only screenview hits are kept, by their screen name. The expected list covers the
        // onboarding screens plus two home screens: one from the first run and one from the later
        // start.
        for (Map<String, String> hit : ((SyreTroApplication) app).getDefaultTracker().hits) {
            if ("screenview".equals(hit.get("t"))) screenViews.add(hit.get("cd"));
        }
        assertEquals(Arrays.asList("Enter Phone", "Enter OTP", "Name screen", "Chat Screen", "Chat Screen"), screenViews);
    }

    @Test
    public void keyboardDoneSavesTheNameOnlyWhenThereIsOne() {
        UserNameActivity activity = Robolectric.buildActivity(UserNameActivity.class).setup().get();
        EditText name = activity.findViewById(R.id.enter_name);
        // Done with an empty field must not finish the screen. With text entered, Done saves the
        // name and finishes.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(activity.isFinishing());
        name.setText("Asha");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(activity.isFinishing());
        assertEquals("Asha", OKConfig.getParam(OKConfig.MY_NAME));
    }

    @Test
    public void otpScreenTellsAWrongCodeFromAnUnreachableServer() {
        OTPActivity activity = Robolectric.buildActivity(OTPActivity.class).setup().get();
        // An error given as a JSON object means the server rejected the code, and an IOException
        // means the server could not be reached. Each case gives its own toast.
        activity.onError(new JSONObject());
        assertEquals("Wrong code. Please check and try again.", ShadowToast.getTextOfLatestToast());
        activity.onError(new IOException("Failed to connect"));
        assertEquals("Could not reach the server. Please try again.", ShadowToast.getTextOfLatestToast());
    }
}
