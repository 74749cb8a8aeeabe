/*
 * Supplies a SpringView footer that shows a title while idle and swaps it for a progress spinner
 * while loading. getView inflates the layout and keeps the title and progress views, so the
 * animation callbacks, which use those fields, depend on getView having run first.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pririvan.totalk.R;
import com.liaoinstan.springview.container.BaseFooter;
import com.liaoinstan.springview.widget.SpringView;

public class DefaultFooterView extends BaseFooter {

    private Context context;
    private TextView titleText;
    private ProgressBar progressBar;

    /**
     * Drawable resource that getView sets as the progress bar's indeterminate drawable.
     */
    private int rotationResId;

    public DefaultFooterView(Context context) {
        this(context, R.drawable.progress_small);
    }

    public DefaultFooterView(Context context, int resNum_rotation) {
        // The FOLLOW type and a move parameter of 2 go to the SpringView base class before any
        // view exists.
        setType(SpringView.Type.FOLLOW);
        setMovePara(2f);

        this.context = context;
        this.rotationResId = resNum_rotation;
    }

    @Override
    public View getView(LayoutInflater inflater, ViewGroup container) {
        View mFooter = inflater.inflate(R.layout.my_default_footer, container, false);
        titleText = (TextView) mFooter.findViewById(R.id.default_footer_title);
        progressBar = (ProgressBar) mFooter.findViewById(R.id.default_footer_progressbar);
        // Replaces the layout's default spinner with the drawable given to the constructor,
        // resolved through the context kept at construction.
        progressBar.setIndeterminateDrawable(ContextCompat.getDrawable(context, rotationResId));
        return mFooter;
    }

    @Override
    public void onDropAnim(View rootView, int dy) {
    }

    @Override
    public void onStartAnim() {
        // The title is made INVISIBLE rather than GONE, so the footer keeps its layout space while
        // the spinner shows.
        titleText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFinishAnim() {
        titleText.setText(R.string.load_website);
        titleText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onLimitDes(View rootView, boolean up2LoadOrRelease2Load) {
        if (up2LoadOrRelease2Load) {
            titleText.setText(R.string.load_website);
        } else {
            titleText.setText(R.string.load_website);
        }
    }

    @Override
    public void onPreDrag(View rootView) {
    }
}
