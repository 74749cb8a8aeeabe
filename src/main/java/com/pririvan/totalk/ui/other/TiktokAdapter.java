/*
 * Builds pager pages that show a bean's cover image and title, and reuses page views through a
 * pool. instantiateItem takes the oldest pooled view or inflates a new one, sizes the thumbnail
 * from the video's dimensions, and starts a preload task for the video URL. destroyItem removes
 * the view, cancels the preload task for that bean's URL and returns the view to the pool, so the
 * two calls work as a pair around each page's lifetime.
 */
package com.pririvan.totalk.ui.other;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.pririvan.totalk.R;
import com.pririvan.totalk.view.tiktok.TikTokView;
import com.pririvan.totalk.view.tiktok.cache.VideoCacheManager;
import com.pririvan.totalk.vo.TiktokBean;

import java.util.ArrayList;
import java.util.List;

public class TiktokAdapter extends PagerAdapter {

    private List<TiktokBean> mVideoBeans;

    /**
     * Views handed back by destroyItem; each one already carries a TiktokHolder tag, and
     * instantiateItem takes them oldest first.
     */
    private List<View> mViewPool = new ArrayList<>();

    public TiktokAdapter(List<TiktokBean> videoBeans) {
        mVideoBeans = videoBeans;
    }

    public TiktokAdapter() {
    }

    @Override
    public int getCount() {
        return mVideoBeans == null ? 0 : mVideoBeans.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = (View) object;
        container.removeView(view);
        // Looks up the bean in the current list to find the URL key that instantiateItem used when
        // adding the preload task.
        TiktokBean TiktokBean = mVideoBeans.get(position);
        VideoCacheManager.getInstance(container.getContext()).removePreloadTask(TiktokBean.videoDownloadUrl);
        mViewPool.add(view);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Context context = container.getContext();
        View convertView = null;
        TiktokHolder holder = null;

        // The pool starts empty, so the first pages are always inflated.
        if (mViewPool.size() > 0) {
            convertView = mViewPool.get(0);
            mViewPool.remove(0);
        }

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_tik_tok, container, false);
            holder = new TiktokHolder(convertView);
        } else {
            // Pooled views were built through TiktokHolder, whose constructor set this tag.
            holder = (TiktokHolder) convertView.getTag();
        }

        final TiktokBean TiktokBean = mVideoBeans.get(position);

        if (!TextUtils.isEmpty(TiktokBean.videoDownloadUrl)) {
            // A preload task is only added when the URL is non-empty; the position is passed with
            // it.
            VideoCacheManager.getInstance(context).addPreloadTask(TiktokBean.videoDownloadUrl, position);
        }

        // These layout params are changed in place, and the height is set on every bind, so a
        // recycled view never keeps the previous video's size.
        ViewGroup.LayoutParams lp = holder.thumbView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Videos 720 or taller fill the page. Shorter ones keep their aspect ratio at screen
        // width: a 1080 px screen and a 640x360 video give 1080*360/640 = 607 px. This is integer
        // division; a video with zero width fills the page as well.
        if (TiktokBean.getHeight() >= 720 || TiktokBean.getWidth() == 0) {
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            lp.height = context.getResources().getDisplayMetrics().widthPixels * TiktokBean.getHeight() / TiktokBean.getWidth();
        }

        // Shows a dark placeholder until the cover loads, requested at the size just computed.
        Glide.with(context).load(TiktokBean.coverImgUrl)
                .placeholder(android.R.color.background_dark)
                .override(lp.width, lp.height)
                .into(holder.thumbView);

        holder.titleView.setText(TiktokBean.title);

        holder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Records which bean this page now shows, since a pooled view may have held another.
        holder.position = position;
        container.addView(convertView);
        return convertView;
    }


    /**
     * Replaces the list and notifies the pager.
     */
    public void setData(List<TiktokBean> videoBeans) {
        mVideoBeans = videoBeans;
        notifyDataSetChanged();
    }

    /**
     * The title and thumbnail are looked up inside tikTokView, while frameContainer comes from the
     * item root. The constructor tags the item view with the holder for reuse.
     */
    public static class TiktokHolder {
        public ImageView thumbView;
        public FrameLayout frameContainer;
        public TextView titleView;
        public TikTokView tikTokView;
        public int position;

        TiktokHolder(View itemView) {
            tikTokView = itemView.findViewById(R.id.tiktok_View);
            titleView = tikTokView.findViewById(R.id.tv_title);
            thumbView = tikTokView.findViewById(R.id.iv_thumb);
            frameContainer = itemView.findViewById(R.id.container);
            itemView.setTag(this);
        }
    }
}
