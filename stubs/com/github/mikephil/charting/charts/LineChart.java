// Stand-in for MPAndroidChart (v3.0.x API) LineChart: the real library can't be had here. A small
// working line chart: it draws the data sets of its LineData (linear or cubic lines, optional fill,
// optional circles) over the data's x range and y range (plus 10% above and below), shows at most
// setVisibleXRangeMaximum x units at a time, pans on drag, zooms x on pinch, animates y with
// animateY, and on a tap highlights the nearest entry, tells the OnChartValueSelectedListener and
// draws the MarkerView there. Axes, legend, description, grid and value labels are not drawn.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Extends View, whereas MPAndroidChart's LineChart descends from Chart, a ViewGroup. Only the
 * two-argument constructor exists here, so the chart cannot be built in code from a Context alone,
 * as the library allows.
 */
public class LineChart extends View {

    private static final float CUBIC_INTENSITY = 0.2f;

    private Description mDescription = new Description();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mContent = new RectF();
    private final float[] mOffsets;
    private final float mDensity;
    private final int mTouchSlop;
    private final ScaleGestureDetector mScaleDetector;

    private boolean mTouchEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;
    private boolean mPinchZoom;
    private boolean mDrawGridBackground;
    private String mNoDataText = "No chart data available.";
    private int mNoDataTextColor = Color.BLACK;
    private OnChartValueSelectedListener mSelectionListener;
    private MarkerView mMarker;
    private LineData mData;
    private Highlight mHighlight;

