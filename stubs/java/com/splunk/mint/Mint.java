// Stand-in for Splunk MINT's crash reporting (not served by the registry): with no crash reports
// to send them with, the breadcrumbs are logged.
package com.splunk.mint;

import android.util.Log;

public class Mint {

    public static void leaveBreadcrumb(String breadcrumb) {
        Log.d("Mint", breadcrumb);
    }
}
