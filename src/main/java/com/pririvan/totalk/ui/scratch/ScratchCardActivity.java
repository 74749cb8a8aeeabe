/*
 * Shows one scratch card detail with two scratch layers, a coupon card over a number grid and a
 * bonus amount, plus a native ad slot. The detail object and product id come from the launching
 * intent or, after recreation, from saved state. Saved state also restores two flags recording
 * which layer has already been revealed. Scratching past the threshold clears a layer, shows a win
 * or lose dialog and queues a report, once per layer. Leaving returns the flags to the caller as
 * result extras.
 */
package com.pririvan.totalk.ui.scratch;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.AdMessageHandler;
import com.pririvan.totalk.ad.DefaultNativeAdHelper;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.business.BonusReportWorker;
import com.pririvan.totalk.business.ScratchReportWorker;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.view.scratch.GuaGuaAwardDialog;
import com.pririvan.totalk.view.scratch.LoseDialog;
import com.pririvan.totalk.view.scratch.ScratchNumberView;
import com.pririvan.totalk.view.scratch.ScratchView;
import com.pririvan.totalk.vo.ScratchDetailVO;

public class ScratchCardActivity extends BaseActivity implements ScratchView.ScratchListener {

    private TextView mLuckNumberTv;
    private ScratchView mScratchCouponView;
    private ScratchNumberView mScratchNumberView;

    private ScratchView mScratchBonusView;
    private TextView mScratchBonusAmountTv;
    private TextView mScratchBonusUnitTv;

    private FrameLayout mScratchDetailAdLayout;

    private ScratchDetailVO mScratchDetailVO;

    private String mProductId;

    /**
     * Set once the coupon layer is revealed. It suppresses repeat dialogs and reports, triggers
     * the clear after recreation, skips the exit prompt when the bonus flag is also set, and feeds
     * both result extras.
     */
    private boolean mNeedReportCardResult = false;
    /**
     * Bonus counterpart of the card flag, with the same save, restore and exit roles. It only
     * affects the isScratched extra, not isAddScratchedCount.
     */
    private boolean mNeedReportBonusResult = false;

    /**
     * Must run after initView, since it writes into the views found there. It dereferences
     * getCard() and getBonus() without checks.
     */
    private void initData() {
        mLuckNumberTv.setText(mScratchDetailVO.getCard().getLuckyNumber());
        mScratchNumberView.setNumbers(mScratchDetailVO.getCard().getNumbers());
        mScratchCouponView.setWaterMark(R.drawable.ic_water_mask);
        mScratchCouponView.setEraserWidth(100);
        mScratchCouponView.setScratchListener(this);
        // clear scratch view
        if (mNeedReportCardResult) {
            // A layer already revealed before recreation is cleared again so its result stays
            // uncovered. The clear is posted to the view's queue, so it runs after this setup code
            // returns.
            mScratchCouponView.post(() -> mScratchCouponView.clear());
        }

        mScratchBonusAmountTv.setText(mScratchDetailVO.getBonus().getAward());
        mScratchBonusUnitTv.setText(mScratchDetailVO.getBonus().getUnit());

        mScratchBonusView.setWaterMark(R.drawable.ic_water_mask);
        mScratchBonusView.setEraserWidth(100);
        mScratchBonusView.setScratchListener(this);
        // clear scratch view
        if (mNeedReportBonusResult) {
            mScratchBonusView.post(() -> mScratchBonusView.clear());
        }
    }

    private void initView() {
        mLuckNumberTv = findViewById(R.id.scratch_detail_luck_number_tv);

        mScratchCouponView = findViewById(R.id.scratch_detail_coupon_view);

        mScratchNumberView = findViewById(R.id.scratch_detail_coupon_number_view);

        mScratchDetailAdLayout = findViewById(R.id.scratch_detail_ad_layout);

        mScratchBonusView = findViewById(R.id.scratch_detail_bonus_view);
        mScratchBonusAmountTv = findViewById(R.id.scratch_detail_bonus__amount_tv);
        mScratchBonusUnitTv = findViewById(R.id.scratch_detail_bonus__unit_tv);
    }

    /**
     * Hands the revealed layer's id and the product id to the matching worker: the card id for
     * false, the bonus id for true. It returns without reporting when no detail was loaded.
     */
    private void report(boolean isBonus) {

        if (mScratchDetailVO == null) {
            return;
        }

        if (!isBonus) {
            ScratchReportWorker.start(mScratchDetailVO.getCard().getId(), mProductId);
        } else {
            BonusReportWorker.start(mScratchDetailVO.getBonus().getId(), mProductId);
        }
    }

    /**
     * An empty or null result string means a loss and picks the lose dialog. Any other text is
     * shown as the won prize.
     */
    private void showAwardResult(String result) {
        if (TextUtils.isEmpty(result)) {
            new LoseDialog(this).show();
        } else {
            new GuaGuaAwardDialog(this, result).show();
        }
    }

