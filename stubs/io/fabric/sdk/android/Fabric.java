// Stand-in for Fabric's io.fabric.sdk.android.Fabric: the real library can't be had here; with() starts
// nothing and only logs.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private static final String TAG = "Fabric";

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        Log.d(TAG, "with " + kits.length + " kit(s)");
        return new Fabric();
    }
}
