/*
 * Turns Chinese text into pinyin forms: an A–Z index letter, initials, full pinyin, both together,
 * and phone-keypad digit strings. One shared toneless PINYIN_FORMAT serves every conversion. Each
 * converter skips spaces and, for each character, takes the first reading pinyin4j returns, so a
 * character with several readings always uses the first. Characters with no reading, such as Latin
 * letters or digits, pass through unchanged. getT9Code can then map the letters of that output to
 * keypad digits.
 */
package com.pririvan.totalk.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public class PinyinUtils {

    /**
     * Matched against one character only, so it accepts a single ASCII letter.
     */
    private static Pattern LETTERS_PATTERN = Pattern.compile("^[A-Za-z]+$");

    private static HanyuPinyinOutputFormat PINYIN_FORMAT;

    static {
        // Set once at class load. WITHOUT_TONE makes readings come back as plain letters with no
        // tone digit appended.
        PINYIN_FORMAT = new HanyuPinyinOutputFormat();
        PINYIN_FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    public static String getFirstLetter(String name) {
        if (name == null) {
            return "#";
        } else if (name.trim().length() == 0) {
            return "#";
        } else {
            // Only the first character counts, and it is not trimmed, so a leading Chinese
            // character or space gives "#". For example, "bob" gives "B", "张三" gives "#", and " a"
            // gives "#".
            String ch = name.toUpperCase().substring(0, 1);
            if (LETTERS_PATTERN.matcher(ch).matches()) {
                return ch;
            } else {
                return "#";
            }
        }

    }

    /**
     * 获取汉字串拼音首字母，英文字符不变
     *
     * @param chinese 汉字串
     * @return 汉语拼音首字母
     */
    public static String getPinyinInitials(String chinese) {
        if (TextUtils.isEmpty(chinese)) {
            return "";
        }

        StringBuilder pybf = new StringBuilder();

        // For example, "张 三" gives "zs" with the space dropped. There is no case change here, so
        // "Tom" stays "Tom".
        for (char ch : chinese.toCharArray()) {
            if (ch == ' ') {
                continue;
            }

            try {
                String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(ch, PINYIN_FORMAT);
                if (pinyinArray != null) {
                    // The first letter of the first reading becomes this character's initial.
                    pybf.append(pinyinArray[0].charAt(0));
                } else {
                    pybf.append(ch);
                }
            } catch (Exception e) {
                // The failing character is logged and left out of the result.
                AppLogger.error("hanziToJianPin error", e);
            }
        }

        return pybf.toString();
    }

    /**
     * 获取汉字串拼音，英文字符不变
     *
     * @param chinese 汉字串
     * @return 汉语拼音
     */
    public static String[] getPinyinAndInitials(String chinese) {
        // There is no empty-input guard here: an empty string yields two empty strings.
        StringBuilder pinyinBuilder = new StringBuilder();
        StringBuilder initialsBuilder = new StringBuilder();

        for (char ch : chinese.toCharArray()) {
            if (ch == ' ') {
                continue;
            }

            try {
                String[] pyArray = PinyinHelper.toHanyuPinyinStringArray(ch, PINYIN_FORMAT);
                if (pyArray != null) {
                    String py = pyArray[0];
                    pinyinBuilder.append(py);
                    // Both builders grow in the same loop, so each character adds its full reading
                    // to one and its first letter to the other.
                    initialsBuilder.append(py.charAt(0));
                } else {
                    pinyinBuilder.append(ch);
                    initialsBuilder.append(ch);
                }
            } catch (Exception e) {
                AppLogger.error("hanziToPinYin error", e);
            }
        }

        // Index 0 holds the full pinyin and index 1 holds the initials, both lowercased. For
        // example, "张三" gives ["zhangsan", "zs"].
        String[] results = new String[2];
        results[0] = pinyinBuilder.toString().toLowerCase();
        results[1] = initialsBuilder.toString().toLowerCase();
        return results;
    }

    /**
     * 获取汉字串拼音，英文字符不变
     *
     * @param text 汉字串
     * @return 汉语拼音
     */
    public static String getQuanPin(String text) {
        // Empty input gives "". Otherwise "李A" gives "lia", because the result is lowercased after
        // joining.
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        StringBuilder pyBuilder = new StringBuilder();

        for (char ch : text.toCharArray()) {
            if (ch == ' ') {
                continue;
            }

            try {
                String[] pyArray = PinyinHelper.toHanyuPinyinStringArray(ch, PINYIN_FORMAT);
                if (pyArray != null) {
                    pyBuilder.append(pyArray[0]);
                } else {
                    pyBuilder.append(ch);
                }
            } catch (Exception e) {
                AppLogger.error("hanziToQuanPin error", e);
            }
        }

        return pyBuilder.toString().toLowerCase();
    }

    /**
     * 根据拼音获取T9输入法的对应的码
     *
     * @param text 拼音字符
     * @return T9 编码
     */
    public static String getT9Code(String text) {
        if (TextUtils.isEmpty(text)) {
            // null comes back as null and "" as "", unchanged.
            return text;
        }

        StringBuilder code = new StringBuilder();
        // Uses the standard phone keypad letter groups, with upper and lower case on the same key;
        // any other character is copied as is. For example, "zhang" maps z→9, h→4, a→2, n→6, g→4,
        // giving "94264".
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case 'a':
                case 'b':
                case 'c':
                case 'A':
                case 'B':
                case 'C':
                    code.append("2");
                    break;
                case 'd':
                case 'e':
                case 'f':
                case 'D':
                case 'E':
                case 'F':
                    code.append("3");
                    break;
                case 'g':
                case 'h':
                case 'i':
                case 'G':
                case 'H':
                case 'I':
                    code.append("4");
                    break;
                case 'j':
                case 'k':
                case 'l':
                case 'J':
                case 'K':
                case 'L':
                    code.append("5");
                    break;
                case 'm':
                case 'n':
                case 'o':
                case 'M':
                case 'N':
                case 'O':
                    code.append("6");
                    break;
                case 'p':
                case 'q':
                case 'r':
                case 's':
                case 'P':
                case 'Q':
                case 'R':
                case 'S':
                    code.append("7");
                    break;
                case 't':
                case 'u':
                case 'v':
                case 'T':
                case 'U':
                case 'V':
                    code.append("8");
                    break;
                case 'w':
                case 'x':
                case 'y':
                case 'z':
                case 'W':
                case 'X':
                case 'Y':
                case 'Z':
                    code.append("9");
                    break;
                default:
                    code.append(ch);
                    break;
            }
        }

        return code.toString();
    }

}