    /**
     * The static flag becomes true only when hasAd() passes and showInFrame reports success. If
     * either gives false, the flag stays false and the default ad fills the frame.
     */
    private void showNativeAd() {
        // 如果没有广告显示默认广告。
        LocalNativeAdManager.isShowingDialog = LocalNativeAdManager.hasAd()
                && LocalNativeAdManager.showInFrame(mScratchDetailAdLayout,
                getResources().getColor(R.color.white));

        if (LocalNativeAdManager.isShowingDialog) {
            AdMessageHandler.deleteAdConversationForAddress("totalk.address.ad_native");
        } else {
            DefaultNativeAdHelper.showDefaultNativeAd(this, mScratchDetailAdLayout, true);
        }
    }

    /**
     * With both layers revealed it finishes at once. Otherwise a non-cancelable dialog asks for
     * confirmation: OK finishes through finishActivity and Cancel only dismisses. Back and the
     * toolbar home button both route here.
     */
    public void exit() {
        if (mNeedReportBonusResult && mNeedReportCardResult) {
            finishActivity();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.please_scratched_all);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, (di, i) -> finishActivity());
        builder.setNegativeButton(R.string.cancel, (di, i) -> di.dismiss());

        builder.create().show();
    }


    /**
     * Returns result code 1 with the product id. isScratched is true if either layer was revealed,
     * while isAddScratchedCount follows only the coupon layer. Example: bonus revealed and card
     * not gives isScratched true and isAddScratchedCount false.
     */
    public void finishActivity() {
        Intent intent = new Intent();
        intent.putExtra("productId", mProductId);
        intent.putExtra("isScratched", mNeedReportBonusResult || mNeedReportCardResult);
        intent.putExtra("isAddScratchedCount", mNeedReportCardResult);
        setResult(1, intent);

        finish();
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scratch_card_detail);

        // Saved state takes precedence over the intent, and only this path restores the two flags.
        // A fresh launch starts with both false.
        if (savedInstanceState != null) {
            mScratchDetailVO = (ScratchDetailVO) savedInstanceState.getSerializable("data");
            mProductId = savedInstanceState.getString("id");
            mNeedReportCardResult = savedInstanceState.getBoolean("cardScratchViewIsClear");
            mNeedReportBonusResult = savedInstanceState.getBoolean("bonusScratchViewIsClear");
        } else {
            mProductId = getIntent().getStringExtra("id");
            mScratchDetailVO = (ScratchDetailVO) getIntent().getSerializableExtra("data");
        }

        // Without a detail nothing can be shown, so the activity closes before any view setup or
        // ad loading.
        if (mScratchDetailVO == null) {
            finish();
            return;
        }

        initView();
        initData();

        showNativeAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only a locally shown native ad is cleared and reloaded. The default ad path leaves the
        // manager alone.
        if (LocalNativeAdManager.isShowingDialog) {
            LocalNativeAdManager.clearAndReload();
        }

        // The no-argument start calls run on every destroy, whichever layers were revealed.
        ScratchReportWorker.start();

        BonusReportWorker.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            exit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys written here must match the ones read back in onCreate, or the detail, id and flags
        // are lost on recreation.
        outState.putSerializable("data", mScratchDetailVO);
        outState.putSerializable("id", mProductId);
        outState.putBoolean("cardScratchViewIsClear", mNeedReportCardResult);
        outState.putBoolean("bonusScratchViewIsClear", mNeedReportBonusResult);
    }

    @Override
    public void onScratchPercentChanged(ScratchView view, float percent) {

        AppLogger.debug("onScratchPercentChanged, view: " + view + "  percent:" + percent);

        // Nothing happens until more than 70 percent is scratched: 70.0 returns here, 70.5 goes
        // on.
        if (percent <= 70) {
            return;
        }

        // The layer is cleared on every call past the threshold, even for an already revealed
        // layer, because this runs before the flag checks.
        view.clear();

        switch (view.getId()) {
            // bonus
            case R.id.scratch_detail_bonus_view:
                // The flag makes the dialog and the report happen once per layer even if the
                // callback keeps firing.
                if (mNeedReportBonusResult) {
                    return;
                }
                mNeedReportBonusResult = true;
                AppLogger.debug("onScratchPercentChanged, needReportBonusResult ");
                // The bonus always counts as a win and shows award and unit joined by a space;
                // award 5 with unit coins gives "5 coins".
                showAwardResult(mScratchDetailVO.getBonus().getAward() + " "
                        + mScratchDetailVO.getBonus().getUnit());
                report(true);
                break;

            // card
            case R.id.scratch_detail_coupon_view:
                if (mNeedReportCardResult) {
                    return;
                }
                mNeedReportCardResult = true;

                AppLogger.debug("onScratchPercentChanged, needReportCardResult ");

                ScratchDetailVO.CardBean card = mScratchDetailVO.getCard();
                // The coupon wins only when its number list contains the lucky number, and a null
                // card or list counts as a loss. Example: lucky 7 with numbers 3, 7, 9 shows the
                // card's award and unit, while lucky 8 shows the lose dialog.
                if (card == null || card.getNumbers() == null
                        || !card.getNumbers().contains(card.getLuckyNumber())) {
                    showAwardResult("");
                } else {
                    showAwardResult(mScratchDetailVO.getCard().getAward() + " "
                            + mScratchDetailVO.getCard().getUnit());
                }

                // The card report is sent whether the card won or lost.
                report(false);

                break;
            default:
                break;
        }
    }
}
