/*
 * Feeds a looping banner carousel with two page kinds: ad pages, whose frame is handed to
 * LauncherNativeAdManager to fill, and game pages showing a wall image, a name, a description and
 * a PLAY button. getItemViewType maps the carousel position to a data index before reading the
 * type. onCreateHolder then builds the matching holder, and onBindView fills it.
 */
package com.pririvan.totalk.ui.game;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pririvan.tkmob.core.util.ImageLoader;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.LauncherNativeAdManager;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.vo.GameBannerVO;
import com.pririvan.totalk.vo.MultiItemGameEntity;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.util.BannerUtils;

import java.util.List;

public class HeaderAdapter extends BannerAdapter<MultiItemGameEntity, RecyclerView.ViewHolder> {

    private Context mContext;

    public HeaderAdapter(Context context, List<MultiItemGameEntity> mDatas) {
        super(mDatas);
        mContext = context;
    }

    /**
     * The position is first converted with getRealPosition to a data index, so the view type
     * matches the item that onBindView later receives.
     */
    @Override
    public int getItemViewType(int position) {
        return getData(getRealPosition(position)).getItemType();
    }

    @Override
    public void onBindView(RecyclerView.ViewHolder holder, MultiItemGameEntity data, int position, int size) {
        // Switches on the holder's own view type, which came from getItemViewType, so the casts
        // match the holders built in onCreateHolder. Any other type binds nothing.
        switch (holder.getItemViewType()) {
            case MultiItemGameEntity.TYPE_HEADER_BANNER_AD:
                AdHolder adHolder = (AdHolder) holder;
                LauncherNativeAdManager.getInstance().installGameBanner(adHolder.mView);
                break;
            case MultiItemGameEntity.TYPE_HEADER_BANNER_GAME:
                GameHolder gameHolder = (GameHolder) holder;
                final GameBannerVO gameBanner = data.getGameBannerVO();
                ImageLoader.loadLargeImage(gameBanner.getWall(), gameHolder.mediaContainer);
                gameHolder.headline.setText(gameBanner.getName());
                gameHolder.body.setText(gameBanner.getDesc());
                gameHolder.actionButton.setText("PLAY");
                // A new listener is set on every bind, so the button opens the banner currently
                // shown in this recycled holder.
                gameHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ApiHelper.openWebAndReport(mContext,
                                gameBanner.getGameUrl(),
                                gameBanner.getUid(), gameBanner.showAd());
                    }
                });
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        // Any type other than the ad type gets a game holder. Unknown types therefore still get a
        // layout, but onBindView leaves it unfilled.
        if (viewType == MultiItemGameEntity.TYPE_HEADER_BANNER_AD) {
            return new AdHolder(BannerUtils.getView(parent, R.layout.view_game_banner_ad_item));
        } else {
            return new GameHolder(BannerUtils.getView(parent, R.layout.view_game_banner_game_item));
        }
    }

    /**
     * Holds only the frame that the ad manager fills on each bind.
     */
    public static class AdHolder extends RecyclerView.ViewHolder {
        FrameLayout mView;

        public AdHolder(@NonNull View view) {
            super(view);
            mView = view.findViewById(R.id.item_layout);
        }
    }

    public static class GameHolder extends RecyclerView.ViewHolder {

        private TextView headline, body;
        private ImageView mediaContainer;
        private Button actionButton;

        public GameHolder(@NonNull View itemView) {
            super(itemView);

            headline = itemView.findViewById(R.id.headline);
            body = itemView.findViewById(R.id.body);
            mediaContainer = itemView.findViewById(R.id.media_container);
            actionButton = itemView.findViewById(R.id.call_to_action);
        }
    }
}
