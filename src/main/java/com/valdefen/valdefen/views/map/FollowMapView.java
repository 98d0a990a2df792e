/*
 * Extends a map view so a marker can track the camera center while follow mode is on. getMapAsync
 * routes the ready map through an internal callback, which stores the map, applies follow mode to
 * scroll gestures and installs a camera listener. Only after that does it hand the map to the
 * caller. Follow mode is saved and restored with the view state; the marker is not.
 */
package com.valdefen.valdefen.views.map;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

public class FollowMapView extends MapView {

    /**
     * Moved to the camera center on each camera move while following; when null, moving is
     * skipped.
     */
    private Marker followMarker;
    private boolean isFollow;
    /**
     * Null until the ready callback runs, which is why setFollowMode checks it.
     */
    private GoogleMap map;
    /**
     * Only the latest caller's callback is kept, so a second getMapAsync before the map is ready
     * makes both internal callbacks forward to that latest one.
     */
    private OnMapReadyCallback listener;

    public FollowMapView(Context context) {
        super(context);
    }

    public FollowMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FollowMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FollowMapView(Context context, GoogleMapOptions googleMapOptions) {
        super(context, googleMapOptions);
    }

    /**
     * Scrolling is disabled while following, so the camera and marker move only by code. Before
     * the map is ready, only the flag is stored, and the ready map takes it.
     */
    public void setFollowMode(boolean isFollow) {
        this.isFollow = isFollow;

        if (map != null)
            map.getUiSettings().setScrollGesturesEnabled(!isFollow);
    }

    public void setFollowMarker(Marker followMarker) {
        this.followMarker = followMarker;
    }

    @Override
    public void getMapAsync(OnMapReadyCallback callback) {
        this.listener = callback;
        // The caller's callback is not passed on directly, so the setup in onMapReadyCallback
        // always runs before it.
        super.getMapAsync(onMapReadyCallback);
    }

    private OnMapReadyCallback onMapReadyCallback = (GoogleMap googleMap) -> {
        map = googleMap;
        // Applies a follow mode set before the map was ready or restored with the view.
        googleMap.getUiSettings().setScrollGesturesEnabled(!isFollow);
        googleMap.setOnCameraMoveListener(() -> {
            // Runs on every camera move and keeps the marker on the camera target while following;
            // with follow mode off, the marker stays put.
            if (isFollow && followMarker != null)
                followMarker.setPosition(googleMap.getCameraPosition().target);
        });
        // Called last so the caller gets the map with the follow settings and camera listener
        // already applied.
        listener.onMapReady(googleMap);
    };

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        // Only the follow flag is added on top of the MapView state.
        savedState.isFollow = isFollow;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(@Nullable Parcelable state) {
        SavedState savedState = (SavedState) state;
        // The inner state goes to super before isFollow is read, mirroring the wrapping in
        // onSaveInstanceState.
        super.onRestoreInstanceState(savedState.getSuperState());
        isFollow = savedState.isFollow;
    }

    private static class SavedState extends BaseSavedState {

        boolean isFollow;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Read where writeToParcel writes it: one byte after the base state, 1 for true.
            isFollow = in.readByte() == 1;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeByte((byte) (isFollow ? 1 : 0));
        }

        /**
         * Parcelable needs this static CREATOR so the system can rebuild SavedState from a parcel.
         */
        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
