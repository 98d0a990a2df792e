// Stand-in for MPAndroidChart (v3.0.x API) MPPointF: the real library can't be had here; a plain x/y
// pair (a marker's drawing offset).
package com.github.mikephil.charting.utils;

public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
