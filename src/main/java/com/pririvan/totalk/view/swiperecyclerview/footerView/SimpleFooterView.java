/*
 * Holds a spinner and a text view, and after any state call shows just one of them. onLoadingMore
 * shows the spinner, and each other state goes through showText, which hides the spinner and sets
 * the text.
 */
package com.pririvan.totalk.view.swiperecyclerview.footerView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririvan.totalk.R;

/**
 * A footer of one line: a spinner while more is loading, else a text saying there is no more, the
 * error, or that the network is down.
 */
public class SimpleFooterView extends BaseFooterView {
    private final ProgressBar mProgressBar;
    private final TextView mText;

    public SimpleFooterView(Context context) {
        this(context, null);
    }

    public SimpleFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgressBar = new ProgressBar(context);
        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Before any call, the spinner is hidden and the text is visible but empty.
        mProgressBar.setVisibility(GONE);
    }

    @Override
    public void onLoadingMore() {
        mProgressBar.setVisibility(VISIBLE);
        mText.setVisibility(GONE);
    }

    @Override
    public void onNetChange(boolean isConnected) {
        // Only a lost connection changes the footer; a restored connection leaves the old state
        // shown.
        if (!isConnected) {
            showText(getContext().getString(R.string.no_network));
        }
    }

    public void onNoMore() {
        onNoMore(null);
    }

    @Override
    public void onNoMore(CharSequence noMore) {
        // A null message falls back to the no_more string resource; onError has no such fallback
        // and shows a null error as empty text.
        showText(noMore != null ? noMore : getContext().getString(R.string.no_more));
    }

    @Override
    public void onError(CharSequence error) {
        showText(error);
    }

    private void showText(CharSequence text) {
        mProgressBar.setVisibility(GONE);
        mText.setVisibility(VISIBLE);
        mText.setText(text);
    }
}
