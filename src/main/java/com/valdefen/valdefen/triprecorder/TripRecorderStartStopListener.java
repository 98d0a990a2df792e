/*
 * Told when recording starts and when it ends; success is false when the trip was discarded.
 */
package com.valdefen.valdefen.triprecorder;

public interface TripRecorderStartStopListener {
    void onTripRecordingStarted();
    void onTripRecordingEnded(int tripId, boolean success);
}
