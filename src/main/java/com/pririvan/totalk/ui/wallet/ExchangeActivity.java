/*
 * Shows the user's exchange offers in a pull-to-refresh list: one lucky-draw card at the top, then
 * one card per regular product, rebuilt from scratch on each load. Loads start from a post on the
 * refresh layout in onCreate, from swipe gestures and after a successful exchange, and all go
 * through fetchAllExchange, whose parsed result drives initView. A card's button is enabled only
 * when the locally stored PT balance covers the price and the server marks the product
 * exchangeable. The lucky-draw button also needs a rewarded ad to be ready, and it only exchanges
 * after the ad reports a reward. The "enhance" link looks up the user's spread activity and opens
 * its detail screen, creating the activity first when none is found.
 */
package com.pririvan.totalk.ui.wallet;

import AdListenerHolder.AdListener;
import AdListenerHolder.AdLoadListener;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pririvan.tkmob.RewardAd;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.ui.assistance.SpreadDetailActivity;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.VoParser;
import com.pririvan.totalk.view.AdDialogFragment;
import com.pririvan.totalk.vo.ExchangeResultVO;
import com.pririvan.totalk.vo.ExchangeVO;
import com.pririvan.totalk.vo.UserActivitiesVO;

import java.math.BigDecimal;
import java.util.TreeMap;

