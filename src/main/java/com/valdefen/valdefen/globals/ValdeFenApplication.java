/*
 * Holds the process-wide application object. At start-up it sets up the Facebook SDK, stores
 * itself in a static field, runs the app's global setup and installs a shared Picasso instance.
 * Other code reaches it through the static getters, registers or removes a connectivity receiver
 * on demand, and fetches one lazily built analytics tracker.
 */
package com.valdefen.valdefen.globals;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.valdefen.valdefen.R;
import com.valdefen.valdefen.broadcastreceivers.NetworkStateReceiver;
import com.squareup.picasso.Picasso;

public class ValdeFenApplication extends Application {
    
    /**
     * Set in onCreate, so the static getters return null if called before the application has been
     * created.
     */
    private static ValdeFenApplication instance;

    private NetworkStateReceiver mNetworkStateReceiver;
    
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        FacebookSdk.sdkInitialize(getApplicationContext());

        instance = this;

        Globals.initApplication(getApplicationContext());

        Picasso picasso = new Picasso.Builder(this).build();
        picasso.setIndicatorsEnabled(Globals.isDebuggable);
        picasso.setLoggingEnabled(false);
        // Picasso accepts a singleton only once and only before its default instance is first
        // used, so this is done during onCreate.
        Picasso.setSingletonInstance(picasso);
    }

    @Override
    public void onTerminate() {
        unregisterNetworkStateReceiver();
        super.onTerminate();
    }
    
    public static Context getAppContext() {
        return instance;
    }
    
    public static ValdeFenApplication getApp() {
        return instance;
    }

    public void registerNetworkStateReceiver() {
        // The null check means repeated calls register only one receiver; unregistering clears the
        // field so the receiver can be registered again.
        if( mNetworkStateReceiver == null ) {
            mNetworkStateReceiver = new NetworkStateReceiver();
            registerReceiver(mNetworkStateReceiver, new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION ));
        }
    }
    
    public void unregisterNetworkStateReceiver() {
        if( mNetworkStateReceiver != null ) {
            unregisterReceiver(mNetworkStateReceiver);
            mNetworkStateReceiver = null;
        }
    }

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}
