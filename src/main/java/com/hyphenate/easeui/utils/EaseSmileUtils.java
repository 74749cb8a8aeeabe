/*
 * Puts an ImageSpan over each bracketed code in a text that the emojicon provider knows and that
 * has a non-zero icon. Unknown codes stay as plain text. With no provider or an empty text, the
 * text comes back unstyled, and null becomes an empty text.
 */
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.domain.EaseEmojicon;
import com.hyphenate.easeui.provider.EaseEmojiconInfoProvider;

/**
 * Turns the emojicon codes in a text into their pictures (the app's emojicons, through EaseIM's
 * emojicon provider).
 */
public class EaseSmileUtils {

    public static Spannable getSmiledText(Context context, CharSequence text) {
        Spannable spannable = new SpannableString(text == null ? "" : text);
        EaseEmojiconInfoProvider provider = EaseIM.getInstance().getEmojiconInfoProvider();
        if (provider == null || TextUtils.isEmpty(text)) {
            return spannable;
        }
        String plain = text.toString();
        // Each '[' pairs with the first ']' after it, and the search resumes past that ']'. So in
        // "[a[b]" the one code tried is "[a[b]".
        int start = plain.indexOf('[');
        while (start >= 0) {
            int end = plain.indexOf(']', start);
            // An unclosed '[' ends the scan, and what was found so far is kept.
            if (end < 0) {
                break;
            }
            EaseEmojicon emojicon = provider.getEmojiconInfo(plain.substring(start, end + 1));
            if (emojicon != null && emojicon.getIcon() != 0) {
                spannable.setSpan(new ImageSpan(context, emojicon.getIcon()), start, end + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            start = plain.indexOf('[', end + 1);
        }
        return spannable;
    }
}
