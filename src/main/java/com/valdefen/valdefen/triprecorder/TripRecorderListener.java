/*
 * Callbacks a TripRecorder sends to display listeners: state changes, live metrics in seconds,
 * km/h and metres, each stored coordinate, and coarse positions.
 */
package com.valdefen.valdefen.triprecorder;

import com.google.android.gms.maps.model.LatLng;
import com.valdefen.valdefen.objects.LocationItem;

public interface TripRecorderListener {

    void onTripRecordingStateChanged(TripRecordingState newState);
    void onRecord(int duration, float currentSpeed, int distance, float maxSpeed, float averageSpeed, float altitude);
    void onLocationRecorded(LocationItem locationItem);

    void onCoarseLocationArrived(LatLng coarseLatLng);
}
