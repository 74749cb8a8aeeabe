/*
 * Fills a given frame with a locally built placeholder ad: it inflates the ad layout, picks one of
 * three bundled images at random, and can switch the card to a transparent background with white
 * text. Tapping the image asks the server for the user's activities, with the activity's progress
 * indicator shown meanwhile, and opens the free PT screen only if that call succeeds. Tapping the
 * action button opens the follow dialog instead.
 */
package com.pririvan.totalk.ad;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.assistance.PtClubFragment;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.AutoScaleWidthImageView;

public class DefaultNativeAdHelper {

    /**
     * Progress is shown in onStart and dismissed in onRequestEnd, so the indicator lasts exactly
     * as long as this request. On failure the exception message appears as a short toast and no
     * navigation happens.
     */
    private static void goToFreePtClub(BaseActivity activity, View view) {
        ApiHelper.fetchUserActivities(new ResultCallback() {
            @Override
            public void onFailure(ApiResultException e) {
                ToastUtils.showShort(e.getMessage());
            }

            @Override
            public void onRequestEnd() {
                activity.dismissProgress();
            }

            @Override
            public void onStart() {
                activity.showProgress();
            }

            @Override
            public void onSuccess(String body) {
                PtClubFragment.goToFreePt();
            }
        });
    }

    private static void showUpgradeDialog(BaseActivity activity, View view) {
        AppUtils.showFollowDialog(activity);
    }

    public static void showDefaultNativeAd(BaseActivity context, FrameLayout adLayout, boolean isShowTextWhite) {
        if (adLayout == null || context == null) {
            return;
        }
        // Clearing first means a repeated call replaces the earlier ad rather than stacking a
        // second one in the frame.
        adLayout.removeAllViews();
        View adRoot = View.inflate(context, R.layout.ad_default_native_view, null);
        RelativeLayout rlAdParent = adRoot.findViewById(R.id.ad_parent_layout);
        TextView adTip = adRoot.findViewById(R.id.ad_tip_tv);
        AutoScaleWidthImageView adIcon = adRoot.findViewById(R.id.ad_img);
        TextView adHeadLine = adRoot.findViewById(R.id.ad_headline);
        TextView adBody = adRoot.findViewById(R.id.ad_body);
        Button bnAd = adRoot.findViewById(R.id.ad_action);

        if (isShowTextWhite) {
            // Color value 0 is fully transparent, so whatever lies behind the frame shows through
            // under the white text.
            rlAdParent.setBackgroundColor(0);
            adTip.setTextColor(Color.WHITE);
            adHeadLine.setTextColor(Color.WHITE);
            adBody.setTextColor(Color.WHITE);
            bnAd.setTextColor(Color.WHITE);
        }

        int[] images = new int[]{R.drawable.native_ad_default_img_01, R.drawable.native_ad_default_img_02, R.drawable.native_ad_default_img_03};
        // The index is used directly on the three-entry array, so the random range must stay
        // within 0 to 2.
        final int index = AppUtils.randomInt(0, 2);
        adIcon.setImageResource(images[index]);

        adIcon.setOnClickListener(v -> {
            goToFreePtClub(context,v);
        });

        adLayout.addView(adRoot);
        bnAd.setOnClickListener(v -> {
            showUpgradeDialog(context,v);
        });
    }
}
