/*
 * First transfer step: the user enters a destination address in the field supplied by
 * BaseQrCodeActivity, and OK posts the account id and that address to the transfer-fee endpoint.
 * On success the raw response body and the address go to Transfer2Activity as the "data" and
 * "address" extras; on failure a dialog or a toast is shown. A progress indicator is visible from
 * the request start until its end callback.
 */
package com.pririvan.totalk.ui.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.base.BaseQrCodeActivity;
import com.pririvan.totalk.util.ToastUtils;

import java.util.Map;
import java.util.TreeMap;

public class Transfer1Activity extends BaseQrCodeActivity {

    /**
     * A TreeMap keeps the parameters in key order when they are handed to setSecurityParams.
     */
    public void getTransferFee(String address) {
        TreeMap<String, String> transferParams = new TreeMap<>();
        transferParams.put("accountId", AppConfig.getInstance().getAccountId());
        transferParams.put("remoteAddress", address);
        PostRequest request = ApiHelper.newRequestBuilder()
            .setUrl(ApiUrls.getWalletTransferFeeUrl())
            .setSecurityParams(transferParams);

        request.enqueue(new ResultCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onSuccess(String body) {
                // The body is forwarded unparsed; Transfer2Activity parses it as a list of fee
                // options.
                Intent intent = new Intent(Transfer1Activity.this, Transfer2Activity.class);
                intent.putExtra("data", body);
                intent.putExtra("address", address);
                startActivity(intent);
            }

            @Override
            public void onFailure2(ApiResultException e) {
                // One error code gets a dialog whose OK button clears the address field so it can
                // be entered again, while cancel only closes it; every other failure shows its
                // message as a short toast.
                if(TextUtils.equals("95003", e.getErrorCode())){
                    // 地址有误
                    AlertDialog.Builder builder = new AlertDialog.Builder(Transfer1Activity.this);
                    builder.setTitle(R.string.tip);
                    builder.setMessage(R.string.transfer_address_error);
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                        mAddressEt.setText("");
                        dialog.dismiss();
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.create().show();
                }else {
                    ToastUtils.showShort(e.getMessage());
                }
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shared input layout from the base class is reused with the transfer-address hint.
        mTextInputLayout.setHint(getString(R.string.transfer_address));
    }

    @Override
    public void onClick(View v){
        // The base class handles its own clicks first; here only OK is handled, and an empty
        // address is refused with a toast before any request is made.
        super.onClick(v);

        int id = v.getId();

        if (id == R.id.btn_ok) {
            if(TextUtils.isEmpty(mAddressEt.getText()) || TextUtils.equals("", mAddressEt.getText())){
                ToastUtils.showResId(R.string.input_transfer_address);
                return;
            }
            getTransferFee(mAddressEt.getText().toString());
        }
    }
}
