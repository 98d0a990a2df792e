// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics: the real library can't be had here;
// nothing is reported, the calls are only logged.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "user identifier " + identifier);
    }

    public static void setUserName(String name) {
        Log.d(TAG, "user name " + name);
    }
}
