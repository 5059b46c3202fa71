/*
 * Stand-in for Parse's crash reporting, which parse-android 1.10.0 does not hold and no registry
 * serves: enabling it only logs.
 */
package com.parse;

import android.content.Context;
import android.util.Log;

public class ParseCrashReporting {

    public static void enable(Context context) {
        Log.d("ParseCrashReporting", "crash reporting is off in this build");
    }
}
