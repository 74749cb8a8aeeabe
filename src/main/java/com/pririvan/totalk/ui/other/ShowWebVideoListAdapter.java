/*
 * Builds one pager page per bean, each holding a player web view that loads the bean's id as the
 * "video" parameter. A VideoHolder tagged on each page records its position, which the activity's
 * startPlay reads to choose which player to pause or play. An event listener on each player pauses
 * any page that is not the current one as soon as it reports "video_start", so preloaded
 * neighbours do not keep playing. Pages are never reused: destroyItem tears the player down and
 * removes the view, and instantiateItem inflates a fresh one.
 */
package com.pririvan.totalk.ui.other;

import com.dailymotion.android.player.sdk.events.PlayerEvent;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.dailymotion.android.player.sdk.PlayerWebView;
import com.pririvan.totalk.R;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.vo.TiktokBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowWebVideoListAdapter extends PagerAdapter {

    private List<TiktokBean> mVideoBeans;

    private List<View> mViewPool = new ArrayList<>();


    /**
     * Keeps the caller's list reference.
     */
    public ShowWebVideoListAdapter(List<TiktokBean> videoBeans) {
        mVideoBeans = videoBeans;
    }

    /**
     * Leaves the list null until setData, so getCount returns 0.
     */
    public ShowWebVideoListAdapter() {
    }

    @Override
    public int getCount() {
        return mVideoBeans == null ? 0 : mVideoBeans.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // instantiateItem returns the page view itself, so identity is enough to match them.
        return view == o;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        AppLog.debug("destroyItem position: " + position);
        View view = (View) object;
        VideoHolder currentHolder = (VideoHolder) view.getTag();
        // The player is shut down before its view leaves the container; the view is then dropped,
        // not pooled.
        currentHolder.playerWebView.error();
        currentHolder.playerWebView.destroy();
        container.removeView(view);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {


        View convertView = LayoutInflater.from(container.getContext()).inflate(R.layout.show_web_video_item, container, false);
        final VideoHolder holder = new VideoHolder(convertView);

        AppLog.debug("onPageSelected position: " + position + " container: " + container);

        // Position must be below the list size.
        final TiktokBean TiktokBean=mVideoBeans.get(position);

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("video", TiktokBean.getId());

        holder.playerWebView.load(parameters);
        // The listener captures this page's position and holder, so each player checks against its
        // own index.
        holder.playerWebView.setEventListener(new PlayerWebView.EventListener() {
            @Override
            public void onEventReceived(@NonNull PlayerEvent playerEvent) {
                AppLog.debug("onEventReceived playerEvent: " + playerEvent.getName() + " pos: " + position);

                // A page that is not the current one calls pause as soon as it reports
                // "video_start". The check reads ShowVideoActivity.mCurPos.
                if (position != ShowVideoActivity.mCurPos) {
                    if (TextUtils.equals("video_start", playerEvent.getName())) {
                        holder.playerWebView.pause();
                    }
                }
            }
        });

        // startPlay matches this value against mCurPos and the selected position.
        holder.position = position;
        container.addView(convertView);
        return convertView;
    }

    /**
     * Replaces the list and notifies the pager. Pages already built are kept, because the default
     * item position is unchanged, so mainly the count grows.
     */
    public void setData(List<TiktokBean> videoBeans) {
        mVideoBeans = videoBeans;
        notifyDataSetChanged();
    }

    /**
     * The constructor sets the holder as the item view's tag, which is how destroyItem and the
     * activity reach it.
     */
    public static class VideoHolder {

        public int position;

        final PlayerWebView playerWebView;

        VideoHolder(View itemView) {
            playerWebView = itemView.findViewById(R.id.dm_player_web_view);
            itemView.setTag(this);
        }
    }

}
