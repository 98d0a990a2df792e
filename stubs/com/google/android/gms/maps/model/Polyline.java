// Stand-in for Google Play services maps' Polyline: the real library can't be had here; a line that
// GoogleMap.addPolyline made from PolylineOptions. Changing its points redraws the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private List<LatLng> mPoints;
    private final int mColor;
    private final float mWidth;
    private final Runnable mOnChange;

    /** Stand-in only: made by GoogleMap.addPolyline; onChange redraws the map. */
    public Polyline(PolylineOptions options, Runnable onChange) {
        mPoints = new ArrayList<>(options.mPoints);
        mColor = options.mColor;
        mWidth = options.mWidth;
        mOnChange = onChange;
    }

    /** Returns a copy: changes reach the map only through setPoints. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
        mOnChange.run();
    }

    public int getColor() {
        return mColor;
    }

    public float getWidth() {
        return mWidth;
    }
}