public class ExchangeActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout mParentLayout;
    /**
     * The lucky-draw card's button, reassigned by setRandomView on every rebuild; the exchangeBtn
     * method returns early while no card has been built yet.
     */
    private Button exchangeBtn;

    /**
     * Posts the account id to the spread-create endpoint and on success opens SpreadDetailActivity
     * with the raw response body and the create dialog flag on. Only reached from
     * fetchUserActivities when no spread activity info exists, so the progress shown there is
     * dismissed here in onRequestEnd.
     */
    private void createSpreadActivity() {
        TreeMap<String, String> kvPairs = new TreeMap<>();
        kvPairs.put("accountId", AppConfig.getInstance().getAccountId());

        PostRequest request = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getSpreadCreateUrl());
        request.setSecurityParams(kvPairs)
                .enqueue(new ResultCallback() {
                    @Override
                    public void onFailure2(ApiResultException e) {
                        ToastUtils.showShort(e.getMessage());
                    }

                    @Override
                    public void onSuccess(String body) {
                        Intent intent = new Intent(ExchangeActivity.this, SpreadDetailActivity.class);
                        intent.putExtra(SpreadDetailActivity.SHOW_CREATE_DIALOG, true);
                        intent.putExtra(SpreadDetailActivity.DATA, body);
                        startActivity(intent);
                    }

                    @Override
                    public void onRequestEnd() {
                        dismissProgress();
                    }
                });
    }

    /**
     * 兑换
     *
     * @param productId 产品Id
     */
    private void exchange(String productId, boolean isLuckDraw) {
        String exchangeUrl = ApiUrls.getExchangeUrl();

        String url;
        // Lucky-draw exchanges go to their own endpoint; both endpoints receive the same accountId
        // and productId parameters.
        if (isLuckDraw) {
            url = ApiUrls.getExchangeLuckDrawUrl();
        } else {
            url = exchangeUrl;
        }
        TreeMap<String, String> kvPairs = new TreeMap<>();
        kvPairs.put("accountId", AppConfig.getInstance().getAccountId());
        kvPairs.put("productId", productId);
        PostRequest request = ApiHelper.newRequestBuilder()
                .setUrl(url);

        request.setSecurityParams(kvPairs)
                .enqueue(new ObjectHttpCallback<ExchangeResultVO>(ExchangeResultVO.class) {
                    @Override
                    public void onFailure2(ApiResultException e) {
                        ToastUtils.showShort(e.getMessage());
                    }

                    @Override
                    public void onBodyParsed(ExchangeResultVO body) {
                        // The result dialog receives the amount and unit the server reports for
                        // this exchange.
                        Bundle args = new Bundle();
                        args.putString("dialog_tape", "1");
                        args.putString("tag_pt", body.getAmount());
                        args.putString("tag_unit", body.getUnit());
                        AdDialogFragment.show(getSupportFragmentManager(), args);
                        // Turning the spinner on before reloading keeps the indicator in step with
                        // fetchAllExchange, whose onRequestEnd turns it off again, and the reload
                        // shows the updated stock and exchangeability.
                        if (mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(true);
                            fetchAllExchange();
                        }
                    }

                    @Override
                    public void onRequestEnd() {
                        dismissProgress();
                    }

                    @Override
                    public void onStart() {
                        showProgress();
                    }
                });
    }

    /**
     * Sets the lucky-draw button from three conditions. Example: stored balance "120 PT", price
     * 100, canExchange true, ad not ready: the text is ad_loading and the button is disabled; when
     * the ad load listener fires, the text becomes exchange and the button is enabled again from
     * balance and canExchange alone.
     */
    private void exchangeBtn(final ExchangeVO.LuckDrawBean luckDraw) {
        if (exchangeBtn == null) {
            return;
        }
        // The stored balance carries a " PT" suffix that is stripped before parsing;
        // BigDecimal.compareTo ignores scale, so "100" and "100.00" count as equal and a balance
        // equal to the price is enough.
        final BigDecimal balance = new BigDecimal(AppConfig.getInstance().getBalancePt().replace(" PT", ""));
        final boolean canExchange = luckDraw.getCanExchange();
        boolean adReady = RewardAd.getInstance().checkAdReady(this, new AdLoadListener() {
            @Override
            public void onAdLoadSuccess() {
                exchangeBtn.setText(R.string.exchange);
                exchangeBtn.setEnabled(balance.compareTo(new BigDecimal(luckDraw.getExchangeAmount())) >= 0 && canExchange);
            }
        });
        exchangeBtn.setText(adReady ? R.string.exchange : R.string.ad_loading);
        exchangeBtn.setEnabled(balance.compareTo(new BigDecimal(luckDraw.getExchangeAmount())) >= 0 && canExchange && adReady);
        // The button is disabled while the ad plays so it cannot trigger a second ad, and the
        // exchange is only requested when onAdClose reports a reward.
        exchangeBtn.setOnClickListener(view -> {
            exchangeBtn.setText(R.string.ad_loading);
            exchangeBtn.setEnabled(false);
            RewardAd.getInstance().showAd(this, new AdListener() {
                @Override
                public void onAdClose(boolean isReward, boolean watchReportSuccess) {
                    if (isReward) {
                        exchange(luckDraw.getProductId(), true);
                    }
                    // Re-applies the balance, canExchange and ad-ready rule to the button.
                    exchangeBtn(luckDraw);
                }

                @Override
                public void onRequestAd() {
                    RewardAd.getInstance().fetchAdSource(ExchangeActivity.this);
                }
            });
        });
    }

    /**
     * Loads the full offer list. A failure closes the screen because nothing can be shown, and
     * onRequestEnd stops the spinner no matter whether onCreate, onRefresh or a finished exchange
     * started the load.
     */
    private void fetchAllExchange() {
        TreeMap<String, String> kvPairs = new TreeMap<>();
        kvPairs.put("accountId", AppConfig.getInstance().getAccountId());
        PostRequest request = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getExchangeAllUrl());
        request.setSecurityParams(kvPairs)
                .enqueue(new ObjectHttpCallback<ExchangeVO>(ExchangeVO.class) {
                    @Override
                    public void onFailure2(ApiResultException e) {
                        ToastUtils.showShort(e.getMessage());
                        finish();
                    }

                    @Override
                    public void onBodyParsed(ExchangeVO body) {
                        initView(body);
                    }

                    @Override
                    public void onRequestEnd() {
                        if (mSwipeRefreshLayout != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    /**
     * Loads the user's existing spread activity by id and opens its detail screen with the create
     * dialog flag off; the progress shown by fetchUserActivities ends in onRequestEnd here.
     */
    private void fetchSpreadActivity(String activityId) {
        TreeMap<String, String> kvPairs = new TreeMap<>();
        kvPairs.put("accountId", AppConfig.getInstance().getAccountId());
        kvPairs.put("activityId", activityId);

        PostRequest request = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getSpreadByIdUrl());
        request.setSecurityParams(kvPairs)
                .enqueue(new ResultCallback() {
                    @Override
                    public void onFailure2(ApiResultException e) {
                        ToastUtils.showShort(e.getMessage());
                    }

                    @Override
                    public void onSuccess(String body) {
                        Intent intent = new Intent(ExchangeActivity.this, SpreadDetailActivity.class);
                        intent.putExtra(SpreadDetailActivity.SHOW_CREATE_DIALOG, false);
                        intent.putExtra(SpreadDetailActivity.DATA, body);
                        startActivity(intent);
                    }

                    @Override
                    public void onRequestEnd() {
                        dismissProgress();
                    }
                });
    }

    /**
     * Starts the chain behind the enhance link. A missing response, spread activity or info means
     * there is none yet, so one is created; otherwise the existing one is loaded by id. The
     * progress shown in onStart stays up across the chained request and is dismissed by it, or
     * right here on failure.
     */
    private void fetchUserActivities() {
        ApiHelper.fetchUserActivities(new ResultCallback() {
            @Override
            public void onFailure2(ApiResultException e) {
                ToastUtils.showShort(e.getMessage());
                dismissProgress();
            }

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onSuccess(String body) {
                UserActivitiesVO vo = VoParser.parseJson(body, UserActivitiesVO.class);
                if (vo == null || vo.getSpreadActivity() == null || vo.getSpreadActivity().getInfo() == null) {
                    createSpreadActivity();
                    return;
                }
                fetchSpreadActivity(vo.getSpreadActivity().getInfo().getId());
            }
        });
    }

    private void initView(ExchangeVO body) {
        // With no layout or no data the screen is closed and a no-data toast is shown.
        if (mParentLayout == null || body == null) {
            finish();
            ToastUtils.showResId(R.string.no_data);
            return;
        }
        // Clearing first keeps repeated loads from stacking duplicate cards.
        mParentLayout.removeAllViews();
        //获取随机兑换的view,
        View randomView = View.inflate(this, R.layout.exchange_random_item, null);
        mParentLayout.addView(randomView);
        setRandomView(randomView, body.getLuckDraw());
        //其余商品
        for (int i = 0; i < body.getExchanges().size(); i++) {
            View view = View.inflate(this, R.layout.exchange_common_item, null);
            mParentLayout.addView(view);
            setCommonView(view, body.getExchanges().get(i));
        }
    }

    /**
     * Fills one regular product card. Its button follows the same balance and canExchange rule as
     * the lucky-draw button but needs no ad, and a tap exchanges through the regular endpoint. The
     * local exchangeBtn shadows the field, so regular cards never replace the lucky-draw button
     * reference.
     */
    private void setCommonView(View view, ExchangeVO.ExchangesBean info) {
        TextView ptAmountTv = view.findViewById(R.id.pt_amount_tv);
        TextView consumeTv = view.findViewById(R.id.consume_tv);
        TextView remainTv = view.findViewById(R.id.remain_tv);
        Button exchangeBtn = view.findViewById(R.id.exchange_btn);
        ptAmountTv.setText("" + info.getAmountOfDCT());
        consumeTv.setText(getString(R.string.consume_pt, "" + info.getExchangeAmount()));
        remainTv.setText(getString(R.string.remain, "" + info.getInventory()));
        BigDecimal balance = new BigDecimal(AppConfig.getInstance().getBalancePt().replace(" PT", ""));
        exchangeBtn.setEnabled(balance.compareTo(new BigDecimal(info.getExchangeAmount())) >= 0 && info.getCanExchange());
        exchangeBtn.setOnClickListener(view1 -> exchange(info.getProductId(), false));
    }

    private void setRandomView(View view, final ExchangeVO.LuckDrawBean data) {
        TextView baseAmountTv = view.findViewById(R.id.random_base_amount_tv);
        TextView PrizeAmountTv = view.findViewById(R.id.random_Prize_amount_tv);
        TextView consumePtTv = view.findViewById(R.id.consume_pt_tv);
        TextView probabilityTv = view.findViewById(R.id.probability_tv);
        TextView randomTv = view.findViewById(R.id.random_tv);
        // Must be assigned before exchangeBtn(data) below, which reads the field.
        exchangeBtn = view.findViewById(R.id.random_exchange_btn);
        baseAmountTv.setText(String.valueOf(data.getBaseAmount()));
        PrizeAmountTv.setText(String.valueOf(data.getPrizeAmount()));
        consumePtTv.setText(getString(R.string.consume_pt, "" + data.getExchangeAmount()));
        probabilityTv.setText(getString(R.string.probability_pt, data.getPrizeAmount() + data.getPrizeUnit()));
        // The percent sign is dropped and the rest parsed as a whole number; shares below 10 are
        // displayed as "10%", so "5%" shows "10%" while "30%" shows unchanged, and a value that is
        // empty after stripping is shown as it came.
        String probability = data.getProbability().replace("%", "");
        if (!TextUtils.isEmpty(probability)) {
            int i = Integer.parseInt(probability);
            if (i < 10) {
                randomTv.setText("10%");
            } else {
                randomTv.setText(data.getProbability());
            }
        } else {
            randomTv.setText(data.getProbability());
        }
        exchangeBtn(data);
        View enhanceTv = view.findViewById(R.id.enhance_tv);
        // A tap on the enhance link starts the user-activities lookup chain.
        enhanceTv.setOnClickListener(v -> fetchUserActivities());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange);
        mSwipeRefreshLayout = findViewById(R.id.swipeRecyclerView);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
        mParentLayout = findViewById(R.id.exchange_parent_layout);
        // Posting defers the first load until the layout is attached, so that setRefreshing(true)
        // is visible, and the isRefreshing check skips it when a swipe has already started a load.
        mSwipeRefreshLayout.post(() -> {
            if (mSwipeRefreshLayout.isRefreshing()) {
                return;
            }
            mSwipeRefreshLayout.setRefreshing(true);
            fetchAllExchange();
        });
    }

    @Override
    public void onRefresh() {
        // The layout already shows its spinner for a user swipe, so only the fetch is needed here.
        fetchAllExchange();
    }
}
