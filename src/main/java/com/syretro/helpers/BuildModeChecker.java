/*
 * Turns off the static logging switches in six screens and helpers. check runs the log step and
 * then checkForAnalytics, whose body is empty. Switches in other classes, such as
 * FileHelper.LOG_ON, are left as they are.
 */
package com.syretro.helpers;

import com.syretro.MainActivity;
import com.syretro.net.IncomingChatChecker;
import com.syretro.ui.LanguageSelectionActivity;
import com.syretro.ui.OTPActivity;
import com.syretro.ui.PhoneNumberActivity;

public class BuildModeChecker {

    public static void check() {

        checkForLog();
        checkForAnalytics();
    }

    public static void checkForLog() {

        /**
         * Turn logging off
         */
        MainActivity.LOG_ON = false;
        LanguageSelectionActivity.LOG_ON = false;
        PhoneNumberActivity.LOG_ON = false;
        OTPActivity.LOG_ON = false;
        PhoneNumberHelper.LOG_ON = false;
        IncomingChatChecker.LOG_ON = false;
    }


    public static void checkForAnalytics() {
    }
}