    // x range of the data, y range of the chart, and the visible x window [mViewXMin, + mVisibleRange]
    private float mXMin;
    private float mXMax;
    private float mYMin;
    private float mYMax;
    private float mViewXMin;
    private float mVisibleRange;
    private float mMaxVisibleRange = Float.MAX_VALUE;
    private float mPhaseY = 1;
    private ValueAnimator mAnimatorY;
    private ValueAnimator mMoveAnimator;

    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mDragging;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        float offset = 10 * mDensity;
        mOffsets = new float[] {offset, offset, offset, offset};
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!mScaleXEnabled || mContent.width() <= 0)
                    return false;
                float focus = xValueAt(detector.getFocusX());
                float full = mXMax - mXMin;
                mVisibleRange = Math.max(full / 100, Math.min(Math.min(full, mMaxVisibleRange), mVisibleRange / detector.getScaleFactor()));
                mViewXMin = clampViewXMin(focus - (detector.getFocusX() - mContent.left) / mContent.width() * mVisibleRange);
                invalidate();
                return true;
            }
        });
    }

    public Description getDescription() {
        return mDescription;
    }

    /** Stored only; the description is not drawn. */
    public void setDescription(Description description) {
        mDescription = description;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    /** Stored only; y is never scaled. */
    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    /** Stored only; a pinch scales x alone. */
    public void setPinchZoom(boolean enabled) {
        // In MPAndroidChart, a pinch with this enabled scales x and y together.
        mPinchZoom = enabled;
    }

    /** Stored only; no grid background is drawn. */
    public void setDrawGridBackground(boolean enabled) {
        // MPAndroidChart fills the content area with the grid background color when this is set.
        mDrawGridBackground = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
        invalidate();
    }

    public void setNoDataTextColor(int color) {
        mNoDataTextColor = color;
        invalidate();
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    public LineData getData() {
        return mData;
    }

    /** Shows all of the data (up to the visible maximum) from its smallest x, and drops any highlight. */
    public void setData(LineData data) {
        // A null argument throws at data.getDataSetCount() in this stub, unlike MPAndroidChart,
        // whose setData stores null and returns.
        mData = data;
        mHighlight = null;
        mXMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        float yMin = Float.MAX_VALUE;
        float yMax = -Float.MAX_VALUE;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            LineDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                mXMin = Math.min(mXMin, e.getX());
                mXMax = Math.max(mXMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (mXMin > mXMax) {
            mXMin = 0;
            mXMax = 1;
            yMin = 0;
            yMax = 1;
        }
        if (mXMin == mXMax) {
            mXMin -= 0.5f;
            mXMax += 0.5f;
        }
        float ySpan = yMax > yMin ? yMax - yMin : Math.max(1, Math.abs(yMax));
        mYMin = yMin - ySpan * 0.1f;
        mYMax = yMax + ySpan * 0.1f;
        mVisibleRange = Math.min(mXMax - mXMin, mMaxVisibleRange);
        mViewXMin = mXMin;
        invalidate();
    }

    /** In pixels. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        mOffsets[0] = left;
        mOffsets[1] = top;
        mOffsets[2] = right;
        mOffsets[3] = bottom;
        updateContentRect();
        invalidate();
    }

    /** A range of 0 or less is ignored. */
    public void setVisibleXRangeMaximum(float maxXRange) {
        if (maxXRange <= 0)
            return;
        mMaxVisibleRange = maxXRange;
        mVisibleRange = Math.min(mXMax - mXMin, mMaxVisibleRange);
        mViewXMin = clampViewXMin(mViewXMin);
        invalidate();
    }

    /** Grows the lines from 0 to their values. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        if (mAnimatorY != null)
            mAnimatorY.cancel();
        mPhaseY = 0;
        mAnimatorY = ValueAnimator.ofFloat(0f, 1f);
        mAnimatorY.setDuration(durationMillis);
        mAnimatorY.setInterpolator(easing);
        mAnimatorY.addUpdateListener(animation -> {
            mPhaseY = (float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimatorY.start();
    }

    /** Highlights without telling the listener; null removes the highlight. */
    public void highlightValue(Highlight highlight) {
        mHighlight = highlight;
        invalidate();
    }

    /** Moves the visible x window so xValue is in its middle (as far as the data allows); y stays. */
    public void centerViewToAnimated(float xValue, float yValue, YAxis.AxisDependency axis, long duration) {
        // yValue and axis are ignored here, while MPAndroidChart centers the viewport on both the
        // x and the y value.
        if (mMoveAnimator != null)
            mMoveAnimator.cancel();
        float from = mViewXMin;
        float to = clampViewXMin(xValue - mVisibleRange / 2);
        if (duration <= 0) {
            mViewXMin = to;
            invalidate();
            return;
        }
        mMoveAnimator = ValueAnimator.ofFloat(from, to);
        mMoveAnimator.setDuration(duration);
        mMoveAnimator.addUpdateListener(animation -> {
            mViewXMin = (float) animation.getAnimatedValue();
            invalidate();
        });
        mMoveAnimator.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateContentRect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasEntries()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mNoDataTextColor);
            mPaint.setTextSize(12 * mDensity);
            mPaint.setTextAlign(Paint.Align.CENTER);
            if (mNoDataText != null)
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        if (mContent.width() <= 0 || mContent.height() <= 0)
            return;

        int saveId = canvas.save();
        canvas.clipRect(mContent);
        for (int i = 0; i < mData.getDataSetCount(); i++)
            drawDataSet(canvas, mData.getDataSetByIndex(i));
        canvas.restoreToCount(saveId);

        drawHighlight(canvas);
    }

    /**
     * Neither double-tap zoom nor fling deceleration is handled here, though MPAndroidChart
     * enables both by default.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || !hasEntries())
            return false;

        mScaleDetector.onTouchEvent(event);
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = event.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mDragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && (Math.abs(x - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop)) {
                    mDragging = true;
                    // While zoomed in, the chart keeps the drag for itself (e.g. from a ViewPager).
                    if (mDragEnabled && mVisibleRange < mXMax - mXMin && getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mDragging && mDragEnabled && event.getPointerCount() == 1 && mContent.width() > 0) {
                    mViewXMin = clampViewXMin(mViewXMin - (x - mLastX) / mContent.width() * mVisibleRange);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragging)
                    performTap(x, event.getY());
                break;
            default:
                break;
        }
        mLastX = x;
        return true;
    }

    private void performTap(float x, float y) {
        Highlight best = null;
        Entry bestEntry = null;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        if (mContent.contains(x, y)) {
            for (int i = 0; i < mData.getDataSetCount(); i++) {
                LineDataSet set = mData.getDataSetByIndex(i);
                int index = nearestIndex(set, xValueAt(x));
                if (index < 0)
                    continue;
                Entry e = set.getEntryForIndex(index);
                float dx = Math.abs(xPixel(e.getX()) - x);
                float dy = Math.abs(yPixel(e.getY()) - y);
                if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
                    bestDx = dx;
                    bestDy = dy;
                    bestEntry = e;
                    best = new Highlight(e.getX(), e.getY(), i);
                }
            }
        }
        // Tapping the entry that is already highlighted keeps it highlighted and reports it again,
        // whereas MPAndroidChart clears the highlight and calls onNothingSelected on the second
        // tap.
        mHighlight = best;
        invalidate();
        if (mSelectionListener != null) {
            if (best != null)
                mSelectionListener.onValueSelected(bestEntry, best);
            else
                mSelectionListener.onNothingSelected();
        }
    }

    private void drawDataSet(Canvas canvas, LineDataSet set) {
        int count = set.getEntryCount();
        if (count == 0)
            return;
        // One entry beyond each edge of the window, so lines run out of the visible area.
        int from = Math.max(0, nearestIndex(set, mViewXMin) - 1);
        int to = Math.min(count - 1, nearestIndex(set, mViewXMin + mVisibleRange) + 1);

        mPath.rewind();
        float firstX = xPixel(set.getEntryForIndex(from).getX());
        float lastX = firstX;
        mPath.moveTo(firstX, yPixel(set.getEntryForIndex(from).getY()));
        for (int i = from + 1; i <= to; i++) {
            Entry cur = set.getEntryForIndex(i);
            float curX = xPixel(cur.getX());
            float curY = yPixel(cur.getY());
            if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                Entry prev = set.getEntryForIndex(i - 1);
                Entry prevPrev = set.getEntryForIndex(Math.max(from, i - 2));
                Entry next = set.getEntryForIndex(Math.min(to, i + 1));
                float prevX = xPixel(prev.getX());
                float prevY = yPixel(prev.getY());
                mPath.cubicTo(prevX + (curX - xPixel(prevPrev.getX())) * CUBIC_INTENSITY,
                        prevY + (curY - yPixel(prevPrev.getY())) * CUBIC_INTENSITY,
                        curX - (xPixel(next.getX()) - prevX) * CUBIC_INTENSITY,
                        curY - (yPixel(next.getY()) - prevY) * CUBIC_INTENSITY,
                        curX, curY);
            } else {
                mPath.lineTo(curX, curY);
            }
            lastX = curX;
        }

        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(mPath);
            fill.lineTo(lastX, mContent.bottom);
            fill.lineTo(firstX, mContent.bottom);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                int saveId = canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) mContent.left, (int) mContent.top, (int) mContent.right, (int) mContent.bottom);
                drawable.draw(canvas);
                canvas.restoreToCount(saveId);
            } else {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getFillColor());
                mPaint.setAlpha(85);
                canvas.drawPath(fill, mPaint);
            }
        }

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(set.getColor());
        mPaint.setStrokeWidth(set.getLineWidth() * mDensity);
        canvas.drawPath(mPath, mPaint);

        if (set.isDrawCirclesEnabled()) {
            mPaint.setStyle(Paint.Style.FILL);
            for (int i = from; i <= to; i++) {
                Entry e = set.getEntryForIndex(i);
                canvas.drawCircle(xPixel(e.getX()), yPixel(e.getY()), 4 * mDensity, mPaint);
            }
        }
    }

    private void drawHighlight(Canvas canvas) {
        if (mHighlight == null || mHighlight.getDataSetIndex() < 0 || mHighlight.getDataSetIndex() >= mData.getDataSetCount())
            return;
        LineDataSet set = mData.getDataSetByIndex(mHighlight.getDataSetIndex());
        int index = nearestIndex(set, mHighlight.getX());
        if (index < 0)
            return;
        Entry e = set.getEntryForIndex(index);
        float x = xPixel(e.getX());
        float y = yPixel(e.getY());
        if (x < mContent.left || x > mContent.right)
            return;

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(set.getHighLightColor());
        mPaint.setStrokeWidth(mDensity);
        canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
        canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);

        if (mMarker != null) {
            mMarker.refreshContent(e, mHighlight);
            mMarker.draw(canvas, x, y);
        }
    }

    private boolean hasEntries() {
        if (mData == null)
            return false;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            if (mData.getDataSetByIndex(i).getEntryCount() > 0)
                return true;
        }
        return false;
    }

    /** Index of the entry whose x is nearest to x (entries sorted by x), or -1 for an empty set. */
    private static int nearestIndex(LineDataSet set, float x) {
        int low = 0;
        int high = set.getEntryCount() - 1;
        if (high < 0)
            return -1;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (set.getEntryForIndex(mid).getX() < x)
                low = mid + 1;
            else
                high = mid;
        }
        if (low > 0 && x - set.getEntryForIndex(low - 1).getX() <= set.getEntryForIndex(low).getX() - x)
            return low - 1;
        return low;
    }

    private float clampViewXMin(float viewXMin) {
        return Math.max(mXMin, Math.min(mXMax - mVisibleRange, viewXMin));
    }

    private void updateContentRect() {
        mContent.set(mOffsets[0], mOffsets[1], getWidth() - mOffsets[2], getHeight() - mOffsets[3]);
    }

    private float xPixel(float x) {
        return mContent.left + (x - mViewXMin) / mVisibleRange * mContent.width();
    }

    private float yPixel(float y) {
        return mContent.bottom - (y * mPhaseY - mYMin) / (mYMax - mYMin) * mContent.height();
    }

    private float xValueAt(float pixel) {
        return mViewXMin + (pixel - mContent.left) / mContent.width() * mVisibleRange;
    }
}
