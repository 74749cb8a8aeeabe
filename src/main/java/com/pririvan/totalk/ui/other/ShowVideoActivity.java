/*
 * Pages through the video tab's list one clip at a time, with one looping VideoView moved into
 * whichever page is selected. Each update of VideoVM's data rebuilds mVideoList without ad rows
 * and refreshes the adapter. Only the first update also jumps to the requested video. startPlay
 * alone records the shown video and attaches the player.
 */
package com.pririvan.totalk.ui.other;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.main.VideoVM;
import com.pririvan.totalk.view.VerticalViewPager;
import com.pririvan.totalk.vo.TiktokBean;

import java.util.ArrayList;
import java.util.List;

import xyz.doikki.videoplayer.player.VideoView;

/**
 * The short videos of the video tab, one a page, paged up and down, starting at the video whose id
 * comes under "index". The video on screen plays; mCurPos and mCurId tell the list, on return,
 * which video was shown last. Reaching the end of the list asks for the next page.
 */
public class ShowVideoActivity extends BaseActivity {

    /**
     * Static, so they can still be read after this activity closes. They are set only in
     * startPlay.
     */
    public static int mCurPos;
    public static String mCurId;

    private VerticalViewPager mViewPager;
    private TiktokAdapter mAdapter;
    private VideoView mVideoView;
    /**
     * The same list object goes to the adapter, and the observer refills it in place.
     */
    private final List<TiktokBean> mVideoList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_video);
        mViewPager = findViewById(R.id.view_pager);
        // Keeps two pages built on each side of the current one.
        mViewPager.setOffscreenPageLimit(2);
        mAdapter = new TiktokAdapter(mVideoList);
        mViewPager.setAdapter(mAdapter);
        mVideoView = new VideoView(this);
        mVideoView.setLooping(true);

        VideoVM videoVM = App.instance().getAppViewModelProvider().get(VideoVM.class);
        String index = getIntent().getStringExtra("index");
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                startPlay(position);
                // Only the last item fetches more, using that item's cursor. For example, with 10
                // videos, selecting position 9 asks for the next page.
                if (position == mVideoList.size() - 1) {
                    com.pririvan.totalk.http.ApiHelper.fetch9gagVideos(mVideoList.get(position).getNextCursor());
                }
            }
        });
        videoVM.getVideoData().observe(this, list -> {
            // Checked before clearing, so the jump below runs for the first data only, not for
            // later pages.
            boolean first = mVideoList.isEmpty();
            mVideoList.clear();
            for (TiktokBean bean : list) {
                // Ad rows have no video.
                if (!bean.issIsAd()) {
                    mVideoList.add(bean);
                }
            }
            mAdapter.setData(mVideoList);
            if (first) {
                // Stays 0 when no video has the id from "index", or when that extra is absent.
                int start = 0;
                for (int i = 0; i < mVideoList.size(); i++) {
                    if (TextUtils.equals(mVideoList.get(i).getId(), index)) {
                        start = i;
                        break;
                    }
                }
                mViewPager.setCurrentItem(start, false);
                int position = start;
                // Posted so that it runs after the pager has laid out its pages. startPlay scans
                // child views and would find none before then.
                mViewPager.post(() -> startPlay(position));
            }
        });
    }

    private void startPlay(int position) {
        if (position < 0 || position >= mVideoList.size()) {
            return;
        }
        mCurPos = position;
        mCurId = mVideoList.get(position).getId();
        // Pages carry their holder as a tag. If no laid-out page has this position, the id and
        // position are still recorded, but nothing plays.
        for (int i = 0; i < mViewPager.getChildCount(); i++) {
            View page = mViewPager.getChildAt(i);
            TiktokAdapter.TiktokHolder holder = (TiktokAdapter.TiktokHolder) page.getTag();
            if (holder == null || holder.position != position) {
                continue;
            }
            // The player must leave its old page first, because a view that has a parent cannot be
            // added to another.
            mVideoView.release();
            if (mVideoView.getParent() != null) {
                ((ViewGroup) mVideoView.getParent()).removeView(mVideoView);
            }
            mVideoView.setUrl(mVideoList.get(position).getVideoDownloadUrl());
            // Index 0 draws the video beneath the page's other children.
            holder.frameContainer.addView(mVideoView, 0);
            mVideoView.start();
            break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVideoView.release();
    }
}
