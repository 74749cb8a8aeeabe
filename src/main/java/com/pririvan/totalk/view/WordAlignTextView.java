/*
 * Lays out and draws plain text itself, justifying every line of a paragraph except its last,
 * which follows the view's gravity; Spanned text is left to TextView. onMeasure splits the text
 * into paragraphs at newlines, into words with splitWords and into lines with splitIntoLines,
 * which may hyphenate a long Latin word at the line end, then sets the height from the line and
 * paragraph counts. onDraw walks the same paragraphs and laidOutLines, moving the baseline drawY
 * down line by line, so it relies on onMeasure having run for the current text and width. A space
 * ends a word, and a non-ASCII character ends the word it is in.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class WordAlignTextView extends TextView {

    /**
     * Distinct codes for alignMode, which getTextGravity sets again on every draw.
     */
    private static final int ALIGN_LEFT = 1001;
    private static final int ALIGN_RIGHT = 1002;
    private static final int ALIGN_CENTER = 1003;
    private static final String TAG = WordAlignTextView.class.getSimpleName();


    //段落间距
    private int paragraphSpacing;
    //行间距
    private int lineSpacing;

    //画笔开始x坐标，paddingStart + paddingEnd
    private int paddingStart;
    private int paddingEnd;
    //View开始y坐标，paddingTop
    private int paddingTop;
    private int paddingBottom;
    //View宽,padding有效宽
    private int viewWidth;
    /**
     * contentWidth is viewWidth minus start and end padding; every line-break and justification
     * width is measured against it.
     */
    private int contentWidth;

    // 总行数
    private int totalLineCount;

    //当前来源文字的排列方式
    private int alignMode;

    //分段
    private ArrayList<List<String>> paragraphs;

    //实际绘制文字向下基准线偏移高度
    private float drawY;

    //分行
    private ArrayList<List<List<String>>> laidOutLines;

    private static final String SPACE = " ";
    /**
     * Only lowercase vowels are listed, so an uppercase vowel never triggers the vowel rule in
     * splitIntoLines.
     */
    private String[] vowels = {"a", "e", "i", "o", "u"};
    private List<String> vowelList = Arrays.asList(vowels);

    public WordAlignTextView(Context context) {
        this(context, null);
    }

    public WordAlignTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WordAlignTextView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public WordAlignTextView(Context context, @Nullable AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Spacings are stored in pixels; they feed both the height in onMeasure and the baseline
        // steps in drawLines, which must agree.
        paragraphSpacing = dp2px(getContext(), 15);
        lineSpacing = dp2px(getContext(), 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isSpanned()) {
            // Spanned text is drawn by TextView itself.
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        // drawText takes a baseline, not a top edge, so the first baseline sits one text size
        // below the top padding.
        drawY = 0;
        drawY += getTextSize() + paddingTop;

        if (getLayout() == null) return;
        alignMode = getTextGravity();
        drawLines(canvas, paint);
    }

    /**
     * 绘制文本
     *
     * @param canvas Canvas
     * @param paint  TextPaint
     */
    private synchronized void drawLines(Canvas canvas, TextPaint paint) {
        // Both lists are built by onMeasure; they are null before the first measure and after
        // measuring empty text.
        if (paragraphs == null || laidOutLines == null) {
            return;
        }
        for (int i = 0, len = paragraphs.size(); i < len; i++) {
            // laidOutLines holds one entry per paragraph in the same order, because onMeasure adds
            // one list per paragraph.
            List<List<String>> curParagraphLines = laidOutLines.get(i);
            for (int j = 0; j < curParagraphLines.size(); j++) {
                List<String> curLineWords = curParagraphLines.get(j);
                if (j == curParagraphLines.size() - 1) {
                    //最后一行按照对齐方式绘制
                    drawAlignedLine(canvas, curLineWords, paint);
                } else {
                    //根据行宽，空格拉伸填充
                    drawJustifiedLine(canvas, curLineWords, paint, j);
                }
                // This step and the paragraph gap below mirror the height formula in onMeasure.
                drawY += getLineHeight() + lineSpacing;
            }
            //渲染下一个段落之前，Y轴翻译段间距
            drawY += paragraphSpacing;
        }
    }

    /**
     * Convert the dp to px.
     *
     * @param context The context
     * @param dpValue The given dp value
     * @return The px value
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest: 2 dp at density 2.75 gives 5.5 + 0.5 =
        // 6.0, stored as 6.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 两端对齐
     *
     * @param canvas  Canvas
     * @param words   list
     * @param paint   TextPaint
     * @param curPara 当前行号
     */
    private void drawJustifiedLine(Canvas canvas, List<String> words,
            TextPaint paint, int curPara) {
        if (canvas == null || words == null || paint == null) {
            return;
        }
        float drawX;
        StringBuilder lineBuilder = new StringBuilder();
        for (String word : words) {
            lineBuilder.append(word);
        }
        // Words are measured joined without spaces, so the whole leftover width becomes the gaps
        // between words.
        float lineWordWidth = StaticLayout.getDesiredWidth(lineBuilder, getPaint());

        // Centered justified lines also start at paddingStart, since a justified line already
        // spans contentWidth.
        if (ALIGN_LEFT == alignMode) {
            drawX = paddingStart;
        } else if (ALIGN_RIGHT == alignMode) {
            drawX = paddingEnd;
        } else {
            drawX = paddingStart;
        }

        //每个word之间额外的间隙
        float extraSpacing = (contentWidth - lineWordWidth) / (words.size() - 1);

        // Example: contentWidth 300, words 240 px wide, 4 words: each of the 3 gaps gets 20 px. A
        // one-word line divides by zero in float arithmetic, but its only word is drawn before the
        // spacing is added.
        for (String word : words) {
            canvas.drawText(word, drawX, drawY, getPaint());
            float wordLen = StaticLayout.getDesiredWidth(word + "", paint);
            float wordLen1 = wordLen + extraSpacing;
            drawX += wordLen1;
        }
    }

    /**
     * 段落最后一行按照对齐方式绘制
     *
     * @param canvas Canvas
     * @param words  list
     * @param paint  TextPaint
     */
    private void drawAlignedLine(Canvas canvas, List<String> words, TextPaint paint) {
        if (canvas == null || words == null || paint == null) {
            return;
        }
        // Latin words get a trailing space and non-ASCII words none, so the width measured below
        // includes the space after the last Latin word.
        StringBuilder lineBuilder = new StringBuilder();
        for (String word : words) {
            if (hasMultiByteChars(word)) {
                lineBuilder.append(word);
            } else {
                lineBuilder.append(word).append(" ");
            }
        }

        float drawX;
        if (ALIGN_LEFT == alignMode) {
            drawX = paddingStart;
            canvas.drawText(lineBuilder.toString(), drawX, drawY, paint);
        } else if (ALIGN_RIGHT == alignMode) {
            float wordWidth = StaticLayout.getDesiredWidth(lineBuilder.toString(), getPaint());
            // Right alignment puts the end of the text at viewWidth minus paddingStart.
            drawX = viewWidth - wordWidth - paddingStart;
            canvas.drawText(lineBuilder.toString(), drawX, drawY, paint);
        } else {
            // Example: contentWidth 300 and text 200 px wide give x = 50, measured from the view's
            // left edge rather than from paddingStart.
            float wordWidth = StaticLayout.getDesiredWidth(lineBuilder.toString(), getPaint());
            //居中
            drawX = (contentWidth - wordWidth) / 2;
            canvas.drawText(lineBuilder.toString(), drawX, drawY, paint);
        }
    }

    /**
     * 获取当前行list
     *
     * @param words 需要插入矩阵的单词
     * @return 以行为矩阵的二维数组
     */
    private synchronized List<List<String>> splitIntoLines(List<String> words) {
        // Fills lines greedily: lineBuilder mirrors the line as it will look with spaces and is
        // measured after each word; dash carries text that must open the next line, either a whole
        // overflowing word or the part after a hyphen.
        StringBuilder lineBuilder = new StringBuilder();
        List<List<String>> result = new ArrayList<>();
        List<String> curLineList = new ArrayList<>();
        String dash = "";

        for (int i = 0; i < words.size(); i++) {
            String word = words.get(i);
            // Carried text goes first on the new line, ahead of the current word, followed by a
            // space unless it is non-ASCII.
            if (!TextUtils.isEmpty(dash)) {
                lineBuilder.append(dash);
                curLineList.add(dash);
                if (!hasMultiByteChars(dash)) {
                    lineBuilder.append(" ");
                }
                dash = "";
            }

            if (hasMultiByteChars(word)) {
                lineBuilder.append(word);
            } else {
                // A Latin word gets a trailing space only when the next word is also ASCII; the
                // last word gets none.
                if (i + 1 < words.size()) {
                    if (hasMultiByteChars(words.get(i + 1))) {
                        lineBuilder.append(word);
                    } else {
                        lineBuilder.append(word).append(" ");
                    }
                } else {
                    lineBuilder.append(word);
                }
            }
            curLineList.add(word);
            float lineWidth = StaticLayout.getDesiredWidth(lineBuilder.toString(), getPaint());
            // On overflow the newest word leaves the line and becomes the carried text, and the
            // line is closed or the word is cut below.
            if (lineWidth > contentWidth) {
                int removeIndex = curLineList.size() - 1;
                String removeWords = curLineList.get(removeIndex);
                //carry the word over to the next line
                dash = removeWords;
                //remove the word from current line list
                curLineList.remove(removeIndex);

                // A non-ASCII word is never hyphenated; the line closes and the word moves on
                // whole.
                if (hasMultiByteChars(dash)) {
                    addLine(result, curLineList);
                } else {
                    //Remove the last new word from current line.
                    String tmp = lineBuilder.substring(0, lineBuilder.length() - removeWords.length() - 1);
                    lineBuilder.delete(0, lineBuilder.toString().length());
                    lineBuilder.append(tmp).append(" ");

                    // Words of four or more characters are tried for hyphenation by adding one
                    // character at a time until the line overflows; shorter words move to the next
                    // line whole.
                    int removeWordslen = removeWords.length();
                    if (removeWordslen > 3) {
                        boolean lineBroken = false;
                        for (int subPosition = 0; subPosition < removeWordslen; subPosition++) {
                            String ch = String.valueOf(removeWords.charAt(subPosition));
                            lineBuilder.append(ch);
                            lineWidth = StaticLayout.getDesiredWidth(lineBuilder.toString(), getPaint());

                            // After a lowercase vowel the following character is tried too; if
                            // that overflows, the cut falls after that character, keeping
                            // subPosition + 2 characters plus '-', but only when at least 3
                            // characters precede the vowel; otherwise the whole word is carried.
                            if (vowelList.contains(ch)) {
                                // A vowel at the end of the word cannot be cut after, so the line
                                // closes and the whole word stays in dash.
                                if ((subPosition + 1) < removeWordslen) {
                                    //The next character.
                                    final char vowelChar = removeWords.charAt(subPosition + 1);
                                    lineBuilder.append(String.valueOf(vowelChar));

                                    lineWidth = StaticLayout.getDesiredWidth(lineBuilder.toString(), getPaint());
                                    //With the next character, it exceeds the limitation.
                                    if (lineWidth > contentWidth) {
                                        if (subPosition > 2 && subPosition <= removeWordslen - 2) {
                                            curLineList.add(removeWords.substring(0, subPosition + 2) + "-");
                                            addLine(result, curLineList);
                                            dash = removeWords.substring(subPosition + 2, removeWordslen);
                                        }
                                        else {
                                            addLine(result, curLineList);
                                        }
                                        lineBroken = true;
                                        break;
                                    }
                                }
                                else {
                                    //The removed word is the last word.
                                    //a new line.
                                    addLine(result, curLineList);
                                    lineBroken = true;
                                    break;
                                }
                            }

                            //The word exceeds the contentWidth
                            if (lineWidth > contentWidth) {
                                // The cut keeps at least 3 characters before the hyphen and 2
                                // after: for a 10-letter word overflowing at subPosition 6, the
                                // line gets the first 6 letters plus '-' and dash keeps the last
                                // 4.
                                if (subPosition > 2 && (subPosition <= removeWordslen - 2)) {
                                    curLineList.add(removeWords.substring(0, subPosition) + "-");
                                    //a new line
                                    addLine(result, curLineList);
                                    //a new begin-word for the next line
                                    dash = removeWords.substring(subPosition, removeWordslen);
                                } else {
                                    //The removed word is a new line.
                                    addLine(result, curLineList);
                                }
                                lineBroken = true;
                                break;
                            }
                        }
                        if (!lineBroken) {
                            //All characters fit, nothing is carried over.
                            dash = "";
                        }
                    } else {
                        //The last removed word is a new line.
                        addLine(result, curLineList);
                    }
                }
                // Emptying lineBuilder lets the next line be measured from the carried text
                // onward.
                lineBuilder.delete(0, lineBuilder.toString().length());
            }
            // After the last word any unfinished line is closed here; if that word overflowed, its
            // carried text is handled after the loop.
            if (curLineList.size() > 0 && (i == words.size() - 1)) {
                //a new line.
                addLine(result, curLineList);
            }
        }

        // Carried text left after the last word, whole or after a hyphen, becomes a final line.
        if (!TextUtils.isEmpty(dash)) {
            curLineList.add(dash);
            //a new line
            addLine(result, curLineList);
        }
        // totalLineCount sums lines over all paragraphs and is reset in getParagraphList, so each
        // measure pass counts from zero.
        totalLineCount += result.size();
        return result;
    }

    private void addLine(List<List<String>> target, List<String> curLine) {
        if (target == null || curLine == null) return;
        // The line is copied before the shared buffer is cleared, so stored lines are not emptied
        // by the next clear.
        target.add(new ArrayList<>(curLine));
        curLine.clear();
    }

    /**
     * 单词分类
     *
     * @param paragraph String
     * @return 单词集合
     */
    private synchronized List<String> splitWords(String paragraph) {
        if (TextUtils.isEmpty(paragraph)) {
            return new ArrayList<>();
        }
        List<String> result = new ArrayList<>();
        StringBuilder wordBuilder = new StringBuilder();
        // Example: "Hi, 你好 ok" gives [Hi,, 你, 好, ok]: punctuation stays with the word it follows,
        // a space ends a word, and a word holding a non-ASCII character ends before the next
        // non-punctuation character.
        for (int i = 0, len = paragraph.length(); i < len; i++) {
            String curChar = String.valueOf(paragraph.charAt(i));
            if (!Objects.equals(curChar, SPACE)) {
                //Punctuation
                if (hasPunctuation(curChar)) {
                    // Punctuation is added to the current word, so "Hi," stays one word rather
                    // than being split off.
                    int startIndex = wordBuilder.length();
                    boolean isNullWords = (0 == wordBuilder.length());
                    wordBuilder.append(curChar);
                    boolean hasPreviousWord = startIndex < wordBuilder.length() ? hasPunctuation(String.valueOf(wordBuilder.charAt(startIndex))) : false;
                    if (!isNullWords && !hasPreviousWord) {
                        result.add(wordBuilder.toString());
                        wordBuilder.delete(0, wordBuilder.length());
                    }
                } else {
                    if (hasMultiByteChars(wordBuilder.toString())) {
                        result.add(wordBuilder.toString());
                        wordBuilder.delete(0, wordBuilder.length());
                    }
                    wordBuilder.append(curChar);
                }
            } else {
                // A run of spaces ends at most one word, so no empty words are produced.
                if (!TextUtils.isEmpty(wordBuilder.toString())) {
                    result.add(wordBuilder.toString().replaceAll(" ", ""));
                    wordBuilder.delete(0, wordBuilder.length());
                }
            }
        }
        // The last word has no space after it, so it is flushed here.
        if (wordBuilder.length() != 0) {
            result.add(wordBuilder.toString());
            wordBuilder.delete(0, wordBuilder.length());
        }
        return result;
    }

    /**
     * 对文本做预处理,去除多余空格和回车,分段,分词
     */
    private void getParagraphList() {
        CharSequence cs = getText();
        if (TextUtils.isEmpty(cs)) return;
        // Each non-overlapping pair of spaces is deleted outright, so three spaces shrink to one;
        // dropping carriage returns makes CRLF breaks split like LF.
        String content = cs.toString()
                .replaceAll("  ", "")
                .replaceAll("   ", "")
                .replaceAll("\\r", "").trim();
        //Initial the total lines
        totalLineCount = 0;

        // Each non-empty line becomes a paragraph, blank lines yield none, and the fresh lists
        // replace those of the last measure.
        String[] strings = content.split("\\n");
        laidOutLines = new ArrayList<>();
        paragraphs = new ArrayList<>();
        for (String str : strings) {
            if (str.length() != 0) {
                paragraphs.add(splitWords(str));
            }
        }
    }

    /**
     * 根据Gravity和TextAlignment获取对齐模式
     *
     * @return 文本对齐模式
     */
    private int getTextGravity() {
        // Start and end alignments are checked before gravity; getAbsoluteGravity maps START and
        // END to LEFT and RIGHT for the layout direction, so START gravity in a right-to-left
        // layout aligns right. Anything else, centered gravity included, gives ALIGN_CENTER.
        int direction = getLayoutDirection();
        int absoluteGravity = Gravity.getAbsoluteGravity(getGravity(), direction);
        absoluteGravity &= Gravity.HORIZONTAL_GRAVITY_MASK;
        int currentAlignment = getTextAlignment();
        if (TEXT_ALIGNMENT_TEXT_START == currentAlignment || TEXT_ALIGNMENT_VIEW_START == currentAlignment || Gravity.LEFT == absoluteGravity) {
            return ALIGN_LEFT;
        } else if (TEXT_ALIGNMENT_TEXT_END == currentAlignment || TEXT_ALIGNMENT_VIEW_END == currentAlignment || Gravity.RIGHT == absoluteGravity) {
            return ALIGN_RIGHT;
        } else {
            return ALIGN_CENTER;
        }
    }

    /**
     * 含有多字节字符（如中文）
     */
    public boolean hasMultiByteChars(String letter) {
        // UTF-8 uses one byte only for ASCII, so any non-ASCII character, accented Latin letters
        // included, makes the byte count exceed the char count; an empty string returns false.
        int cutBytesSize = 0;
        int originBytesSize = 0;
        try {
            cutBytesSize = letter.getBytes("UTF-8").length;
            originBytesSize = letter.length();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return cutBytesSize != originBytesSize;
    }

    /**
     * Check to see if the String contains punctuation characters.
     * @param text
     * @return  If it includes the punctuation chars in the String.
     */
    public boolean hasPunctuation(String text) {
        // \p{P} matches Unicode punctuation, so full-width marks count as well.
        String stripped = text.replaceAll("\\p{P}", "");
        return text.length() != stripped.length();
    }


    // Check to see whether the TextView holds a Spanned text
    public boolean isSpanned() {
        return getText() instanceof Spanned;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Spanned text keeps TextView's own measurement, and onDraw makes the same check, so
        // neither custom layout nor custom drawing applies to it.
        if (isSpanned()) {
            return;
        }
        // Old lines are dropped before rebuilding so onDraw never uses lines from an earlier width
        // or text.
        laidOutLines = null;
        paragraphs = null;
        drawY = 0;

        viewWidth = getMeasuredWidth();
        paddingStart = getPaddingStart();
        paddingEnd = getPaddingEnd();
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();

        // Example: 1080 px wide with 48 px padding on each side leaves contentWidth 984.
        contentWidth = viewWidth - paddingStart - paddingEnd;
        getParagraphList();
        // Empty text leaves paragraphs null, so the size from TextView's own measure stands.
        if (paragraphs == null) {
            return;
        }
        //textView内容:一、二、段落是二维结构，行是三维结构
        for (List<String> paragraph : paragraphs) {
            laidOutLines.add(splitIntoLines(paragraph));
        }
        //两行间的空白充满，最后一行之后不放空白
        final int contentHeight =
                paragraphSpacing * (laidOutLines.size() - 1)
                        + totalLineCount * (getLineHeight() + lineSpacing)
                        + paddingTop + paddingBottom;

        // Example: 2 paragraphs, 5 lines, line height 40, lineSpacing 4, paragraphSpacing 30,
        // padding 10 top and bottom: 30 + 5 × 44 + 20 = 270.
        setMeasuredDimension(viewWidth, contentHeight);
    }
}
