/*
 * Shows the VIP subscription stored in AppConfig, choosing between a paused layout and an active
 * layout based on the subscription's status string. The page closes at once when there is no VIP
 * info or no subscription. The paused layout offers a restore button and hides the amounts. The
 * active layout shows the expiry date and the amount saved, and shows the button only for the
 * "PauseScheduleChanged" status.
 */
package com.pririvan.totalk.ui.me;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.DateUtil;
import com.pririvan.totalk.vo.VipInfoVO;

import java.math.BigDecimal;

/**
 * 查看Vip详情
 */
public class MyVipActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_vip);

        // The status bar and action bar use the same dark colour, and an elevation of 0 removes
        // the action bar's shadow line.
        setStatusBarColor(getResources().getColor(R.color.color_222835));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_222835)));
            actionBar.setElevation(0);
        }

        VipInfoVO vipInfoVO = AppConfig.getInstance().getVipInfo();

        // finish() alone does not stop onCreate, so the return is needed to keep the lines below
        // from dereferencing null.
        if (vipInfoVO == null) {
            AppLog.error("vipInfoVO is null, return");
            finish();
            return;
        }

        VipInfoVO.GoogleSubscriptionBean subscriptionBean = vipInfoVO.getGoogleSubscription();

        if (subscriptionBean == null) {
            AppLog.error("subscriptionBean is null, return");
            finish();
            return;
        }

        TextView pauseTv = findViewById(R.id.pause_tv);
        ImageView pauseImg = findViewById(R.id.pause_img);

        ImageView myVipTopTagImg = findViewById(R.id.my_vip_top_tag_img);
        ImageView vipTagImg = findViewById(R.id.vip_tag_img);

        Button restoreBtn = findViewById(R.id.restore_btn);

        //Vip节省金额提示
        TextView myVipTopTagTvTitle = findViewById(R.id.my_vip_top_tag_tv_title);
        TextView myVipTopAmountTv = findViewById(R.id.my_vip_top_amount_tv);

        //我的Vip到期时间
        TextView myVipEndTime = findViewById(R.id.my_vip_end_time);

        // Whatever its label, the button opens the VIP detail screen.
        restoreBtn.setOnClickListener(v -> AppUtils.goToVipDetail(MyVipActivity.this));


        String vipState = subscriptionBean.getStatus();

        AppLog.debug("MyVipActivity, vipState: " + vipState);

        // 如果是暂停状态
        if (TextUtils.equals("Paused", vipState)) {
            // In the paused state, the pause text, pause image and restore button are shown, and
            // the savings and expiry views are hidden.
            restoreBtn.setVisibility(View.VISIBLE);
            pauseTv.setVisibility(View.VISIBLE);
            pauseImg.setVisibility(View.VISIBLE);
            myVipTopTagTvTitle.setVisibility(View.GONE);
            myVipTopAmountTv.setVisibility(View.GONE);
            myVipEndTime.setVisibility(View.GONE);

            restoreBtn.setText(R.string.Restore);

            myVipTopTagImg.setBackgroundResource(R.drawable.ic_vip_pause_top_tag);
            vipTagImg.setBackgroundResource(R.drawable.ic_vip_pause_tag);
        } else {


            // "PauseScheduleChanged" keeps the button visible with a different label. Any other
            // status hides it.
            if (TextUtils.equals("PauseScheduleChanged", vipState)) {
                restoreBtn.setVisibility(View.VISIBLE);
                restoreBtn.setText(R.string.vip_pause_Restore);
            } else {
                restoreBtn.setVisibility(View.GONE);
            }

            pauseTv.setVisibility(View.GONE);
            pauseImg.setVisibility(View.GONE);
            myVipTopTagTvTitle.setVisibility(View.VISIBLE);
            myVipTopAmountTv.setVisibility(View.VISIBLE);
            myVipEndTime.setVisibility(View.VISIBLE);

            myVipTopTagImg.setBackgroundResource(R.drawable.my_vip_top_tag);
            vipTagImg.setBackgroundResource(R.drawable.my_vip_tag);

            // The expiry time is shown as a yyyy-MM-dd date inside the my_vip_end_time text.
            String endTime = String.format(getString(R.string.my_vip_end_time), DateUtil.formatTimeMillis("yyyy-MM-dd", vipInfoVO.getExpiryTime()));
            myVipEndTime.setText(endTime);


            // compareTo ignores scale, so values such as "0" and "0.00" both count as zero and get
            // the no-savings texts. equals would treat those two as different.
            if (new BigDecimal("0").compareTo(new BigDecimal(vipInfoVO.getEconomize())) == 0) {

                myVipTopTagTvTitle.setText(R.string.my_vip_top_amount_title1);
                myVipTopAmountTv.setText(R.string.my_vip_top_amount1);

            } else {
                myVipTopTagTvTitle.setText(R.string.my_vip_top_amount_title);
                // A non-zero amount is inserted as text into the my_vip_top_amount template.
                String saveMoney = String.format(getString(R.string.my_vip_top_amount), String.valueOf(vipInfoVO.getEconomize()));

                myVipTopAmountTv.setText(saveMoney);
            }
        }
    }
}
