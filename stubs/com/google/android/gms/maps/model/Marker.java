// Stand-in for Google Play services maps' Marker: the real library can't be had here; a marker that
// GoogleMap.addMarker made from MarkerOptions. Moving it redraws the map.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng mPosition;
    private final String mTitle;
    private final BitmapDescriptor mIcon;
    private final Runnable mOnChange;

    /** Stand-in only: made by GoogleMap.addMarker; onChange redraws the map. */
    public Marker(MarkerOptions options, Runnable onChange) {
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mIcon = options.mIcon;
        mOnChange = onChange;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mOnChange.run();
    }

    public String getTitle() {
        return mTitle;
    }

    /** Stand-in only (read by the stand-in MapView): the icon, or null for the default pin. */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
