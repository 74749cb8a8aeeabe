/*
 * Lets the user submit an inviter's code through the input field and action button inherited from
 * BaseQrCodeActivity, which this screen relabels. Tapping OK with a non-empty code disables the
 * button and posts the code together with the account ID. On success it records locally that the
 * account was invited and closes the screen. On failure it shows the server's message and
 * re-enables the button.
 */
package com.pririvan.totalk.ui.reward;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.base.BaseQrCodeActivity;
import com.pririvan.totalk.util.ToastUtils;

import java.util.TreeMap;

public class InviteFriendActivity extends BaseQrCodeActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTextInputLayout.setHint(getString(R.string.input_inviter_code));
        mActionTv.setText(R.string.inviter_action);
    }

    @Override
    public void onClick(View v) {
        // The parent handles its own clicks first, and only the OK button is handled here.
        super.onClick(v);
        if (v.getId() == R.id.btn_ok) {

            if (TextUtils.isEmpty(mAddressEt.getText()) || TextUtils.equals("", mAddressEt.getText())) {
                ToastUtils.showResId(R.string.input_inviter_code);
            } else {
                // Disabled before the request so repeated taps cannot submit the code twice; only
                // onFailure2 turns it back on, because success closes the screen instead.
                v.setEnabled(false);
                invite(v);
            }
        }
    }

    public void invite(final View button) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("invitationCode", mAddressEt.getText().toString());
        String url = ApiUrls.getInvitationSubmitUrl();
        PostRequest builder = ApiHelper.newRequestBuilder().setUrl(url);
        PostRequest request = builder.setSecurityParams(params);

        request.enqueue(new ResultCallback() {

            @Override
            public void onSuccess(String data) {
                ToastUtils.showResId(R.string.success);
                // Records the invited state as "Y" in AppConfig before the screen finishes.
                AppConfig.getInstance().setIsBeenInvited("Y");
                InviteFriendActivity.this.finish();
            }

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onFailure2(ApiResultException apiException2) {
                ToastUtils.showShort(apiException2.getMessage());
                button.setEnabled(true);
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
            }
        });
    }


}
