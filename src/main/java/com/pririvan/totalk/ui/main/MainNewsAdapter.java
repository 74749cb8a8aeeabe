/*
 * Binds two kinds of news rows: type 1 rows hold a local native ad, and type 0 rows show title,
 * description, time, a read mark and an image. The image URL is looked up in the news DAO by the
 * item's original link; for BBC items with no stored URL, VideoVM loads one asynchronously. The
 * description starts visible and is hidden once a fetched image loads, and made visible again if
 * it fails.
 */
package com.pririvan.totalk.ui.main;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.chat.DemoApplication;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.NewsDao;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.vo.NewsVO;

public class MainNewsAdapter extends BaseMultiItemQuickAdapter<NewsVO, BaseViewHolder> implements LoadMoreModule {

    /**
     * DAO that each news row's bind queries for a stored image URL.
     */
    NewsDao mDao = DatabaseManager.getInstance(DemoApplication.getInstance()).getNewsDao();

    /**
     * Item type 1 maps to the ad layout and 0 to the news layout; NewsVO.getItemType decides which
     * one each item uses.
     */
    public MainNewsAdapter() {
        addItemType(1, R.layout.item_main_video_ad_list);
        addItemType(0, R.layout.news_img_item_adapter);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, NewsVO data) {
        if (data.getItemType() == 1) {
            RelativeLayout layoutAd = holder.findView(R.id.ad_layout);
            if (layoutAd != null) {
                // The ad layout is shown only when a local ad is ready, and the result of
                // showInRelativeLayout is stored in isShowingDialog.
                if (LocalNativeAdManager.hasAd()) {
                    layoutAd.setVisibility(View.VISIBLE);
                    LocalNativeAdManager.isShowingDialog = LocalNativeAdManager.showInRelativeLayout(layoutAd);
                } else {
                    layoutAd.setVisibility(View.GONE);
                }
            }
        } else {
            holder.setText(R.id.news_title_tv, data.getTitle());
            holder.setText(R.id.news_desc_tv, (data.getDescription()));
            // Makes the description visible again for a recycled row; the image listeners hide it
            // after a successful load.
            holder.setGone(R.id.news_desc_tv, false);
            // Tags the row with its item so the async callback below can tell whether the row has
            // since been bound to another item.
            holder.itemView.setTag(R.id.news_img_iv, data);
            holder.setText(R.id.news_time_tv, data.getTime());
            // The read label is hidden when isRead is Y.
            holder.setGone(R.id.news_read_tv, TextUtils.equals("Y", data.getIsRead()));

            String imageUrl;
            imageUrl = mDao.getOrgImage(data.getOriginalLink());

            if (!TextUtils.isEmpty(imageUrl)) {
                Glide.with(App.instance())
                        .load(imageUrl)
                        .placeholder(R.drawable.game_default_img) // 可选，占位图
                        .error(R.drawable.game_default_img) // 可选，错误图
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                                holder.setVisible(R.id.news_desc_tv, true);
                                // Returning false lets Glide still apply the error image.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                holder.setGone(R.id.news_desc_tv, true);
                                // Returning false lets Glide set the loaded drawable on the view.
                                return false;
                            }
                        })
                        .into((ImageView) holder.findView(R.id.news_img_iv));
            } else {
                // Without a stored image, only items from "BBC" get the video lookup; others show
                // the default image.
                if (TextUtils.equals("BBC", data.getFrom())) {
                    AppLog.debug("ObservableOnSubscribe: " + data.getOriginalLink());
                    Glide.with(App.instance()).load(R.drawable.game_default_img).into((ImageView) holder.findView(R.id.news_img_iv));
                    VideoVM.Companion.loadNewsImage(data, url -> {
                        // Drops the URL if the row now shows a different item; the tag set above
                        // is compared by identity.
                        if (holder.itemView.getTag(R.id.news_img_iv) != data) return;
                        Glide.with(App.instance())
                            .load(url)
                            .placeholder(R.drawable.game_default_img) // 可选，占位图
                            .error(R.drawable.game_default_img) // 可选，错误图
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                                    holder.setVisible(R.id.news_desc_tv, true);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    holder.setGone(R.id.news_desc_tv, true);
                                    return false;
                                }
                            })
                            .into((ImageView) holder.findView(R.id.news_img_iv));
                    });
                } else {
                    // Other sources with no stored URL keep the default image, and their
                    // description stays visible.
                    Glide.with(App.instance()).load(R.drawable.game_default_img).into((ImageView) holder.findView(R.id.news_img_iv));
                }
            }
        }
    }
}
