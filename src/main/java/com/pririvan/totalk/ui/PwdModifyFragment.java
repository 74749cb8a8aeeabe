/*
 * Lets the user change the account password through three fields: current, new and confirmation.
 * Tapping OK runs the local checks in a fixed order and stops at the first failure with a toast.
 * Once all pass, the new and old passwords are encoded and sent in a secured POST request. On
 * success the password is marked as configured and the login screen opens. The progress indicator
 * is shown while the request runs and hidden when it finishes or the fragment stops.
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

public class PwdModifyFragment extends ProgressFragment implements View.OnClickListener {
    private EditText currentPwdEdit;
    private EditText newPwdEdit;
    private EditText confirmPwdEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pwd_modify, container, false);

        currentPwdEdit = view.findViewById(R.id.edit_pwd_current);
        newPwdEdit = view.findViewById(R.id.edit_pwd_new);
        confirmPwdEdit = view.findViewById(R.id.edit_pwd_confirm);

        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        return view;
    }

    @Override
    public void onStop() {
        // Hides the indicator if the user leaves while a request is still running.
        super.onStop();
        hideProgress();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            String oldPwd = currentPwdEdit.getText().toString();
            String newPwd = newPwdEdit.getText().toString();
            String confirmPwd = confirmPwdEdit.getText().toString();
            if (!validateInputs(oldPwd, newPwd, confirmPwd)) {
                return;
            }
            TreeMap<String, String> params = new TreeMap<>();
            params.put("accountId", AppConfig.getInstance().getAccountId(context));
            // Both passwords go through CommonUtils.encodePassword, so the typed text is never put
            // into the parameters.
            params.put("pwd", CommonUtils.encodePassword(newPwd));
            params.put("oldPwd", CommonUtils.encodePassword(oldPwd));

            ((PostBuilder) Api.getInstance().create(ApiUrls.getModifyPwdUrl(context))).securityPost(context,params)
                    .execute(new StringCallback(context) {
                        @Override
                        public void onSuccess(String message) {
                            // Stores "Y" as the password-configured flag, shows a toast, then
                            // opens the login screen.
                            AppConfig.getInstance().setPwdConfigured(context,"Y");
                            ToastUtils.show(R.string.modify_success);
                            LoginActivity.start(context);
                        }

                        @Override
                        public void onError(ApiException e) {
                            ToastUtils.show(e.getMessage());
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
     * Checks each field for emptiness in order, then that new and confirmation match, then the
     * length of the new one. E.g. "abc12" typed twice passes the match check but fails length,
     * since 5 is below 6.
     */
    private boolean validateInputs(String oldPwd, String newPwd, String confirmPwd) {
        if (TextUtils.isEmpty(oldPwd)) {
            ToastUtils.show(R.string.pwd_current_empty);
            return false;
        }
        if (TextUtils.isEmpty(newPwd)) {
            ToastUtils.show(R.string.pwd_new_empty);
            return false;
        }
        if (TextUtils.isEmpty(confirmPwd)) {
            ToastUtils.show(R.string.pwd_confirm_empty);
            return false;
        }

        // A mismatch clears all three fields, the current password included, unlike the other
        // failures.
        if (!newPwd.equals(confirmPwd)) {
            ToastUtils.show(R.string.pwd_not_consistent);
            clearInputs();
            return false;
        }

        // Allows 6 to 15 characters inclusive. Only the new password is measured, because the
        // confirmation already equals it here.
        if (newPwd.length() < 6 || newPwd.length() > 15) {
            ToastUtils.show(R.string.pwd_length_tip);
            return false;
        }

        return true;
    }

    private void clearInputs() {
        currentPwdEdit.setText("");
        newPwdEdit.setText("");
        confirmPwdEdit.setText("");
    }
}
