// Stand-in for Google Play services maps' BitmapDescriptor: the real library can't be had here; it
// names the drawable resource that the stand-in MapView draws for a marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    /** Stand-in only (read by the stand-in MapView): the drawable resource id. */
    public int getResourceId() {
        return mResourceId;
    }
}
