/*
 * Third pager page: it shows one of three tips at random and, for non-VIP accounts, a native ad.
 * The static LocalNativeAdManager.isShowingDialog records whether the ad was displayed; onDestroy
 * reads it to clear and reload the ad.
 */
package com.pririvan.totalk.ui.assistance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.AdMessageHandler;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.util.AppUtils;

public class SpreadTipsFragment extends BaseFragment {

    private FrameLayout mAdLayout;
    private TextView mTipTv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spread_tips, container, false);
        mAdLayout = view.findViewById(R.id.ad_fm);
        mTipTv = view.findViewById(R.id.tip_tv);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (LocalNativeAdManager.isShowingDialog) {
            // Only when an ad was displayed is it cleared and reloaded as the fragment is
            // destroyed.
            LocalNativeAdManager.clearAndReload();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int[] subTips = new int[] {
                R.string.assitance_tips_1,
                R.string.assitance_tips_2,
                R.string.assitance_tips_3
        };
        // The bounds 0 and length − 1 are passed to randomInt to pick one of the three tip ids.
        int i = AppUtils.randomInt(0, subTips.length - 1);
        mTipTv.setText(subTips[i]);
        if (AppConfig.getInstance().isVip()) {
            return;
        }

        // The result of displaying the ad is stored in the shared static; when shown, the ad
        // conversation for that address is deleted, otherwise the whole ad block is hidden.
        LocalNativeAdManager.isShowingDialog = LocalNativeAdManager.displayAd(mAdLayout);
        if (LocalNativeAdManager.isShowingDialog) {
            AdMessageHandler.deleteAdConversationForAddress("totalk.address.ad_native");
        } else {
            view.findViewById(R.id.ad_layout).setVisibility(View.GONE);
        }
    }
}
