/*
 * Shows the third top-up step: the mobile number and balance from the app config, and one row per
 * product of the selected provider, each with its receive amount and currency and its DCT cost.
 * Tapping a row moves the check mark to it and updates the service-charge text. OK refuses to go
 * on when the stored DCT balance is not above zero; otherwise it records the chosen index in the
 * bundle module and opens a pay dialog with that module as its "data" argument. onCreateView reads
 * the module from the arguments and calls initView only when the module is present.
 */
package com.pririvan.totalk.ui.wallet;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.vo.TopUpBundleModule;
import com.pririvan.totalk.vo.TopUpProductsVO;

import java.math.BigDecimal;
import java.util.List;

public class TopUpStep3Fragment extends BaseFragment implements View.OnClickListener {
    private LinearLayout mProvidersLayout;
    private TopUpBundleModule mTopUpBundleModule;
    private TextView mMobileNoTv;
    private TextView mBannerTv;
    private TextView mPtTv;
    private TextView mServiceChargeTv;
    /**
     * Index of the checked product row; it is also the child index in mProvidersLayout, because
     * rows are added in product order after the layout is cleared.
     */
    private int mSelectPosition = 0;

    /**
     * Kept so that a second OK tap does not open another pay dialog while the previous one is
     * still added.
     */
    private TopUpPayDialogFragment mTopUpPayDialogFragment;


    /**
     * Needs the views bound and mTopUpBundleModule set, so onCreateView calls it after its null
     * check; with a null or empty product list the container is hidden and selectFee is never
     * reached on an empty layout.
     */
    private void initView(){
        mMobileNoTv.setText(mTopUpBundleModule.getGlobalMobileNo());
        mBannerTv.setText(AppConfig.getInstance().getBalanceDct());
        mPtTv.setText(AppConfig.getInstance().getBalancePt());

        List<TopUpProductsVO.TopUpProductVo> providers = mTopUpBundleModule.getSelectProviderVo().getProducts();
        if(providers == null || providers.size() == 0){
            AppLog.info("ArrayList<TopUpProductsVO.TopUpProviderVo> ===  empty");
            mProvidersLayout.setVisibility(View.GONE);
            return;
        }

        // Clearing first keeps child indexes equal to product indexes if the rows are built again.
        mProvidersLayout.removeAllViews();
        mProvidersLayout.setVisibility(View.VISIBLE);
        for(int i = 0; i < providers.size(); i++){
            TopUpProductsVO.TopUpProductVo providerVo = providers.get(i);
            View view = View.inflate(mContext, R.layout.product_item, null);
            TextView productTitle = view.findViewById(R.id.product_title);
            TextView productContent = view.findViewById(R.id.product_content);

            productTitle.setText(providerVo.getReceive() + " " + providerVo.getReceiveCurrency());
            productContent.setText(providerVo.getDct() + " DCT");

            // The tag holds the row position; onClick reads it back in its item_layout branch and
            // passes it to selectFee.
            view.setTag(i);
            view.setOnClickListener(this);

            mProvidersLayout.addView(view);
        }

        selectFee(mSelectPosition);
    }

    /**
     * Clears the check image of the previously checked row unless pos equals it, then checks row
     * pos and shows that product's service charge; e.g. going from 0 to 2 clears row 0 and checks
     * row 2, while initView's call with the current index only sets the check. pos must be a valid
     * child index.
     */
    private void selectFee(int pos){
        if(pos != mSelectPosition){
            View v = mProvidersLayout.getChildAt(mSelectPosition);
            ImageView imageView = v.findViewById(R.id.product_img);
            imageView.setBackgroundResource(0);
        }

        mSelectPosition = pos;
        View v = mProvidersLayout.getChildAt(mSelectPosition);
        ImageView imageView = v.findViewById(R.id.product_img);
        imageView.setBackgroundResource(R.drawable.vector_check);

        mServiceChargeTv.setText(String.format(getString(R.string.service_charge_dct), mTopUpBundleModule.getSelectProviderVo().getProducts().get(mSelectPosition).getServiceCharge()));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.btn_ok) {
            String amount = AppConfig.getInstance().getBalanceDct().replace(" DCT", "");
            // The " DCT" suffix is removed, the value is truncated to 8 decimals and must be above
            // zero; e.g. "0.000000009 DCT" becomes 0.00000000 and is refused.
            if (new BigDecimal(amount).setScale(8, BigDecimal.ROUND_DOWN).compareTo(new BigDecimal("0")) <= 0){
                ToastUtils.showResId(R.string.amount_overrun);
                return;
            }
            // The index is stored before the module is put into the dialog arguments, so the
            // dialog receives the chosen product.
            mTopUpBundleModule.setSelectTopUpProviderVoPos(mSelectPosition);
            if (mTopUpPayDialogFragment == null || !mTopUpPayDialogFragment.isAdded())
            {
                view.setEnabled(false);
                mTopUpPayDialogFragment = new TopUpPayDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", mTopUpBundleModule);
                mTopUpPayDialogFragment.setArguments(bundle);
                if (getFragmentManager() != null)
                    mTopUpPayDialogFragment.show(getFragmentManager(), TopUpPayDialogFragment.TAG);
                view.setEnabled(true);
            }
        }else if(id == R.id.item_layout){
            selectFee((int)view.getTag());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_up_step_3, container, false);
        mMobileNoTv = view.findViewById(R.id.mobile_number_tv);
        mBannerTv = view.findViewById(R.id.banner_tv);
        mPtTv = view.findViewById(R.id.pt_tv);

        mProvidersLayout = view.findViewById(R.id.container_providers_layout);
        mServiceChargeTv = view.findViewById(R.id.service_charge_tv);

        if(getArguments() != null) mTopUpBundleModule = (TopUpBundleModule) getArguments().getSerializable("data");
        // Without a module there is nothing to show, so the host activity is finished and the bare
        // view is returned, skipping initView and the OK listener.
        if(mTopUpBundleModule == null) {
            ((Activity) mContext).finish();
            return view;
        }

        // 如果是vip
        if(AppConfig.getInstance().isVip()){
            // setFlags replaces all of the paint's flags, so anti-aliasing is switched back on
            // after the strike-through is set.
            mServiceChargeTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            mServiceChargeTv.getPaint().setAntiAlias(true);
        }

        initView();

        Button mOkBtn = view.findViewById(R.id.btn_ok);
        mOkBtn.setOnClickListener(this);
        return view;
    }
}
