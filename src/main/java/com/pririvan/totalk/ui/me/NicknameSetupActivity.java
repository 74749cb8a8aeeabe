/*
 * Collects a nickname, plus a new password when the account has none yet, validates them locally
 * and posts them to the set-nickname endpoint. getParams either returns the request parameters or
 * shows a toast for the first failed check and returns null, which aborts the click. On success
 * the nickname is stored in AppConfig, the password is marked as configured, and the page closes.
 */
package com.pririvan.totalk.ui.me;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.ToastUtils;

import java.util.TreeMap;

public class NicknameSetupActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;

    private EditText mEditNickname;

    private EditText mEditPwdNew;

    private EditText mEditPwdConfirm;

    /**
     * Read once in onCreate. When it is true the password fields are never looked up and stay
     * null, which getParams and resetEdit rely on.
     */
    private boolean mHasPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname_setup);
        mContext = this;
        mEditNickname = findViewById(R.id.edit_nickname);

        mHasPwd = AppConfig.getInstance().isConfigPwd();

        AppLog.debug("mHasPwd:" + mHasPwd);
        if (mHasPwd) {
            // An account that already has a password only changes its nickname, so the password
            // section is hidden.
            findViewById(R.id.layout_pwd_setup).setVisibility(View.GONE);
        } else {
            mEditPwdNew = findViewById(R.id.edit_pwd_new);
            mEditPwdConfirm = findViewById(R.id.edit_pwd_confirm);
        }
        findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (R.id.btn_ok == view.getId()) {
            // nickname is final so the success callback can store exactly the value that was sent.
            final String nickname = mEditNickname.getText().toString();
            TreeMap<String, String> params = getParams(nickname);
            // null means validation failed, and a toast has already explained why.
            if (params == null) return;
            PostRequest request = ApiHelper.newRequestBuilder()
                    .setUrl(ApiUrls.getSetNickUrl())
                    .setSecurityParams(params);
            request.enqueue(new ResultCallback() {
                @Override
                public void onStart() {
                    showProgress();
                }

                @Override
                public void onRequestEnd() {
                    dismissProgress();
                }

                @Override
                public void onSuccess(String json) {
                    //昵称和密码设置成功，更新本地数据
                    AppConfig.getInstance().setNickName(nickname);
                    // Marking the password as configured stays correct in both branches, since
                    // after a successful call the account has a password either way.
                    AppConfig.getInstance().setConfigPwd("Y");
                    ToastUtils.showResId(R.string.nickname_setup_success);
                    finish();
                }

                @Override
                public void onFailure2(ApiResultException e) {
                    ToastUtils.showShort(e.getMessage());
                }
            });
        }
    }

    /**
     * Checks run in order and stop at the first failure. For example, "abc" fails the 4–20
     * nickname length check before any password check runs.
     */
    private TreeMap<String, String> getParams(String nickName) {
        TreeMap<String, String> params = new TreeMap<>();
        if (TextUtils.isEmpty(nickName)) {
            ToastUtils.showResId(R.string.nickname_empty);
            params.clear();
            return null;
        }
        if (nickName.length() < 4 || nickName.length() > 20) {
            ToastUtils.showResId(R.string.nickname_length_tip);
            params.clear();
            return null;
        }
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("nick", nickName);
        if (!mHasPwd) { // 未曾设置密码时需要填写新密码
            String pwd = mEditPwdNew.getText().toString();
            String pwdConfirm = mEditPwdConfirm.getText().toString();
            if (TextUtils.isEmpty(pwd)) {
                ToastUtils.showResId(R.string.pwd_new_empty);
                params.clear();
                return null;
            }
            if (TextUtils.isEmpty(pwdConfirm)) {
                ToastUtils.showResId(R.string.pwd_confirm_empty);
                params.clear();
                return null;
            }
            // On a mismatch all three fields are cleared, the nickname included, before returning.
            if (!pwd.equals(pwdConfirm)) {
                ToastUtils.showResId(R.string.pwd_not_consistent);
                resetEdit();
                params.clear();
                return null;
            }
            // The 6–15 length rule is checked only after the two entries match.
            if (pwd.length() < 6 || pwd.length() > 15) {
                ToastUtils.showResId(R.string.pwd_length_tip);
                params.clear();
                return null;
            }
            // The value from AppUtils.md5Upper is sent in place of the typed password.
            params.put("pwd", AppUtils.md5Upper(pwd));
        } else {
            // When a password already exists, the "pwd" key is still sent, with an empty value.
            params.put("pwd", "");
        }
        return params;
    }


    /**
     * The null checks cover the case where the password fields were never bound because a password
     * already exists.
     */
    private void resetEdit() {
        mEditNickname.setText("");
        if (mEditPwdNew != null) mEditPwdNew.setText("");
        if (mEditPwdConfirm != null) mEditPwdConfirm.setText("");
    }

}
