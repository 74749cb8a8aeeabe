package com.hyphenate.easeui.utils;

import android.content.Context;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.hyphenate.easeui.R;

/**
 * Search results' text: cut around the searched word to fit a width, with the word highlighted.
 */
public class EaseEditTextUtils {

    /**
     * The text as it fits the width on one line: when it does not, the part from shortly before
     * the keyword, led by "…".
     */
    public static String ellipsizeString(TextView textView, String text, String keyword, int width) {
        if (TextUtils.isEmpty(text) || width <= 0) {
            return text;
        }
        Paint paint = textView.getPaint();
        if (paint.measureText(text) <= width) {
            return text;
        }
        int at = TextUtils.isEmpty(keyword) ? -1 : text.indexOf(keyword);
        int start = Math.max(0, at - 4);
        String shown = text.substring(start);
        if (start > 0) {
            shown = "…" + shown;
        }
        int count = paint.breakText(shown, true, width, null);
        return shown.substring(0, Math.max(0, Math.min(shown.length(), count)));
    }

    /** The text with each keyword in the brand colour; null when there is no text. */
    public static SpannableStringBuilder highLightKeyword(Context context, String text, String keyword) {
        if (text == null) {
            return null;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        if (TextUtils.isEmpty(keyword)) {
            return builder;
        }
        int color = ContextCompat.getColor(context, R.color.em_color_brand);
        for (int at = text.indexOf(keyword); at >= 0; at = text.indexOf(keyword, at + keyword.length())) {
            builder.setSpan(new ForegroundColorSpan(color), at, at + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
