/*
 * Builds its whole view in code: a selectable TextView holding the intent's "data" string, wrapped
 * in a ScrollView so that long text can be scrolled.
 */
package com.pririvan.totalk.chat.section.chat.activity;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pririvan.totalk.chat.section.base.BaseActivity;

/** Shows the text of a message (extra "data") whole, so that any part of it can be selected. */
public class TextActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setId(com.pririvan.totalk.R.id.text);
        textView.setTextIsSelectable(true);
        // 16 dp converted to pixels: at a density of 2.0 the padding is 32 px on each side, and
        // the cast drops any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        // A missing extra gives null, which leaves the view empty.
        textView.setText(getIntent().getStringExtra("data"));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
