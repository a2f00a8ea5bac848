/*
 * Writes each event as an info line under one log tag, through a static call needing no instance.
 */
package com.dorravia.dartsscoreboard;

import android.util.Log;

/**
 * Analytics events of the app. Analytics is not rebuilt here: the events go to the log.
 */
public class EventLogger {
    private static final String TAG = "EventLogger";

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }
}
