/*
 * Collects a new password twice, checks it locally, and posts it for the current account, then
 * marks the password as configured and closes the host activity. A click on the OK button runs
 * validatePwdInput first, and only when it returns true are the request parameters built and sent.
 * The request callback drives the progress indicator through onStart and onFinish, and onStop also
 * hides it when the fragment stops. On success showPwdSetSuccess stores the flag and finishes the
 * activity; on error the server message is toasted and the inputs stay as typed.
 */
package com.pririvan.totalk.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.network.Api;
import com.pririvan.totalk.network.ApiException;
import com.pririvan.totalk.network.PostBuilder;
import com.pririvan.totalk.network.StringCallback;
import com.pririvan.totalk.util.CommonUtils;
import com.pririvan.totalk.util.ToastUtils;

import java.util.TreeMap;

/**
 * 密码初始化
 *
 */
public class PwdSetupFragment extends ProgressFragment implements View.OnClickListener {

    private EditText mNewPwdEdit;
    private EditText mConfirmPwdEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pwd_setup, container, false);

        mNewPwdEdit = rootView.findViewById(R.id.edit_pwd_new);
        mConfirmPwdEdit = rootView.findViewById(R.id.edit_pwd_confirm);

        rootView.findViewById(R.id.btn_ok).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the progress indicator when the fragment stops, so it does not stay up if the
        // fragment stops before the request's onFinish arrives.
        hideProgress();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            String pwd = mNewPwdEdit.getText().toString();
            String confirmPwd = mConfirmPwdEdit.getText().toString();

            // Each failed check has already shown its own toast, so the click simply ends here
            // without sending anything.
            if (!validatePwdInput(pwd, confirmPwd)) {
                return;
            }

            // 2, 设置密码
            TreeMap<String, Object> params = new TreeMap<>();
            // TreeMap keeps the keys sorted, accountId before pwd. The typed password is not put
            // in the map as is; only the value returned by CommonUtils.encryptPassword is sent.
            params.put("accountId", AppConfig.getInstance().getAccountId(context));
            params.put("pwd", CommonUtils.encryptPassword(pwd));

            ((PostBuilder) Api.getPostBuilder()
                    .setUrl(ApiUrls.getSetPwdUrl(context)))
                    .securityPost(context, params)
                    .execute(new StringCallback(context) {
                        @Override
                        public void onSuccess(String response) {
                            showPwdSetSuccess();
                        }

                        @Override
                        public void onError(ApiException error) {
                            ToastUtils.show(error.getMessage());
                        }

                        @Override
                        public void onStart() {
                            showRequesting();
                        }

                        @Override
                        public void onFinish() {
                            hideProgress();
                        }
                    });

        }
    }

    /**
     * 密码设置成功，关闭当前界面
     */
    private void showPwdSetSuccess() {
        // The configured flag is stored as the string "Y" before the toast and before the activity
        // finishes.
        AppConfig.getInstance().setPwdConfigured(context, "Y");
        ToastUtils.show(R.string.pwd_setup_success);

        // 关闭当前界面
        getActivity().finish();
    }

    /**
     * 校验密码输入
     */
    private boolean validatePwdInput(String pwd, String confirmPwd) {
        // 1, 验证密码是否为空
        if (TextUtils.isEmpty(pwd)) {
            ToastUtils.show(R.string.pwd_new_empty);
            return false;
        }

        // 2, 验证确认密码是否为空
        if (TextUtils.isEmpty(confirmPwd)) {
            ToastUtils.show(R.string.pwd_confirm_empty);
            return false;
        }

        // 3, 两次密码输入不一致
        if (!pwd.equals(confirmPwd)) {
            // Only a mismatch clears both fields, so the user types both entries again; the other
            // failures keep what was typed.
            ToastUtils.show(R.string.pwd_not_consistent);
            clearPwdInputs();
            return false;
        }

        // 4, 密码长度不合规
        if (pwd.length() < 6 || pwd.length() > 15) {
            // Length must be 6 to 15 characters inclusive: "abc12" (5) fails, "abc123" (6) passes,
            // a 16-character entry fails. It is checked only after the two entries match, so a
            // mismatch is reported first.
            ToastUtils.show(R.string.pwd_length_tip);
            return false;
        }

        return true;
    }

    private void clearPwdInputs() {
        mNewPwdEdit.setText("");
        mConfirmPwdEdit.setText("");
    }
}
