/*
 * Binds the main feed's mixed list: items of type 0 get the native ad layout, and items of type 1
 * get a video card with a title and a cover image. The base multi-item adapter picks the layout
 * from each item's getItemType and convert then fills it. Ad cards read LocalNativeAdManager's
 * shared static state, while video cards size their thumbnail from the item's dimensions and the
 * screen before Glide loads the cover.
 */
package com.pririvan.totalk.ui.main;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.vo.TiktokBean;

public class MainVideoAdapter extends BaseMultiItemQuickAdapter<TiktokBean, BaseViewHolder> implements LoadMoreModule {
    public MainVideoAdapter() {
        addItemType(0, R.layout.item_main_video_ad_list);
        addItemType(1,R.layout.item_main_video_list);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder baseViewHolder, TiktokBean tiktokBean) {
        if (tiktokBean.getItemType() == 0) {
            RelativeLayout adLayout = baseViewHolder.findView(R.id.ad_layout);
            if (adLayout != null) {
                // With no native ad available the ad card is set to GONE so it takes no space in
                // the grid; otherwise the boolean returned by showInRelativeLayout is kept in the
                // shared static flag.
                if (LocalNativeAdManager.hasAd()) {
                    adLayout.setVisibility(View.VISIBLE);
                    LocalNativeAdManager.isShowingDialog = LocalNativeAdManager.showInRelativeLayout(adLayout);
                } else {
                   adLayout.setVisibility(View.GONE);
                }
            }
        } else {
            baseViewHolder.setText(R.id.tv_title, tiktokBean.getTitle());
            ImageView iv_thumb = baseViewHolder.findView(R.id.iv_thumb);
            if (iv_thumb != null) {
                ViewGroup.LayoutParams lp = iv_thumb.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // Height is the item's height-to-width ratio times the screen width, capped at a
                // third of the screen height: a 720x1280 item on a 1080x2340 screen gives 1.78 x
                // 1080 = 1920, cut to 780, while a 1280x720 item gives 0.5625 x 1080 = 607 and
                // stays.
                float h_w_Radio = (float) tiktokBean.getHeight() / tiktokBean.getWidth();
                lp.height = Math.min((int) (h_w_Radio *
                        App.instance().getResources().getDisplayMetrics().widthPixels),
                        App.instance().getResources().getDisplayMetrics().heightPixels/3);
                // A dark placeholder fills the thumbnail while the cover loads.
                RequestBuilder<Drawable> glideRequest = Glide.with(App.instance())
                        .load(tiktokBean.coverImgUrl)
                        .placeholder(android.R.color.background_dark)
                        .override(lp.width, lp.height);
                // Both callbacks return false, so Glide still handles the outcome itself and puts
                // the image or its failure state into iv_thumb.
                glideRequest.listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                }).into(iv_thumb);
            }
        }
    }
}
