/*
 * Owns three layers in one FrameLayout, built in the constructor: the refresh layout holding the
 * list, the footer pinned to the bottom over it, and any empty view, added last and so drawn on
 * top. Two flags drive loading. mLoadingMore blocks a second load until onNoMore, onError or
 * complete clears it. mNoMore blocks all loads until a refresh clears it, whether by pull or by
 * setRefreshing(true).
 */
package com.pririvan.totalk.view.swiperecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pririvan.totalk.view.swiperecyclerview.footerView.BaseFooterView;
import com.pririvan.totalk.view.swiperecyclerview.footerView.SimpleFooterView;

/**
 * A RecyclerView inside a SwipeRefreshLayout: pulling down refreshes, reaching the last row loads
 * more (while load-more is enabled and the list has not ended), a footer tells the loading state,
 * and an optional empty view lies over the list.
 */
public class SwipeRecyclerView extends FrameLayout {

    public interface OnLoadListener {
        void onRefresh();

        void onLoadMore();
    }

    private final SwipeRefreshLayout mSwipeRefreshLayout;
    private final RecyclerView mRecyclerView;
    private final BaseFooterView mFooterView;
    private View mEmptyView;
    private OnLoadListener mOnLoadListener;
    private boolean mLoadMoreEnable = true;
    private boolean mLoadingMore;
    private boolean mNoMore;
    private boolean sIsDisposeEvent;

    public SwipeRecyclerView(Context context) {
        this(context, null);
    }

    public SwipeRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSwipeRefreshLayout = new SwipeRefreshLayout(context);
        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mSwipeRefreshLayout.addView(mRecyclerView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mSwipeRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mFooterView = new SimpleFooterView(context);
        // The footer starts hidden and is shown only by the loading, no-more and error calls.
        mFooterView.setVisibility(GONE);
        LayoutParams footerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        footerParams.gravity = android.view.Gravity.BOTTOM;
        addView(mFooterView, footerParams);

        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // A pull clears the ended state and hides the footer before it asks the listener for
            // new data.
            mNoMore = false;
            mFooterView.setVisibility(GONE);
            if (mOnLoadListener != null) {
                mOnLoadListener.onRefresh();
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls count; layout passes report a dy of 0 and so never start a
                // load.
                if (dy <= 0 || !mLoadMoreEnable || mLoadingMore || mNoMore || isRefreshing()
                        || mOnLoadListener == null) {
                    return;
                }
                // This is false when the list cannot move further down, with its last row in view.
                // onLoadingMore sets the flag before the listener runs, so the scroll events that
                // follow return early.
                if (!recyclerView.canScrollVertically(1)) {
                    onLoadingMore();
                    mOnLoadListener.onLoadMore();
                }
            }
        });
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        mOnLoadListener = onLoadListener;
    }

    public void setLoadMoreEnable(boolean loadMoreEnable) {
        mLoadMoreEnable = loadMoreEnable;
    }

    /**
     * Whether the list keeps the touch events it gets (nested scrolling with its parent).
     */
    public void setsIsDisposeEvent(boolean sIsDisposeEvent) {
        this.sIsDisposeEvent = sIsDisposeEvent;
        mRecyclerView.setNestedScrollingEnabled(!sIsDisposeEvent);
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        mRecyclerView.setAdapter(adapter);
    }

    public boolean isRefreshing() {
        return mSwipeRefreshLayout.isRefreshing();
    }

    /**
     * Shows the refresh indicator; turning it on also starts a refresh.
     */
    public void setRefreshing(boolean refreshing) {
        // SwipeRefreshLayout does not call its listener when set from code, so the refresh is
        // started here; unlike a pull, it leaves the footer as it is.
        mSwipeRefreshLayout.setRefreshing(refreshing);
        if (refreshing && mOnLoadListener != null) {
            mNoMore = false;
            mOnLoadListener.onRefresh();
        }
    }

    public void setEmptyView(View emptyView) {
        // Only one empty view is kept; this class never shows or hides it, so its visibility is up
        // to the caller.
        if (mEmptyView != null) {
            removeView(mEmptyView);
        }
        mEmptyView = emptyView;
        addView(emptyView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER));
    }

    public View getEmptyView() {
        return mEmptyView;
    }

    public void onLoadingMore() {
        mLoadingMore = true;
        mFooterView.setVisibility(VISIBLE);
        mFooterView.onLoadingMore();
    }

    /**
     * The list has ended: no more loading until the next refresh.
     */
    public void onNoMore() {
        // The footer stays up after this whether complete runs before or after it, since complete
        // hides the footer only while mNoMore is false.
        mNoMore = true;
        mLoadingMore = false;
        mFooterView.setVisibility(VISIBLE);
        mFooterView.onNoMore(null);
    }

    public void onError(String error) {
        // Leaves mNoMore as it was, so the next scroll to the bottom asks for more again.
        mLoadingMore = false;
        mFooterView.setVisibility(VISIBLE);
        mFooterView.onError(error);
    }

    /**
     * A refresh or a load has ended.
     */
    public void complete() {
        // Ends both kinds of loading at once; setting false from code does not call the refresh
        // listener.
        mSwipeRefreshLayout.setRefreshing(false);
        mLoadingMore = false;
        if (!mNoMore) {
            mFooterView.setVisibility(GONE);
        }
    }
}
