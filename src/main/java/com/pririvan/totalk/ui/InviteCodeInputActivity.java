/*
 * Lets the user submit an invitation code: the OK button posts the account id and the typed code
 * to the invitation endpoint, and a successful reply marks the account as invited and closes the
 * screen.
 */
package com.pririvan.totalk.ui;

import android.content.Context;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.network.Api;
import com.pririvan.totalk.network.ApiException;
import com.pririvan.totalk.network.StringCallback;
import com.pririvan.totalk.util.ToastUtils;

import java.util.TreeMap;

/**
 * 输入邀请码
 */

public class InviteCodeInputActivity extends AppCompatActivity implements View.OnClickListener {

    private Context context;

    private EditText inviteCodeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = this;

        // The up arrow is handled in onOptionsItemSelected, which finishes the screen.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_invite_code_input);

        inviteCodeInput = findViewById(R.id.edit_invite_code);
        findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        String inviteCode = inviteCodeInput.getText().toString();
        // An empty code shows a prompt and sends no request.
        if (TextUtils.isEmpty(inviteCode)) {
            ToastUtils.showResId(R.string.input_invite_code);
            return;
        }

        // The parameters are kept in key order in a TreeMap for securityPost.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("invitationCode", inviteCode);
        Api.getPostBuilder().setUrl(ApiUrls.getInvitationSubmitUrl())
                .securityPost(this, params)
                .execute(new StringCallback(this) {

                    @Override
                    public void onSuccess(String response) {

                        // Marks the account as invited with the flag "Y" before closing the
                        // screen.
                        AppConfig.getInstance().setIsBeenInvited("Y");
                        ToastUtils.showResId(R.string.success);
                        InviteCodeInputActivity.this.finish();
                    }

                    @Override
                    public void onError(ApiException error) {
                        // On failure the screen stays open with the server's message, so the user
                        // can edit the code and retry.
                        ToastUtils.showShort(error.getMessage());
                    }
                });

    }
}
