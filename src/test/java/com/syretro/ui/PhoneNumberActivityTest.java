package com.syretro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.syretro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberActivityTest {

    @Test
    public void invalidNumberStaysAndValidNumberIsReturned() {
        ActivityController<PhoneNumberActivity> controller = Robolectric.buildActivity(PhoneNumberActivity.class).setup();
        PhoneNumberActivity activity = controller.get();
        // with logging off, the device ids and the number stay out of the system log
        assertTrue(ShadowLog.getLogsForTag("Dual = ").isEmpty());
        EditText phone = activity.findViewById(R.id.phone_number);

        phone.setText("12345");
        activity.findViewById(R.id.send_button).performClick();
        assertEquals("Please enter correct phone number", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        phone.setText("9876543210");
        activity.findViewById(R.id.send_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("919876543210", result.getStringExtra("INTENT_PARAM_PHONE_NUMBER"));
        assertEquals("+91", result.getStringExtra("INTENT_PARAM_COUNTRY_CODE"));
    }

    @Test
    public void backReturnsBackPressed() {
        PhoneNumberActivity activity = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("BACK_PRESSED", false));
    }
}
