/*
 * Stand-in for Google Analytics v3's EasyTracker, which no registry serves: it logs what the app
 * reports instead of sending it.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

    private static final EasyTracker INSTANCE = new EasyTracker();

    /**
     * Ignores the context; the real EasyTracker reads its settings from app resources.
     */
    public static EasyTracker getInstance(Context context) {
        return INSTANCE;
    }

    public void activityStart(Activity activity) {
        Log.d("EasyTracker", "start " + activity.getLocalClassName());
    }

    public void activityStop(Activity activity) {
        Log.d("EasyTracker", "stop " + activity.getLocalClassName());
    }

    public void send(Map<String, String> params) {
        Log.d("EasyTracker", "send " + params);
    }
}
