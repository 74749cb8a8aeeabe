/*
 * Binds a game list whose rows come in five kinds: game banners, game categories, two banner-ad
 * kinds and a categories-ad row, each mapped to its own layout in the constructor. convert
 * switches on the item's type. Game rows fill in text and images and set a click that opens the
 * game URL and reports it through ApiHelper. Ad rows ask ad singletons to place views into an
 * ad_parent container and collapse the whole row when nothing was placed. The TYPE_BANNER_AD row
 * keeps its filled container in mLl, so rebinding the same row moves the existing ad views instead
 * of requesting a new ad. setList empties that container before the list is replaced.
 */
package com.pririvan.totalk.ui.game;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.pririvan.tkmob.AppWallNativeAd;
import com.pririvan.tkmob.BidNativeAd;
import com.pririvan.tkmob.adsource.applovin.ApplovinNative;
import com.pririvan.tkmob.adsource.appnext.AppnextHelper;
import com.pririvan.tkmob.adsource.mintegral.MintegralHelper;
import com.pririvan.tkmob.core.util.ImageLoader;
import com.pririvan.tkmob.core.view.NiceImageView;
import com.pririvan.totalk.R;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.ui.ad.AppWallActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.vo.GameBannerVO;
import com.pririvan.totalk.vo.GameCategoriesVO;
import com.pririvan.totalk.vo.MultiItemGameEntity;
import com.safedk.android.utils.Logger;

import java.util.Collection;
import java.util.List;

public class GameMultiAdapter extends BaseMultiItemQuickAdapter<MultiItemGameEntity, BaseViewHolder> {

    private Context mContext;
    /**
     * Container of the last type 2 row that showed an ad, tagged with that row; a later bind of the
     * same row in another holder moves its ad views instead of loading a new ad.
     */
    private LinearLayout mLl;

    /**
     * Registers one layout per item type. convert relies on each layout holding the ids it looks
     * up, such as ad_parent for the three ad kinds and game_more for both categories kinds.
     */
    GameMultiAdapter(Context context, @Nullable List<MultiItemGameEntity> data) {
        super(data);
        mContext = context;
        addItemType(MultiItemGameEntity.TYPE_BANNER, R.layout.game_banner_item);
        addItemType(MultiItemGameEntity.TYPE_CATEGORIES, R.layout.game_categories_item);
        addItemType(MultiItemGameEntity.TYPE_BANNER_AD, R.layout.game_banner_ad_item);
        addItemType(MultiItemGameEntity.TYPE_BID_BANNER_AD, R.layout.game_bid_banner_ad_item);
        addItemType(MultiItemGameEntity.TYPE_CATEGORIES_AD, R.layout.game_categories_ad_item);
    }


    /**
     * Detaches the saved ad views and forgets the container before new data arrives. After this,
     * no row can match the reuse check in convert until a new ad is placed.
     */
    @Override
    public void setList(@org.jetbrains.annotations.Nullable Collection<? extends MultiItemGameEntity> collection) {
        if (mLl != null) {
            mLl.removeAllViews();
            mLl = null;
        }

        super.setList(collection);
    }

