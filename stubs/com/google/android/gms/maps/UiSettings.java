// Stand-in for Google Play services maps' UiSettings: the real library can't be had here; it stores the
// one setting the app changes, which the stand-in MapView obeys when dragged.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mScrollGesturesEnabled = true;

    UiSettings() {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        mScrollGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return mScrollGesturesEnabled;
    }
}
