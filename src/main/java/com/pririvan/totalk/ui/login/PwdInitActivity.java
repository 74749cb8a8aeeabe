/*
 * Lets the user set a first password or skip that step, and both paths end in MainActivity with
 * "isReportDevice" set to true. onClick checks the two fields and calls setPassword. setPassword
 * posts the account id and an upper-case MD5 of the password to the reset-password URL. On success
 * the password flag is stored as "Y" before moving on. Progress runs from onStart to onRequestEnd
 * and is also dismissed in onStop.
 */
package com.pririvan.totalk.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppUtils;

import java.util.TreeMap;

public class PwdInitActivity extends BaseActivity implements View.OnClickListener {
    private EditText mEditPwd, mEditPwdConfirm;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_init);
        mEditPwd = findViewById(R.id.edit_pwd);
        mEditPwdConfirm = findViewById(R.id.edit_pwd_confirm);
        findViewById(R.id.btn_done).setOnClickListener(this);
    }

    /**
     * MainActivity is started before this activity finishes, so Back does not return to the
     * password form. The keyboard is hidden on the way out.
     */
    private void enter() {
        Intent intent = new Intent(PwdInitActivity.this, MainActivity.class);
        intent.putExtra("isReportDevice", true);
        startActivity(intent);
        AppUtils.hideKeyboard(PwdInitActivity.this, mEditPwd);
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_skip, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Skipping enters MainActivity without any request and leaves the password flag untouched.
        if (item.getItemId() == R.id.action_skip) {
            enter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setPassword(String pwd) {
        // TreeMap keeps the keys sorted, so accountId always comes before pwd when the params are
        // iterated. Only the hash is sent, never the typed text.
        TreeMap<String, Object> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("pwd", AppUtils.md5Upper(pwd));

        PostRequest resetPwd = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getResetPwdUrl())
                .setSecurityParams(params);

        resetPwd.enqueue(new ResultCallback() {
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
                // The same flag value is written after a successful setup in PwdSetupFragment and
                // after a change in PwdModifyFragment.
                AppConfig.getInstance().setConfigPwd("Y");
                ToastUtils.showResId(R.string.pwd_setup_success);
                enter();
            }

            @Override
            public void onFailure2(ApiResultException e) {
                // On failure the user stays on the form and sees the server's message.
                ToastUtils.showShort(e.getMessage());
            }
        });
    }

    @Override
    public boolean isDisplayHomeAsUpEnabled() {
        return false;
    }

    @Override
    public void onClick(View v) {
        if (R.id.btn_done == v.getId()) {
            String pwd = mEditPwd.getText().toString();

            // Checks run in a fixed order: new password empty, confirmation empty, mismatch, then
            // length. Only the first failing check shows its message.
            if (TextUtils.isEmpty(pwd)) {
                ToastUtils.showResId(R.string.please_input_pwd);
                return;
            }

            String pwdConfirm = mEditPwdConfirm.getText().toString();
            if (TextUtils.isEmpty(pwdConfirm)) {
                ToastUtils.showResId(R.string.please_input_pwd_confirm);
                return;
            }

            if (!pwd.equals(pwdConfirm)) {
                ToastUtils.showResId(R.string.pwd_inconsistency);
                return;
            }

            // The bounds are inclusive: 5 characters is rejected, while 6 and 15 are accepted.
            // Because the two fields already match, checking pwd alone is enough.
            if (pwd.length() < 6 || pwd.length() > 15) {
                ToastUtils.showResId(R.string.pwd_length_tip);
                return;
            }

            setPassword(pwd);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses progress when the screen is no longer visible, so a dialog from an unfinished
        // request is not left open.
        dismissProgress();
    }
}
