/*
 * Sends one event per call to the application's default Google Analytics tracker, using the
 * action's category and label, then logs the label at debug level.
 */
package com.valdefen.valdefen.analytics;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valdefen.valdefen.globals.ValdeFenApplication;
import com.valdefen.valdefen.statics.Logger;

public class AnalyticsHelper {
    public static void sendAction(AnalyticsAction action){
        Tracker analyticsTracker = ValdeFenApplication.getApp().getDefaultTracker();
        analyticsTracker.send(new HitBuilders.EventBuilder()
            .setCategory(action.getCategory())
            .setAction(action.toString())
            .build());

        Logger.logDebug(action.toString());
    }
}
