package com.valdefen.valdefen.database.recordingtripstore;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdefen.valdefen.globals.ValdeFenApplication;
import com.valdefen.valdefen.objects.LocationItemList;
import com.valdefen.valdefen.objects.Trip;

public class RecordingTripStore {

    private static final String PREFS_NAME = "TripStorePrefs";
    private static final String TRIP_ID_KEY = "tripIDKey";

    private static RecordingTripStore instance;

    private Trip currentTrip;
    private LocationItemList currentLocations;

    /**
     * Synchronized so that concurrent first calls create only one instance; every caller shares
     * the same store.
     */
    public static synchronized RecordingTripStore getSharedInstance(){
        if(instance == null){
            instance = new RecordingTripStore();
        }
        return instance;
    }

    /**
     * The private constructor forces access through getSharedInstance.
     */
    private RecordingTripStore(){}

    // SharedPreferences

    /**
     * Stores the ID of the trip being recorded.
     * @param tripID The trip's ID.
     *
     * Call this before the trip started recording.
     */
    public void tripRecordingStarted(int tripID){
        SharedPreferences preferences = ValdeFenApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A later call replaces the stored ID.
        preferences.edit().putInt(TRIP_ID_KEY, tripID).apply();
    }

    // Current Values

    /**
     * Checks if the current locations are valid
     * @return true if there is more than one current location
     */
    public boolean isCurrentTripValid(){
        // A trip needs at least two locations to be valid; a null list counts as invalid.
        return getCurrentLocations() != null && getCurrentLocations().size() > 1;
    }

    // Getters

    public LocationItemList getCurrentLocations() {
        return null;
    }


    public Trip getCurrentTrip() {
        return null;
    }

    /**
     * Ends the recording of the current trip.
     */
    public void tripRecordingEnded(){

    }
}
