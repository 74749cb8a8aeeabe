/*
 * Shows a vertically paged list of web videos and plays only the page the user lands on. onCreate
 * wires a VerticalViewPager to a ShowWebVideoListAdapter that shares the same list, and initData
 * fills that list with six bean ids. On each page selection the listener appends another batch
 * when two pages remain, then startPlay pauses the page at mCurPos and plays the selected one.
 * mCurPos is public and static, so it is one value for all instances and readable by other
 * classes.
 */
package com.pririvan.totalk.ui.other;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.view.VerticalViewPager;
import com.pririvan.totalk.vo.TiktokBean;

import java.util.ArrayList;
import java.util.List;

public class ShowWebVideoActivity extends BaseActivity {

    private VerticalViewPager mViewPager;
    /**
     * Position of the page whose player startPlay last started. onCreate resets it to 0.
     */
    public static int mCurPos;
    /**
     * The same list object is handed to the adapter on every setData, so appending here changes
     * what the pager counts once it is notified.
     */
    private List<TiktokBean> data;
    private ShowWebVideoListAdapter mAdapter;

    /**
     * 初始化数据
     */
    private void initData() {
        // Runs once, at the end of onCreate, after data and mAdapter exist.
        String[] videos={"x8e04hy", "x8e04iv", "x8e04iq", "x8e04io", "x8e04ik", "x8e04h8"};
        for (int i = 0, l = videos.length; i < l; i++) {
            String videoUrl = videos[i];
            TiktokBean TiktokBean=new TiktokBean();
            TiktokBean.setId(videoUrl);
            data.add(TiktokBean);
        }
        // Moves the pager's count from 0 to 6.
        mAdapter.setData(data);
    }

    /**
     * 模拟上拉刷新数据
     */
    private void loadMoreData() {
        // Appends the same six ids again, so the list repeats: 6, then 12, then 18 entries.
        String[] videos={"x8e04hy", "x8e04iv", "x8e04iq", "x8e04io", "x8e04ik", "x8e04h8"};
        for (int i = 0, l = videos.length; i < l; i++) {
            String videoUrl = videos[i];
            TiktokBean TiktokBean=new TiktokBean();
            TiktokBean.setId(videoUrl);
            data.add(TiktokBean);
        }
        mAdapter.setData(data);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_web_video_activity);

        mViewPager = findViewById(R.id.rv);
        // Keeps up to two pages instantiated on each side, so neighbouring players load ahead and
        // stay attached children that startPlay can find.
        mViewPager.setOffscreenPageLimit(2);
        data = new ArrayList<>();
        // Page 0 counts as current at start, so selecting it again neither pauses nor restarts
        // anything.
        mCurPos = 0;
        mAdapter = new ShowWebVideoListAdapter();
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            private boolean isScrollingBackward;
            private int lastPosition;

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // Records the page a drag starts from, for comparison in onPageScrolled.
                    lastPosition = mViewPager.getCurrentItem();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                if (position == lastPosition) {
                    return;
                }
                isScrollingBackward = position < lastPosition;
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                AppLog.debug("onPageSelected position: " + position);

                // Fires when the selected page is two from the end: with 6 entries, position 4
                // gives 6 - 4 = 2 and the list grows to 12; the next batch comes at position 10.
                if (data.size() - position == 2) {
                    loadMoreData();
                }

                // Reselecting the playing page does nothing.
                if (position == mCurPos) {
                    return;
                }

                startPlay(position);
            }
        });
        initData();
    }

    private void startPlay(int position) {
        int childCount = mViewPager.getChildCount();
        // The child whose holder carries mCurPos is the page that was playing, and pause is
        // called on its player before another starts.
        for (int i = 0; i < childCount; i++) {
            View curView = mViewPager.getChildAt(i);
            ShowWebVideoListAdapter.VideoHolder holder = (ShowWebVideoListAdapter.VideoHolder) curView.getTag();
            if (null != holder && holder.position == mCurPos) {
                holder.playerWebView.pause();
            }
        }
        // Second pass: plays the attached child whose holder.position, set in instantiateItem,
        // matches the target, then records it. If no attached child matches, nothing plays and
        // mCurPos is unchanged.
        for (int i = 0; i < childCount; i++) {
            View view = mViewPager.getChildAt(i);
            ShowWebVideoListAdapter.VideoHolder holder = (ShowWebVideoListAdapter.VideoHolder) view.getTag();
            if (holder.position == position) {
                holder.playerWebView.play();
                mCurPos = position;
                return;
            }
        }
    }
}
