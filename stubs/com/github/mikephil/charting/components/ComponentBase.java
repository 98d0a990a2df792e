// Stand-in for MPAndroidChart (v3.0.x API) ComponentBase: the real library can't be had here; the
// enabled flag shared by the chart's parts.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
