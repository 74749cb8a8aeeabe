/*
 * Builds a twelve-key phone dialpad from an inflated layout and reports key presses to one
 * listener. The constructor reads the styled colors and the paste flag, then fills the per-key
 * letter resource table, and only then wires each key, because wiring reads that table. Four
 * parallel arrays in the order of buttonIds tie each key to its letters, label and value. onClick
 * and onLongClick map the clicked view's id back to that index. Digits may be displayed in Persian
 * numerals, but the labels sent to the listener stay ASCII digits.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.TtsSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pririvan.totalk.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * CustomView for the dialpad.
 */
public class DialpadView extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * keyLabel is "0" to "9" for digit keys, or the star or pound string resource. keyValue runs 0
     * to 11 in buttonIds order, so star reports 10 and pound reports 11.
     */
    public interface OnDialpadKeyListener {
        // Called when the user clicks a button on the view
        void onDialpadKeyClick(View reportingView, String keyLabel, int keyValue);

        // Called when the user long-clicks a button on the view
        void onDialpadKeyLongClick(View reportingView, String keyLabel);
    }

    /**
     * Holds a single listener; when it is null, clicks are ignored and long clicks are not
     * consumed.
     */
    private OnDialpadKeyListener keyListener;


    /**
     * The ids of the key buttons.
     */
    private final int[] buttonIds = new int[]{
            R.id.dial_num_0,
            R.id.dial_num_1,
            R.id.dial_num_2,
            R.id.dial_num_3,
            R.id.dial_num_4,
            R.id.dial_num_5,
            R.id.dial_num_6,
            R.id.dial_num_7,
            R.id.dial_num_8,
            R.id.dial_num_9,
            R.id.dial_num_star,
            R.id.dial_num_pound,
    };

    /**
     * The resource ids should map 1:1 with `buttonsIds`.
     */
    private final int[] letterResIds = new int[buttonIds.length];
    /**
     * Labels sent to the listener, filled in setupKeys; a digit key always gets String.valueOf of
     * its index, whatever numerals are displayed.
     */
    private final String[] labels = new String[buttonIds.length];
    // Value reported for each key, in the order of `buttonIds`.
    private final int[] keyValues = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    /**
     * Read once in the constructor and applied to every key's number text and letter text.
     */
    private ColorStateList numberColor;
    private ColorStateList letterColor;
    /**
     * Selects which pound-key letter string is used; it defaults to true when the attribute is
     * absent.
     */
    private boolean pasteLetters;


    public DialpadView(Context context) {
        this(context, null);
    }

    public DialpadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialpadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflating with attachToRoot true makes the keys children of this view, so setupKeys can
        // find them by id.
        LayoutInflater.from(context).inflate(R.layout.dialpad, this, true);
        // Obtain the attributes for this View.
        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.DialpadView);
        numberColor = a.getColorStateList(2);
        letterColor = a.getColorStateList(1);
        pasteLetters = a.getBoolean(0, true);
        a.recycle();

        // The order matters: setupLetterResources needs pasteLetters, and setupKeys reads
        // letterResIds.
        setupLetterResources();
        setupKeys();
    }

    private void setupLetterResources() {
        letterResIds[0] = R.string.dialpad_0_letters;
        letterResIds[1] = R.string.dialpad_1_letters;
        letterResIds[2] = R.string.dialpad_2_letters;
        letterResIds[3] = R.string.dialpad_3_letters;
        letterResIds[4] = R.string.dialpad_4_letters;
        letterResIds[5] = R.string.dialpad_5_letters;
        letterResIds[6] = R.string.dialpad_6_letters;
        letterResIds[7] = R.string.dialpad_7_letters;
        letterResIds[8] = R.string.dialpad_8_letters;
        letterResIds[9] = R.string.dialpad_9_letters;
        letterResIds[10] = R.string.dialpad_star_letters;
        // Only the pound key's letters depend on pasteLetters.
        if (pasteLetters) {
            letterResIds[11] = R.string.dialpad_pound_letters_paste;
        } else {
            letterResIds[11] = R.string.dialpad_pound_letters;
        }
    }

    private void setupKeys() {
        Resources res = getContext().getResources();

        // Uses the device locale's digits only when its language is "fa"; every other locale uses
        // English digits, so on an English device i = 7 is shown as "7".
        NumberFormat nf =
                "fa".equals(res.getConfiguration().locale.getLanguage()) ?
                        DecimalFormat.getInstance(res.getConfiguration().locale) :
                        DecimalFormat.getInstance(Locale.ENGLISH);
        for (int i = 0; i < buttonIds.length; i++) {
            DialpadKeyButton dialpadKey = findViewById(buttonIds[i]);
            dialpadKey.setOnClickListener(this);

            TextView numberView = dialpadKey.findViewById(R.id.dialpad_key_number);
            numberView.setTextColor(numberColor);
            TextView lettersView = dialpadKey.findViewById(R.id.dialpad_key_letters);
            lettersView.setTextColor(letterColor);
            String numberString;
            CharSequence numberContentDescription;
            // Pound and star take their displayed text, label and description straight from string
            // resources. Pound also accepts long clicks.
            if (buttonIds[i] == R.id.dial_num_pound) {
                numberString = res.getString(R.string.dialpad_pound_number);
                labels[i] = numberString;
                numberContentDescription = numberString;
                dialpadKey.setOnLongClickListener(this);
            } else if (buttonIds[i] == R.id.dial_num_star) {
                numberString = res.getString(R.string.dialpad_star_number);
                labels[i] = numberString;
                numberContentDescription = numberString;
            } else {
                // nf.format shapes the displayed digit, while labels keeps the plain ASCII digit
                // for the listener.
                numberString = nf.format(i);
                labels[i] = String.valueOf(i);
                String descLetters = res.getString(letterResIds[i]);
                // The description is the digit, a comma, then the letters; a one-character digit
                // with three letters gives a five-character string.
                Spannable spanned = Spannable.Factory.getInstance().newSpannable(
                        numberString + ',' + descLetters);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The verbatim span starts just past the comma. With a numberString of length
                    // 1 and three letters it covers indices 2 to 5, so text-to-speech reads the
                    // letters one at a time. Below Lollipop no span is added.
                    spanned.setSpan(
                            (new TtsSpan.VerbatimBuilder(descLetters)).build(),
                            numberString.length() + 1,
                            numberString.length() + 1 + descLetters.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                numberContentDescription = spanned;
                // Among the digit keys only 0 accepts long clicks; pound is the only other key
                // that does.
                if (buttonIds[i] == R.id.dial_num_0) {
                    dialpadKey.setOnLongClickListener(this);
                }
            }
            numberView.setText(numberString);
            dialpadKey.setContentDescription(numberContentDescription);
            lettersView.setText(res.getString(letterResIds[i]));
        }
    }

    /**
     * Utility method to return the index of a given button.
     */
    private int indexOfButton(int id) {
        for (int i = 0; i < buttonIds.length; i++) {
            if (buttonIds[i] == id) {
                return i;
            }
        }
        // An id that is not in buttonIds falls back to index 0, so it is reported as the 0 key.
        return 0;
    }

    @Override
    public void onClick(View v) {
        if (keyListener != null) {
            int index = indexOfButton(v.getId());
            keyListener.onDialpadKeyClick(v, labels[index], keyValues[index]);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true, consuming the long click, only when a listener was notified.
        if (keyListener != null) {
            int index = indexOfButton(v.getId());
            keyListener.onDialpadKeyLongClick(v, labels[index]);
            return true;
        }
        return false;
    }

    /**
     * Replaces any earlier listener; passing null stops all reporting.
     */
    public void setOnDialpadClickListener(OnDialpadKeyListener listener) {
        keyListener = listener;
    }
}
