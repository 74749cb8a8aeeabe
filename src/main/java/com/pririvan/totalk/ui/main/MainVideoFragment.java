/*
 * Shows the video feed as a two-column staggered grid that mirrors the VideoVM LiveData held by
 * the application-level ViewModel provider. Calls through ApiHelper only start fetches. Results
 * come back through the observer, which replaces both the adapter list and mVideoList, ends
 * load-more and pull-to-refresh, and toggles the empty view. mVideoList maps click positions to
 * ids and supplies the next cursor, and onResume uses ShowVideoActivity's static mCurId to scroll
 * back to the last viewed item.
 */
package com.pririvan.totalk.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.ui.other.ShowVideoActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.vo.TiktokBean;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class MainVideoFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        ViewPager.OnPageChangeListener {

    private RecyclerView mRv;
    private MainVideoAdapter mAdapter;
    /**
     * Filled from the same emission as the adapter and in the same order, so a grid position
     * indexes both.
     */
    private List<TiktokBean> mVideoList = new ArrayList<>();
    private View mNoDataView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private void initData() {
        VideoVM videoVM = App.instance().getAppViewModelProvider().get(VideoVM.class);
        // The spinner is started only when the shared view model has no videos yet, because cached
        // data is shown straight away by the observer; it is posted so it runs once the view is
        // attached.
        if (videoVM.getVideoData().getValue() == null || videoVM.getVideoData().getValue().size() <= 0) {
            mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(true));
        }
        videoVM.getVideoData().observe(getViewLifecycleOwner(), postResps -> {
            mAdapter.setList(postResps);
            mVideoList.clear();
            mVideoList.addAll(postResps);
            // Each emission ends the current load-more, which lets the next scroll to the end fire
            // the listener again.
            mAdapter.getLoadMoreModule().loadMoreComplete();
            if (mVideoList.size() == 0) {
                mNoDataView.setVisibility(View.VISIBLE);
                mRv.setVisibility(View.GONE);
            } else {
                mNoDataView.setVisibility(View.GONE);
                mRv.setVisibility(View.VISIBLE);
            }
            // Every emission, including an empty list, stops the spinner, whether it was started
            // here or by a pull.
            mSwipeRefreshLayout.post(() -> {
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_main, container, false);

        mRv = view.findViewById(R.id.video_rv);
        mNoDataView = view.findViewById(R.id.no_data_layout);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.colorAccent,
                R.color.colorPrimary
        );
        mRv.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        mAdapter = new MainVideoAdapter();
        mAdapter.getLoadMoreModule().setEnableLoadMore(true);
        // A list shorter than one screen does not trigger load-more, so paging starts only once
        // the grid overflows.
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(false);
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(() -> {
            // Paging continues from the next cursor carried by the last loaded item, and the new
            // items arrive through the observer in initData.
            ApiHelper.fetch9gagVideos(mVideoList.get(mVideoList.size() - 1).getNextCursor());
        });
        mAdapter.setOnItemClickListener((adapter, view1, position) -> {
            Intent intent = new Intent(mContext, ShowVideoActivity.class);
            intent.putExtra("index", mVideoList.get(position).getId());
            safeStartActivity(this, intent);
        });
        mRv.setAdapter(mAdapter);

        initData();
        return view;
    }

    @Override
    public void onRefresh() {
        // A refresh asks for the feed with an empty cursor, and the spinner is stopped by the
        // observer when the new list is posted.
        ApiHelper.fetch9gagVideos("");
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("MainVideoFragment. onResume: " + ShowVideoActivity.mCurPos);
        // ShowVideoActivity leaves the id of the last viewed video in mCurId. The first matching
        // item is scrolled into view and the id is cleared so this happens once; with no match the
        // id stays set for a later resume.
        if (!TextUtils.isEmpty(ShowVideoActivity.mCurId)) {
            for (int i = 0; i < mVideoList.size(); i++) {
                if (TextUtils.equals(mVideoList.get(i).getId(), ShowVideoActivity.mCurId)) {
                    mRv.scrollToPosition(i);
                    ShowVideoActivity.mCurId = null;
                    break;
                }
            }
        }
    }

    // Logs the call and starts the activity unless the intent is null.
    public static void safeStartActivity(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }
}
