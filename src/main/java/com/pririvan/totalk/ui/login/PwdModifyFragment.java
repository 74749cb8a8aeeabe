/*
 * Changes an existing password. Current, new and confirmation fields are checked by check, then
 * the account id and upper-case MD5 hashes of both the new and old password are posted to the
 * modify-password URL. On success the password flag is stored as "Y" and the login flow is started
 * again through LoginActivity.startLoginActivity.
 */
package com.pririvan.totalk.ui.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppUtils;

import java.util.TreeMap;

public class PwdModifyFragment extends BaseFragment implements View.OnClickListener {

    private EditText mEditPwdCurrent, mEditPwdNew, mEditPwdConfirm;

    public PwdModifyFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pwd_modify, container, false);

        mEditPwdCurrent = root.findViewById(R.id.edit_pwd_current);
        mEditPwdNew = root.findViewById(R.id.edit_pwd_new);
        mEditPwdConfirm = root.findViewById(R.id.edit_pwd_confirm);

        root.findViewById(R.id.btn_ok).setOnClickListener(this);

        return root;
    }

    /**
     * Returns false on the first failing rule and shows that rule's message. Only a mismatch also
     * clears the fields.
     */
    private boolean check(String oldPwd, String newPwd, String confirmPwd) {
        if (TextUtils.isEmpty(oldPwd)) {
            ToastUtils.showResId(R.string.pwd_current_empty);
            return false;
        }

        if (TextUtils.isEmpty(newPwd)) {
            ToastUtils.showResId(R.string.pwd_new_empty);
            return false;
        }

        if (TextUtils.isEmpty(confirmPwd)) {
            ToastUtils.showResId(R.string.pwd_confirm_empty);
            return false;
        }

        if (!newPwd.equals(confirmPwd)) {
            ToastUtils.showResId(R.string.pwd_not_consistent);
            // A mismatch wipes all three fields, including the current password, so everything
            // must be typed again.
            resetEdit();
            return false;
        }

        // The 6 to 15 character limit, inclusive, applies only to the new password. The current
        // password is only required to be non-empty.
        if (newPwd.length() < 6 || newPwd.length() > 15) {
            ToastUtils.showResId(R.string.pwd_length_tip);
            return false;
        }

        return true;
    }

    private void resetEdit() {
        mEditPwdCurrent.setText("");
        mEditPwdNew.setText("");
        mEditPwdConfirm.setText("");
    }

    @Override
    public void onStop() {
        super.onStop();
        dismissProgress();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            String oldPwd = mEditPwdCurrent.getText().toString();
            String newPwd = mEditPwdNew.getText().toString();
            String confirmPwd = mEditPwdConfirm.getText().toString();

            if (!check(oldPwd, newPwd, confirmPwd)) {
                return;
            }

            // Sorted keys give the order accountId, oldPwd, pwd. Both passwords are sent only as
            // md5Upper hashes.
            TreeMap<String, Object> params = new TreeMap<>();
            params.put("accountId", AppConfig.getInstance().getAccountId());
            params.put("pwd", AppUtils.md5Upper(newPwd));
            params.put("oldPwd", AppUtils.md5Upper(oldPwd));

            PostRequest modifyPwd = ApiHelper.newRequestBuilder()
                    .setUrl(ApiUrls.getModifyPwdUrl())
                    .setSecurityParams(params);

            modifyPwd.enqueue(new ResultCallback() {
                @Override
                public void onStart() {
                    showProgress();
                }

                @Override
                public void onRequestEnd() {
                    dismissProgress();
                }

                @Override
                public void onSuccess(String result) {
                    AppConfig.getInstance().setConfigPwd("Y");
                    ToastUtils.showResId(R.string.modify_success);
                    // After a change the user goes back through login rather than staying on this
                    // screen.
                    LoginActivity.startLoginActivity();
                }

                @Override
                public void onFailure2(ApiResultException e) {
                    ToastUtils.showShort(e.getMessage());
                }
            });
        }
    }
}
