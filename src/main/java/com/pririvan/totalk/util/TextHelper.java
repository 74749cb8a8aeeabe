/*
 * Static string helpers: loose substring matching, whole-string regex checks for digit-only and
 * lowercase-only text, and colouring part of a string before parsing it with Html.fromHtml.
 */
package com.pririvan.totalk.util;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Pattern;

public class TextHelper {

    private static Pattern NUMERIC_PATTERN = Pattern.compile("^[0-9\\s]+$");

    private static Pattern LOWER_ALPHA_PATTERN = Pattern.compile("^[a-z]+$");

    public static boolean isMatch(String s, String match) {
        boolean result = false;
        if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(match)) {
            // The ignore-case test covers only whole-string equality, and contains() is
            // case-sensitive. So "Hello World" matches "hello world" but not "world".
            if (s.equalsIgnoreCase(match) || s.contains(match)) {
                result = true;
            }
        }

        return result;
    }

    public static String highlight(String s) {
        return "<font color='#19b4f5'>" + s + "</font>";
    }

    public static boolean isNumeric(String text) {
        // The anchored pattern makes find() test the whole string: "12 34" gives true, while ""
        // and "12a" give false. A null text throws.
        return NUMERIC_PATTERN.matcher(text).find();
    }

    public static boolean isLowerAlpha(String text) {
        return LOWER_ALPHA_PATTERN.matcher(text).find();
    }

    public static Spanned toSpanned(String s) {
        return Html.fromHtml(s);
    }

    /**
     * test supplies only the length of the marked span. For s "hello world", test "world" and
     * startIndex 6, "world" is marked after "hello ". Indices past the end of s throw
     * StringIndexOutOfBoundsException.
     */
    public static Spanned highlightAt(String s, String test, int startIndex) {
        String before = s.substring(0, startIndex);
        String marked = s.substring(startIndex, startIndex + test.length());
        String after = s.substring(startIndex + test.length());
        return Html.fromHtml(before + highlight(marked) + after);
    }

    public static Spanned highlightRange(String s, int startIndex, int endIndex) {
        String before = s.substring(0, startIndex);
        String marked = s.substring(startIndex, endIndex);
        String after = s.substring(endIndex);
        return Html.fromHtml(before + highlight(marked) + after);
    }
}