    /**
     * Each call may receive a recycled holder, so every branch resets what it shows: visibility,
     * texts, listeners and the children of dynamic containers.
     */
    @Override
    protected void convert(@androidx.annotation.NonNull BaseViewHolder helper, MultiItemGameEntity item) {
        int itemType = item.getItemType();
        switch (itemType) {
            case MultiItemGameEntity.TYPE_BANNER:
                GameBannerVO gameBannerVO = item.getGameBannerVO();
                ImageView ivAdMedia = helper.getView(R.id.media_container);
                // A null wall URL is passed on as an empty string.
                ImageLoader.loadLargeImage(gameBannerVO.getWall() == null ? "" : gameBannerVO.getWall(), ivAdMedia);
                helper.setText(R.id.headline, gameBannerVO.getName());
                helper.setText(R.id.body, gameBannerVO.getDesc());
                // Only the exact type "H5" gives PLAY. Any other value, including null, gives
                // INSTALL.
                if (TextUtils.equals("H5", gameBannerVO.getType())) {
                    helper.setText(R.id.call_to_action, "PLAY");
                } else {
                    helper.setText(R.id.call_to_action, "INSTALL");
                }
                NiceImageView nivAppIcon = helper.getView(R.id.app_icon);
                nivAppIcon.setUrl(gameBannerVO.getIcon());
                // The listener captures this row's gameBannerVO, so it is set again on every bind
                // to follow the holder through recycling.
                helper.itemView.setOnClickListener(v -> {
                    ApiHelper.openWebAndReport(mContext,
                            gameBannerVO.getGameUrl(),
                            gameBannerVO.getUid(), gameBannerVO.showAd());
                });
                break;
            case MultiItemGameEntity.TYPE_BANNER_AD:
                LinearLayout adParent = helper.getView(R.id.ad_parent);
                // This holder already holds an ad, so nothing is reloaded; the ad now belongs to
                // this row.
                if (adParent.getChildCount() > 0) {
                    adParent.setTag(R.id.ad_parent, item);
                    return;
                }

                // The ad shown earlier in this row is reused: its views move into this holder's
                // ad_parent. Another row's ad stays in that row.
                if (mLl != null && mLl.getTag(R.id.ad_parent) == item) {
                    AppLog.debug("GameMultiAdapter, mLl count: " + mLl.getChildCount());
                    // Children are taken from index 0 one at a time, because removing a child
                    // shifts the rest down. Each view is detached from mLl before addView, since a
                    // view can have only one parent.
                    while (mLl.getChildCount() > 0) {
                        View adView = mLl.getChildAt(0);
                        mLl.removeView(adView);
                        adParent.addView(adView);
                    }
                    adParent.setTag(R.id.ad_parent, item);
                    // The receiving container becomes mLl and the old one is left empty, so later
                    // binds match against the place where the ad now lives.
                    mLl = adParent;
                    helper.itemView.setVisibility(View.VISIBLE);
                    return;
                }
                AppLog.debug("GameMultiAdapter, ll count11 : " + adParent.getChildCount());
                // Returns whether an ad was placed into adParent; the result decides the row's
                // visibility below.
                boolean isShowAd = AppWallNativeAd.getInstance().installBigNative(mContext, adParent, 3);
                AppLog.debug("GameMultiAdapter, ll count22 : " + adParent.getChildCount());
                // If the placed ad contains a view tagged with a network's source name, clicking
                // it opens AppWallActivity for that source, with scrolling enabled and that
                // source's title.
                View mintegralView = helper.itemView.findViewWithTag(MintegralHelper.sourceName);
                if (mintegralView != null) {
                    mintegralView.setOnClickListener(v -> {
                        Intent intent = new Intent(mContext, AppWallActivity.class);
                        intent.putExtra("is_show_scroll", true);
                        intent.putExtra("title_tag", mContext.getString(R.string.mit_game_title));
                        intent.putExtra("source_tag", MintegralHelper.sourceName);
                        safeStartActivity(mContext, intent);
                    });
                }

                // Same handling for the second network tag, which passes its own title string and
                // source tag.
                View appnextView = helper.itemView.findViewWithTag(AppnextHelper.NETWORK_NAME);
                if (appnextView != null) {
                    appnextView.setOnClickListener(v -> {
                        Intent intent = new Intent(mContext, AppWallActivity.class);
                        intent.putExtra("is_show_scroll", true);
                        intent.putExtra("title_tag", mContext.getString(R.string.appnext_game_title));
                        intent.putExtra("source_tag", AppnextHelper.NETWORK_NAME);
                        safeStartActivity(mContext, intent);
                    });
                }

                // On failure the row collapses and mLl is cleared, so no stale container can be
                // reused. On success, this container and item become the reuse target.
                if (!isShowAd) {
                    helper.itemView.setVisibility(View.GONE);
                    mLl = null;
                } else {
                    helper.itemView.setVisibility(View.VISIBLE);
                    adParent.setTag(R.id.ad_parent, item);
                    mLl = adParent;
                }
                break;
            case MultiItemGameEntity.TYPE_CATEGORIES:
                LinearLayout gameLayout = helper.getView(R.id.game_layout);
                // Cleared first because a recycled holder still holds the game views of its
                // previous row; without this, games from several rows would pile up.
                gameLayout.removeAllViews();
                final GameCategoriesVO gameCategoriesVO = item.getGameCategoriesVO();
                helper.setText(R.id.game_title, gameCategoriesVO.getTag());
                helper.getView(R.id.game_more).setOnClickListener(v -> {
                    Intent intent = new Intent(mContext, GameMoreListActivity.class);
                    intent.putExtra("tag", gameCategoriesVO.getTag());
                    safeStartActivity(mContext, intent);
                });
                List<GameBannerVO> gameBannerVOs = gameCategoriesVO.getList();
                // Inflates one child per game in list order. An empty list leaves only the title
                // and the more link.
                for (int i = 0; i < gameBannerVOs.size(); i++) {
                    View childView = View.inflate(mContext, R.layout.item_game_list_layout, null);
                    final NiceImageView nivAppIcon1 = childView.findViewById(R.id.app_icon);
                    final TextView textView = childView.findViewById(R.id.headline);
                    final RelativeLayout h5TagLayout = childView.findViewById(R.id.h5_tag_layout);

                    final GameBannerVO vo = gameBannerVOs.get(i);
                    nivAppIcon1.setUrl(vo.getIcon());
                    textView.setText(vo.getName());
                    // The H5 badge shows only when the type is exactly "H5", and is hidden
                    // otherwise so that a recycled child doesn't keep it.
                    if (TextUtils.equals(vo.getType(), "H5")) {
                        h5TagLayout.setVisibility(View.VISIBLE);
                    } else {
                        h5TagLayout.setVisibility(View.GONE);
                    }


                    gameLayout.addView(childView);
                    childView.setOnClickListener(v -> {
                        ApiHelper.openWebAndReport(mContext,
                                vo.getGameUrl(),
                                vo.getUid(), vo.showAd());
                    });
                }
                break;
            case MultiItemGameEntity.TYPE_CATEGORIES_AD:
                // The row is collapsed when installHorizontal places nothing. Its more link opens
                // AppWallActivity with only a title, and no source or scroll extras.
                boolean isShowCategoriesAd = AppWallNativeAd.getInstance()
                        .installHorizontal(mContext, helper.getView(R.id.ad_parent));
                helper.getView(R.id.game_more).setOnClickListener(v -> {
                    Intent intent = new Intent(mContext, AppWallActivity.class);
                    intent.putExtra("title_tag", mContext.getString(R.string.categories_game_title));
                    safeStartActivity(mContext, intent);
                });
                if (!isShowCategoriesAd) {
                    helper.itemView.setVisibility(View.GONE);
                } else {
                    helper.itemView.setVisibility(View.VISIBLE);
                }
                break;
            case MultiItemGameEntity.TYPE_BID_BANNER_AD:
                // Two sources are tried in order. The second is asked only when the first returns
                // false, and the row is hidden only if both fail.
                boolean islShowBidAd = ApplovinNative.getInstance().install(helper.getView(R.id.ad_parent));
                if (!islShowBidAd) {
                    islShowBidAd = BidNativeAd.getInstance().installBigNative(mContext,
                            helper.getView(R.id.ad_parent));
                }

                if (!islShowBidAd) {
                    helper.itemView.setVisibility(View.GONE);
                } else {
                    helper.itemView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    // Logs the call and starts the activity when an intent is given.
    public static void safeStartActivity(Context context, Intent intent) {
        // The log line is written even when intent is null and nothing is started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
