/*
 * Builds its own children in the constructor: four single-line boxes with a dash view between each
 * pair, so the row holds seven children. Each box's watcher moves focus on once the box holds four
 * characters. getSn reads all boxes back, joined with dashes, only when every one is full.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Input of a device serial number: four boxes of four letters or digits, shown as
 * "AB12-CD34-EF56-GH78". Focus moves to the next box when one is full.
 */
public class SnInputLayout extends LinearLayout {

    private static final int GROUPS = 4;
    private static final int GROUP_LENGTH = 4;

    private final EditText[] mEdits = new EditText[GROUPS];

    public SnInputLayout(Context context) {
        this(context, null);
    }

    public SnInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < GROUPS; i++) {
            if (i > 0) {
                TextView dash = new TextView(context);
                dash.setText("-");
                addView(dash, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            EditText edit = new EditText(context);
            edit.setSingleLine(true);
            edit.setGravity(Gravity.CENTER);
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            // The length filter caps each box at four characters, also for pasted text and for
            // setText; the input type only asks the keyboard for capitals.
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(GROUP_LENGTH)});
            final int next = i + 1;
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The last box has next equal to GROUPS and so keeps focus; four characters
                    // put in through setEdit move focus too.
                    if (s.length() == GROUP_LENGTH && next < GROUPS) {
                        mEdits[next].requestFocus();
                    }
                }
            });
            mEdits[i] = edit;
            // Zero width with weight 1 splits the free width equally among the boxes, while the
            // dashes take only their own width.
            addView(edit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * Fills box number index, counted from 1.
     */
    public void setEdit(String text, int index) {
        // An index outside 1 to 4 is ignored without any sign.
        if (index < 1 || index > GROUPS) {
            return;
        }
        mEdits[index - 1].setText(text);
    }

    /**
     * The serial number with its groups joined by '-', or "" while a box is not full.
     */
    public String getSn() {
        StringBuilder sn = new StringBuilder();
        for (int i = 0; i < GROUPS; i++) {
            // Trimmed first, so a box padded with spaces counts as short: " AB1" trims to three
            // characters and getSn returns ""; letters come back as typed, not upper-cased.
            String group = mEdits[i].getText().toString().trim();
            if (group.length() != GROUP_LENGTH) {
                return "";
            }
            if (i > 0) {
                sn.append('-');
            }
            sn.append(group);
        }
        return sn.toString();
    }
}
