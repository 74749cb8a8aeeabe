/*
 * Shows the wallet balance and opens the wallet's sub-screens. A balance held in AppConfig fills
 * the text at once. A request to the balance URL then replaces it, and the reply is saved to
 * AppConfig. The transfer, top-up and buy flows start for a result. A result code of
 * TRANSFER_SUCCESS_TAG from any of them loads the balance again.
 */
package com.pririvan.totalk.ui.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pririvan.totalk.BuyDctActivity;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.vo.BalanceVO;

import java.util.TreeMap;

/**
 * 我的钱包: the wallet's entry. Shows the balance from /account/wallet/v2/balance and opens each
 * wallet screen. A flow that ends with TRANSFER_SUCCESS_TAG makes the balance load again.
 */
public class MyWalletActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shared request code of the transfer, top-up and buy screens. It is not checked when their
     * results come back.
     */
    public static final int REQUEST_CODE = 100;
    /**
     * Compared against the result code, not the request code, to mark a flow that changed the
     * balance.
     */
    public static final int TRANSFER_SUCCESS_TAG = 101;
    public static final String ACTION_WALLET = "action_wallet";

    private TextView mBalanceTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);
        mBalanceTv = findViewById(R.id.my_balance_tv);
        // Each id here needs a branch in onClick, or its click does nothing.
        int[] entries = {R.id.hv_transfer, R.id.hv_top_up, R.id.hv_buy_dct, R.id.hv_exchange,
                R.id.hv_wallet_address, R.id.hv_top_up_history, R.id.hv_pay_center};
        for (int id : entries) {
            findViewById(id).setOnClickListener(this);
        }
        // Fills the text before the request finishes, so the screen does not start empty.
        mBalanceTv.setText(AppConfig.getInstance().getBalanceDct());
        fetchBalance();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.hv_transfer) {
            startActivityForResult(new Intent(this, Transfer1Activity.class), REQUEST_CODE);
        } else if (id == R.id.hv_top_up) {
            startActivityForResult(new Intent(this, TopUpActivity.class), REQUEST_CODE);
        } else if (id == R.id.hv_buy_dct) {
            startActivityForResult(new Intent(this, BuyDctActivity.class), REQUEST_CODE);
        } else if (id == R.id.hv_exchange) {
            // Started without a result, so returning from these screens does not refresh the
            // balance.
            startActivity(new Intent(this, ExchangeActivity.class));
        } else if (id == R.id.hv_wallet_address) {
            startActivity(new Intent(this, WalletAddressActivity.class));
        } else if (id == R.id.hv_top_up_history) {
            startActivity(new Intent(this, TopUpHistoryActivity.class));
        } else if (id == R.id.hv_pay_center) {
            startActivity(new Intent(this, PayCenterActivity.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this result code triggers a refresh. RESULT_OK or a cancel leaves the shown balance
        // as it is.
        if (resultCode == TRANSFER_SUCCESS_TAG) {
            fetchBalance();
        }
    }

    private void fetchBalance() {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getWalletBalanceUrl())
                .setSecurityParams(params)
                .enqueue(new ObjectHttpCallback<BalanceVO>(BalanceVO.class) {
                    @Override
                    public void onBodyParsed(BalanceVO body) {
                        // Stored in AppConfig before the text is updated.
                        AppConfig.getInstance().saveBalance(body);
                        // The wallet_balance string is filled with the amount and its unit from
                        // the reply.
                        mBalanceTv.setText(getString(R.string.wallet_balance, body.getDct(), body.getDctUnit()));
                    }

                    @Override
                    public void onFailure2(ApiResultException exception2) {
                        // On failure the balance shown earlier stays on screen.
                        ToastUtils.showShort(exception2.getMessage());
                    }
                });
    }
}
