/*
 * Turns the time elapsed since a timestamp into a localized phrase, and formats a count of seconds
 * as minutes and seconds. Each relativeTime variant converts the elapsed milliseconds to seconds.
 * It then divides repeatedly by the divisors from a resource array, and picks the unit word at the
 * same index from a string array. The variants differ in how "now" is taken and in what they
 * return when the elapsed time is below the first divisor.
 */
package com.syretro.helpers;

import android.content.Context;
import android.util.Log;

import com.syretro.R;

import java.math.BigDecimal;
import java.sql.Time;
import java.util.Date;
import java.util.TimeZone;

public class TimeHelper {

    public static boolean LOG_ON = false;
    private static String TAG = "TimeHelper";

    public static String relativeTime(Context context, Time inputUTCTime) {
        long inputTimeInMillis = inputUTCTime.getTime();
        long currentTimeInMillis = System.currentTimeMillis();

        String[] timeStampStrArr = context.getResources().getStringArray(R.array.time_stamp_strings);
        int[] divisorArr = context.getResources().getIntArray(R.array.time_stamp_divisors);

        int divisorID = 0;
        //convert milliseconds into seconds
        BigDecimal time = new BigDecimal((currentTimeInMillis - inputTimeInMillis) * 0.001);
        BigDecimal divisor = new BigDecimal(divisorArr[divisorID]);
        BigDecimal[] tempArr = time.divideAndRemainder(divisor);
        // The loop stops when a quotient reaches 0 or the last divisor is reached. For example,
        // with divisors 60, 60, 24 and 7,300 s: 7,300/60 gives 121, 121/60 gives 2, and 2/24 gives
        // 0. That leaves time = 2 and divisorID = 2, so the result uses the unit at index 2.
        while (tempArr[0].intValue() != 0 && divisorID < divisorArr.length - 1) {
            time = tempArr[0];
            tempArr = time.divideAndRemainder(new BigDecimal(divisorArr[++divisorID]));
        }
        String timeStamp = "";
        // divisorID stays 0 when the elapsed time is below the first divisor. This variant returns
        // an empty string in that case.
        if (divisorID != 0) {
            timeStamp = context.getResources().getQuantityString(R.plurals.time_stamp_plurals,time.intValue(),time.intValue(),timeStampStrArr[divisorID]);
            if(LOG_ON)Log.d(TAG, "Time stamp = " + timeStamp);
        } else {
            timeStamp = "";
        }
        return timeStamp;
    }

    public static String relativeTime(Context context, Date inputUTCTime) {
        long inputTimeInMillis = inputUTCTime.getTime();
        TimeZone tz = TimeZone.getDefault();
        // Subtracts the default zone's raw offset, which does not include daylight saving, from
        // the current time. For a +05:30 zone, 19,800,000 ms is taken off "now" before the
        // difference is computed.
        long currentTimeInMillis = System.currentTimeMillis() - tz.getRawOffset();

        String[] timeStampStrArr = context.getResources().getStringArray(R.array.time_stamp_strings);
        int[] divisorArr = context.getResources().getIntArray(R.array.time_stamp_divisors);

        int divisorID = 0;
        //convert milliseconds into seconds
        BigDecimal time = new BigDecimal((currentTimeInMillis - inputTimeInMillis) * 0.001);
        BigDecimal divisor = new BigDecimal(divisorArr[divisorID]);
        BigDecimal[] tempArr = time.divideAndRemainder(divisor);
        while (tempArr[0].intValue() != 0 && divisorID < divisorArr.length - 1) {
            time = tempArr[0];
            tempArr = time.divideAndRemainder(new BigDecimal(divisorArr[++divisorID]));
        }
        String timeStamp = "";
        if (divisorID != 0) {
            timeStamp = context.getResources().getQuantityString(R.plurals.time_stamp_plurals,time.intValue(),time.intValue(),timeStampStrArr[divisorID]);
            if(LOG_ON) Log.d(TAG, "Time stamp = " + timeStamp);
        } else {
            // This literal is returned as is and does not come from the resources.
            timeStamp = "just now";
        }
        return timeStamp;
    }

    /**
     * Same as the Date variant, but compares against the current time with no zone offset applied.
     */
    public static String relativeTimeWithNoOffset(Context context, Date inputUTCTime) {
        long inputTimeInMillis = inputUTCTime.getTime();
        long currentTimeInMillis = System.currentTimeMillis();
        String[] timeStampStrArr = context.getResources().getStringArray(R.array.time_stamp_strings);
        int[] divisorArr = context.getResources().getIntArray(R.array.time_stamp_divisors);

        int divisorID = 0;
        //convert milliseconds into seconds
        BigDecimal time = new BigDecimal((currentTimeInMillis - inputTimeInMillis) * 0.001);
        BigDecimal divisor = new BigDecimal(divisorArr[divisorID]);
        BigDecimal[] tempArr = time.divideAndRemainder(divisor);
        while (tempArr[0].intValue() != 0 && divisorID < divisorArr.length - 1) {
            time = tempArr[0];
            tempArr = time.divideAndRemainder(new BigDecimal(divisorArr[++divisorID]));
        }
        String timeStamp = "";
        if (divisorID != 0) {
            timeStamp = context.getResources().getQuantityString(R.plurals.time_stamp_plurals,time.intValue(),time.intValue(),timeStampStrArr[divisorID]);
            if(LOG_ON) Log.d(TAG, "Time stamp = " + timeStamp);
        } else {
            timeStamp = "just now";
        }
        return timeStamp;
    }

    /**
     * 125 s gives min 2 and sec 5, so the result is "02:05". Minutes of 100 or more are printed in
     * full: 6,000 s gives "100:00".
     */
    public static String getFormatedTime(int timeInSec) {
        int min = timeInSec / 60;
        int sec = timeInSec - min * 60;
        String secStr = ("" + sec).trim();
        if (sec == 0) {
            secStr = "00";
        } else if (sec < 10) {
            secStr = "0" + secStr.trim();
        }
        String minStr = ("" + min).trim();
        if (min == 0) {
            minStr = "00";
        } else if (min < 10) {
            minStr = "0" + minStr.trim();
        }
        String time = minStr + ":" + secStr;
        return time;
    }
}
