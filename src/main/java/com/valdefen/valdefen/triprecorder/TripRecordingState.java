/*
 * States of a TripRecorder: RUNNING at or above 5 km/h, PAUSED_BY_SPEED below that speed, and
 * PAUSED_BY_NO_LOCATION without a fine fix. Each state maps to a status string resource.
 */
package com.valdefen.valdefen.triprecorder;

import com.valdefen.valdefen.R;

public enum TripRecordingState {
    RUNNING,
    PAUSED_BY_SPEED,
    PAUSED_BY_NO_LOCATION;

    public int getStringResourceId() {
        switch (this) {
            case RUNNING:
                return R.string.recording_status_text_view_on_text;
            case PAUSED_BY_SPEED:
                return R.string.recording_status_text_view_paused_text;
            case PAUSED_BY_NO_LOCATION:
                return R.string.recording_status_text_view_waiting_for_location;
            default:
                return R.string.recording_status_text_view_on_text;
        }
    }

}
