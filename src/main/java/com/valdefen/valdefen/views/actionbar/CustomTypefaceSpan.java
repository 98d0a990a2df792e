package com.valdefen.valdefen.views.actionbar;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * TypefaceSpan that draws with a given Typeface object, such as the app font from the assets,
 * instead of a font family name.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface mTypeface;

    /**
     * family is passed on to TypefaceSpan and not used otherwise.
     */
    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, mTypeface);
    }

    /**
     * Keeps a bold or italic style that the text already had but the typeface lacks, as fake
     * bold and skew. A null typeface leaves the paint unchanged.
     */
    private static void applyTypeface(Paint paint, Typeface typeface) {
        if (typeface == null) {
            return;
        }

        Typeface oldTypeface = paint.getTypeface();
        int oldStyle = (oldTypeface == null) ? 0 : oldTypeface.getStyle();
        int missingStyle = oldStyle & ~typeface.getStyle();

        if ((missingStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((missingStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(typeface);
    }
}
