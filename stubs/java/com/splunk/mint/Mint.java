// Stand-in for Splunk MINT's crash reporting (not served by the registry): the breadcrumbs that
// would go with a crash report are kept in memory and logged.
package com.splunk.mint;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Mint {
    public static final List<String> breadcrumbs = new ArrayList<>();

    public static synchronized void leaveBreadcrumb(String breadcrumb) {
        breadcrumbs.add(breadcrumb);
        Log.d("Mint", breadcrumb);
    }
}
