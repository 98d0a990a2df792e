// Stand-in for Google Play services maps' GoogleMapOptions: the real library can't be had here; the app
// only passes it through a MapView constructor, so it holds nothing.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}
