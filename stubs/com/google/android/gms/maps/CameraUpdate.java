// Stand-in for Google Play services maps' CameraUpdate: the real library can't be had here; it records
// what CameraUpdateFactory was asked for, and GoogleMap turns that into a camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    // Either a position (a NaN zoom keeps the current zoom) or bounds to fit into width x height.
    final LatLng mTarget;
    final float mZoom;
    final CameraPosition mPosition;
    final LatLngBounds mBounds;
    final int mWidth;
    final int mHeight;
    final int mPadding;

    CameraUpdate(LatLng target, float zoom, CameraPosition position, LatLngBounds bounds, int width, int height, int padding) {
        mTarget = target;
        mZoom = zoom;
        mPosition = position;
        mBounds = bounds;
        mWidth = width;
        mHeight = height;
        mPadding = padding;
    }
}
