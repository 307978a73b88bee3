package com.android.utils;

import android.util.Log;

import com.android.model.Country;

/**
 * Connection events for analytics. The analytics service is not part of this build, so the
 * events are only written to the log.
 */
public class TrackingManager {
    private static final String TAG = "TrackingManager";
    private static TrackingManager instance;

    public static synchronized TrackingManager getInstanse() {
        if (instance == null) {
            instance = new TrackingManager();
        }
        return instance;
    }

    public void onStartPressed() {
        Log.d(TAG, "start_pressed");
    }

    public void onConnected() {
        Log.d(TAG, "connected");
    }

    public void onDisconnected() {
        Log.d(TAG, "disconnected");
    }

    public void onConnectFailed(Country country) {
        Log.d(TAG, "connect_failed: " + (country == null ? "none" : country.getCountryShort()));
    }
}
