/*
 * Persists the id of the trip being recorded in private shared preferences so that a later
 * TripRecorder can resume it. getCurrentTripId returns -1 when nothing is stored. apply() makes
 * the value visible to reads in this process at once and writes it to disk asynchronously.
 */
package com.valdefen.valdefen.triprecorder;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdefen.valdefen.globals.ValdeFenApplication;

public class TripRecordingStore {

    private static final String PREFS_NAME = "TripStorePrefs";
    private static final String TRIP_ID_KEY = "tripIDKey";

    public void saveTripId(int tripId) {
        SharedPreferences preferences = ValdeFenApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit().putInt(TRIP_ID_KEY, tripId).apply();
    }

    public void removeTripId() {
        SharedPreferences preferences = ValdeFenApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit().remove(TRIP_ID_KEY).apply();
    }

    public int getCurrentTripId() {
        SharedPreferences preferences = ValdeFenApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(TRIP_ID_KEY, -1);
    }

}
