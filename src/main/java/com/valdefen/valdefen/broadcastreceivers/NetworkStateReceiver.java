/*
 * Reacts to connectivity broadcasts: when the network-info extra reports a connected state and
 * Globals.isWifiOnly is set, it asks the feed fragment to check for data, the map fragment to set
 * its layer and the photo gallery to refresh, in that order, through their static entry points.
 */
package com.valdefen.valdefen.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valdefen.valdefen.activities.PhotoGallery;
import com.valdefen.valdefen.fragments.RBMapFragment.RBMapFragment;
import com.valdefen.valdefen.fragments.feed.MainTabFeedFragment;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.statics.Logger;

/**
 * Class listening for a network state change.
 * <p/>
 * When Network is back, check if we shall synchronize.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug("Network RECEIVE");
        if (intent.getExtras() != null) {
            NetworkInfo networkInfo = intent.getExtras().getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);

            // Both conditions must hold; any other state, such as a disconnect, or a false
            // isWifiOnly flag, makes the broadcast a no-op apart from the debug log.
            if (networkInfo.getState() == NetworkInfo.State.CONNECTED && Globals.isWifiOnly) {
                Logger.logDebug("Network connected");
                MainTabFeedFragment.sendMessage();//Check for feed data

                RBMapFragment.setMapLayer();

                PhotoGallery.sendMessage();
            }
        }
    }
}
