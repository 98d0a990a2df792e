// Stand-in for MPAndroidChart (v3.0.x API) LineDataSet: the real library can't be had here; the entries
// (sorted by x) and the look the app sets. Values are not drawn, whatever setDrawValues says.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {

    public enum Mode {
        LINEAR,
        CUBIC_BEZIER
    }

    private final List<Entry> mValues;
    private final String mLabel;
    private int mColor = 0xff8ceaff;
    private float mLineWidth = 1;
    private boolean mDrawCircles = true;
    private boolean mDrawValues = true;
    private Mode mMode = Mode.LINEAR;
    private int mHighLightColor = 0xffffbb73;
    private boolean mDrawFilled;
    private Drawable mFillDrawable;
    private int mFillColor = 0xff8ceaff;

    public LineDataSet(List<Entry> values, String label) {
        // Copied to an array list: entries are read by index while drawing.
        mValues = values == null ? new ArrayList<>() : new ArrayList<>(values);
        mLabel = label;
    }

    public int getEntryCount() {
        return mValues.size();
    }

    public Entry getEntryForIndex(int index) {
        return mValues.get(index);
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    /** In dp. */
    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public Mode getMode() {
        return mMode;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    public int getHighLightColor() {
        return mHighLightColor;
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    public boolean isDrawFilledEnabled() {
        return mDrawFilled;
    }

    /** Drawn across the chart's content area, clipped to the area under the line. */
    public void setFillDrawable(Drawable drawable) {
        mFillDrawable = drawable;
    }

    public Drawable getFillDrawable() {
        return mFillDrawable;
    }

    public void setFillColor(int color) {
        mFillColor = color;
        mFillDrawable = null;
    }

    public int getFillColor() {
        return mFillColor;
    }
}
