// Stand-in for MPAndroidChart (v3.0.x API) ComponentBase: the real library can't be had here; the
// parent of the chart's axes and legend, which the stand-in chart doesn't draw, so their enabled
// flag is not kept.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    public void setEnabled(boolean enabled) {
    }
}
