/*
 * Builds spannable text with a foreground colour over the range from start to end. Because of
 * SPAN_EXCLUSIVE_INCLUSIVE, text inserted at end later extends the colour, while text inserted at
 * start does not.
 */
package com.ralsadex.vshining.ui;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

public class TextStyler {

    /**
     * Changes the given builder in place and returns that same builder.
     */
    public static SpannableStringBuilder applyColor(SpannableStringBuilder ssb, String text, int start,
                                                    int end, int color) {
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        ssb.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return ssb;
    }

    /**
     * Builds a new builder from text; start and end must lie within the text, or setSpan throws.
     */
    public static SpannableStringBuilder applyColor(String text, int start, int end, int color) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        ssb.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return ssb;
    }

}
