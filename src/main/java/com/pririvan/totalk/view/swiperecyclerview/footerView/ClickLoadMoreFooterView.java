/*
 * Footer that inflates a progress bar and a text label into itself and toggles between them.
 * loadingStart shows only the spinner, loadingEnd shows an enabled "load more" label, and noData
 * shows a greyed, disabled "no data" label. The click action is supplied separately through
 * loadMore.
 */
package com.pririvan.totalk.view.swiperecyclerview.footerView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririvan.totalk.R;

/**
 * 底部视图显示加载更多模式
 *
 */
public class ClickLoadMoreFooterView extends FrameLayout {
    private ProgressBar mProgressBar;
    private TextView mText;

    public ClickLoadMoreFooterView(Context context) {
        // The shorter constructors chain into the three-argument one, so the layout is inflated
        // exactly once.
        this(context, null);
    }

    public ClickLoadMoreFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickLoadMoreFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as root attaches the layout as a child, so the returned view is this
        // footer itself.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_footer_view, this);
        mProgressBar = view.findViewById(R.id.footer_view_progressbar);
        mText = view.findViewById(R.id.footer_view_tv);
    }

    /**
     * 加载开始
     */
    public void loadingStart() {
        mProgressBar.setVisibility(VISIBLE);
        mText.setVisibility(GONE);
    }

    /**
     * 加载结束
     */
    public void loadingEnd() {
        mProgressBar.setVisibility(GONE);
        mText.setVisibility(VISIBLE);
        mText.setText(R.string.load_more);
        mText.setTextColor(getResources().getColor(R.color.colorPrimary));
        // Re-enabling is needed because noData may have disabled the label earlier.
        mText.setEnabled(true);
    }

    /**
     * 数据加载完成
     */
    public void noData() {
        mProgressBar.setVisibility(GONE);
        mText.setVisibility(VISIBLE);
        mText.setText(R.string.no_data);
        mText.setTextColor(getResources().getColor(R.color.color_838383));
        // A disabled label stops taps from asking for more data once everything is loaded.
        mText.setEnabled(false);
    }

    /**
     * Each call replaces the previously set listener on the label; a null listener leaves taps
     * doing nothing.
     */
    public void loadMore(final View.OnClickListener onClickListener) {
        mText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener == null) {
                    return;
                }
                onClickListener.onClick(v);
            }
        });
    }
}
