/*
 * RecyclerView adapter for a row of ad icons that appears endless. getItemCount reports
 * Integer.MAX_VALUE, and onBindViewHolder wraps each position back into the data with a modulo.
 * Two lists feed it, one of Campaign objects and one of NativeAd objects; each setter replaces its
 * list wholesale and triggers a full rebind. Each holder shows only an icon, which is loaded by
 * URL into a NiceImageView or hidden when the URL is empty.
 */
package com.pririvan.tkmob.core.api;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.appnext.nativeads.NativeAd;
import com.pririvan.tkmob.R;
import com.pririvan.tkmob.core.view.NiceImageView;
import com.mbridge.msdk.out.Campaign;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ScrollListAdapter extends RecyclerView.Adapter<ScrollListAdapter.ScrollViewHolder> {

    /**
     * Both lists start empty rather than null, so the isEmpty checks in onBindViewHolder work
     * before any setter runs.
     */
    private List<Campaign> mMintegralData = new ArrayList<>();
    private List<NativeAd> mAppNextData = new ArrayList<>();

    /**
     * For null or empty input this returns false and leaves the current data untouched; otherwise
     * it replaces the list contents and notifies the RecyclerView.
     */
    public boolean seAppNextList(List<NativeAd> appNextAds) {
        if (appNextAds == null || appNextAds.isEmpty()) {
            return false;
        } else {
            mAppNextData.clear();
            mAppNextData.addAll(appNextAds);
            notifyDataSetChanged();
            return true;
        }
    }

    /**
     * Follows the same rules as seAppNextList, applied to the Campaign list.
     */
    public boolean setMintegralList(List<Campaign> campaigns) {
        if (campaigns == null || campaigns.isEmpty()) {
            return false;
        } else {
            mMintegralData.clear();
            mMintegralData.addAll(campaigns);
            notifyDataSetChanged();
            return true;
        }
    }

    @Override
    public void onBindViewHolder(@NotNull
                                 ScrollViewHolder holder, int position) {

        if (mMintegralData != null && !mMintegralData.isEmpty()) {
            // The modulo maps the huge position range onto the real data: with 3 campaigns,
            // position 7 binds campaign 7 % 3 = 1.
            holder.bindMintegralData(mMintegralData.get(position % mMintegralData.size()));
        }

        if (mAppNextData != null && !mAppNextData.isEmpty()) {
            // Both lists bind into the same icon view, so when both are non-empty, the NativeAd
            // icon, which is set last, is the one shown.
            holder.bindAppNextData(mAppNextData.get(position % mAppNextData.size()));
        }

    }

    @NotNull

    @Override
    public ScrollViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view itself.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_wall_scroll_horizontal, parent, false);

        return new ScrollViewHolder(inflate);
    }

    @Override
    public int getItemCount() {
        // The real data size only enters through the modulo in onBindViewHolder; when neither list
        // is set, items are still created but nothing is bound to them.
        return Integer.MAX_VALUE;
    }

    public class ScrollViewHolder extends RecyclerView.ViewHolder {

        NiceImageView icon;

        public ScrollViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.mit_app_icon);
        }

        public void bindAppNextData(NativeAd appNextAd) {
            // A null or empty icon URL hides the icon with INVISIBLE, which keeps its space in the
            // layout.
            if (TextUtils.isEmpty(appNextAd.getIconURL())) {
                icon.setVisibility(View.INVISIBLE);
            } else {
                icon.setVisibility(View.VISIBLE);
                icon.setUrl(appNextAd.getIconURL());
            }

        }

        public void bindMintegralData(Campaign campaign) {
            if (TextUtils.isEmpty(campaign.getIconUrl())) {
                icon.setVisibility(View.INVISIBLE);
            } else {
                icon.setVisibility(View.VISIBLE);
                icon.setUrl(campaign.getIconUrl());
            }

        }
    }
}
