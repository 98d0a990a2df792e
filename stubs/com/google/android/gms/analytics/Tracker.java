// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker: the real library can't
// be had here; a sent hit is only logged.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public final class Tracker {

    private static final String TAG = "Tracker";

    Tracker() {
    }

    public void send(Map<String, String> params) {
        Log.d(TAG, "send " + params);
    }
}
