package com.valdefen.valdefen.views.autofittextview;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that, once setFitTextToBox(true) is called, shrinks its text size until the text
 * fits the view's width on one line. The text size set at creation is the largest size used.
 */
public class AutoFitTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8;

    private boolean mFitTextToBox = false;
    private float mMaxTextSize;
    private float mMinTextSize;

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mMaxTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
    }

    public void setFitTextToBox(boolean fitTextToBox) {
        mFitTextToBox = fitTextToBox;
        refitText(getWidth());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            refitText(w);
        }
    }

    /**
     * Steps down one pixel at a time from the largest size. Does nothing before the view has a
     * width, or while fitting is off.
     */
    private void refitText(int viewWidth) {
        int availableWidth = viewWidth - getPaddingLeft() - getPaddingRight();
        if (!mFitTextToBox || availableWidth <= 0) {
            return;
        }

        String text = getText().toString();
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        paint.setTextSize(size);
        while (size > mMinTextSize && paint.measureText(text) > availableWidth) {
            size = Math.max(mMinTextSize, size - 1);
            paint.setTextSize(size);
        }

        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
