/*
 * Binds MultiMoreItemGameEntity rows for GameMoreListActivity, picking a layout by item type. Game
 * rows show title, description, type, icon and a PLAY or INSTALL button. Ad rows host the native
 * ad from LocalNativeAdManager. The list passed in is the activity's own mData, which the activity
 * later hands to setList after each load.
 */
package com.pririvan.totalk.ui.game;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.pririvan.tkmob.core.view.NiceImageView;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.AdMessageHandler;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.vo.MultiMoreItemGameEntity;

import java.util.List;

public class GameMoreMultiAdapter extends BaseMultiItemQuickAdapter<MultiMoreItemGameEntity, BaseViewHolder> {
    /**
     * Used only to open and report a game's web page when its play button is tapped.
     */
    private final Context mContext;

    GameMoreMultiAdapter(Context context, @Nullable List<MultiMoreItemGameEntity> data) {
        super(data);
        mContext = context;
        // 1: game item, 2: native ad item
        addItemType(MultiMoreItemGameEntity.TYPE_CATEGORIES, R.layout.game_categories_more_item);
        addItemType(MultiMoreItemGameEntity.TYPE_CATEGORIES_AD, R.layout.game_categories_more_ad_item);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, MultiMoreItemGameEntity item) {
        // convert runs on every bind, so the ad row calls show again each time it is bound. Each
        // call overwrites the static LocalNativeAdManager.isShowingDialog with the latest result.
        switch (item.getItemType()) {
            case MultiMoreItemGameEntity.TYPE_CATEGORIES:
                // "H5" games show PLAY and every other type shows INSTALL, matching the search
                // screen's rows.
                helper.setText(R.id.game_title, item.getName())
                        .setText(R.id.game_desc, item.getDesc())
                        .setText(R.id.game_type, item.getType())
                        .setText(R.id.game_play,
                                TextUtils.equals("H5", item.getType()) ? "PLAY" : "INSTALL");
                NiceImageView gameIcon = helper.getView(R.id.game_icon);
                gameIcon.setUrl(item.getIcon());
                helper.getView(R.id.game_play).setOnClickListener(v -> ApiHelper.openWebAndReport(mContext, item.getGameUrl(), item.getUid(), item.showAd()));
                break;
            case MultiMoreItemGameEntity.TYPE_CATEGORIES_AD:
                FrameLayout adLayout = helper.getView(R.id.ad_layout);
                LocalNativeAdManager.isShowingDialog = LocalNativeAdManager.displayAd(adLayout);
                AppLog.debug("GameMoreMultiAdapter, ad isSuccess: " + LocalNativeAdManager.isShowingDialog);
                if (!LocalNativeAdManager.isShowingDialog) {
                    // Visibility is set on both branches, so a holder reused for this row never
                    // keeps the state from an earlier bind.
                    helper.itemView.setVisibility(View.GONE);
                }else {
                    AdMessageHandler.deleteAdConversationForAddress("totalk.address.ad_native");
                    helper.itemView.setVisibility(View.VISIBLE);
                }
                break;
            // Rows of any other type are left unbound.
            default:
                break;
        }
    }
}
