// Stand-in for Crashlytics Answers' com.crashlytics.android.answers.Answers: the real library can't be
// had here; events are only logged.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers";
    private static final Answers sInstance = new Answers();

    public static Answers getInstance() {
        return sInstance;
    }

    public void logCustom(CustomEvent event) {
        Log.d(TAG, "logCustom " + event);
    }
}
