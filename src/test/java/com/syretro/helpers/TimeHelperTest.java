package com.syretro.helpers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TimeHelperTest {

    @Test
    public void agesReadInTheLargestWholeUnit() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        assertEquals("just now", TimeHelper.relativeTimeWithNoOffset(context, new Date(now - 30 * 1000)));
        assertEquals("1 minute ago", TimeHelper.relativeTimeWithNoOffset(context, new Date(now - 90 * 1000)));
        assertEquals("2 hours ago", TimeHelper.relativeTimeWithNoOffset(context, new Date(now - 7500 * 1000)));
        assertEquals("3 days ago", TimeHelper.relativeTimeWithNoOffset(context, new Date(now - 3L * 24 * 3600 * 1000 - 60000)));
    }
}
