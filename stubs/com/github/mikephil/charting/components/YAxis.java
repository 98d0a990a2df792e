// Stand-in for MPAndroidChart (v3.0.x API) YAxis: the real library can't be had here; it only stores
// the values the app sets (the stand-in LineChart does not draw axes).
package com.github.mikephil.charting.components;

public class YAxis extends ComponentBase {

    public enum AxisDependency {
        LEFT,
        RIGHT
    }

    private boolean mDrawLimitLinesBehindData;

    public void setDrawLimitLinesBehindData(boolean enabled) {
        mDrawLimitLinesBehindData = enabled;
    }
}
