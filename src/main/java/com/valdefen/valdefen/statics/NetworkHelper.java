package com.valdefen.valdefen.statics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.globals.ValdeFenApplication;

/**
 * Tells whether the app may talk to the server now.
 */
public class NetworkHelper {

    /**
     * True when the device has a connected network.
     */
    public static boolean isDeviceOnline(Context context) {
        return getActiveNetworkInfo(context) != null;
    }

    /**
     * True when the device is online and, while Globals.isWifiOnly is set, the network is Wi-Fi.
     * With showMessage the user is told why not, by a toast on the main thread.
     */
    public static boolean isCommunicationEnabled(boolean showMessage) {
        Context context = ValdeFenApplication.getAppContext();
        NetworkInfo networkInfo = getActiveNetworkInfo(context);

        int messageId;
        if (networkInfo == null) {
            messageId = R.string.toast_message_check_internet;
        } else if (Globals.isWifiOnly && networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            messageId = R.string.toast_message_wifi_only;
        } else {
            return true;
        }

        if (showMessage) {
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(context, messageId, Toast.LENGTH_LONG).show());
        }
        return false;
    }

    /**
     * The active network when it is connected, otherwise null.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return null;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected()) ? networkInfo : null;
    }
}
