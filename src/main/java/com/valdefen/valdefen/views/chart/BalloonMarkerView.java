package com.valdefen.valdefen.views.chart;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.valdefen.valdefen.R;

/**
 * Chart marker that shows the highlighted value, rounded to a whole number, in a balloon above
 * the point. The layout must hold a TextView with the id balloon_text_view.
 */
public class BalloonMarkerView extends MarkerView {

    private TextView mContentTextView;

    public BalloonMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        mContentTextView = (TextView) findViewById(R.id.balloon_text_view);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The y value is already in the selected unit (speed or altitude).
        mContentTextView.setText(String.valueOf(Math.round(e.getY())));
        super.refreshContent(e, highlight);
    }

    /**
     * Centres the balloon horizontally with its bottom on the point.
     */
    @Override
    public MPPointF getOffset() {
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
