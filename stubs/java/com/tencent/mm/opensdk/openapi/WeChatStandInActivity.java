// Stands in for the WeChat app's sign-in page (the WeChat open SDK is not served). The person taps Allow or
// Cancel; the answer is handed to the calling app's <package>.wxapi.WXEntryActivity. The signed-in person is
// one plain WeChat account, whose open id travels in the code ("code-<openid>-<nonce>"), so that the backend
// stand-in can exchange the code for the open id as WeChat's server would.
package com.tencent.mm.opensdk.openapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.UUID;

public class WeChatStandInActivity extends Activity {

    /** The open id of the person signed in to the stand-in WeChat. */
    public static final String OPEN_ID = "wx-person-1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button allow = new Button(this);
        allow.setText("Allow");
        allow.setOnClickListener(v -> answer(BaseResp.ErrCode.ERR_OK));
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> answer(BaseResp.ErrCode.ERR_USER_CANCEL));
        layout.addView(allow);
        layout.addView(cancel);
        setContentView(layout);
        setTitle("WeChat");
    }

    @Override
    public void onBackPressed() {
        answer(BaseResp.ErrCode.ERR_USER_CANCEL);
    }

    private void answer(int errCode) {
        Intent entry = new Intent();
        entry.setClassName(getPackageName(), getPackageName() + ".wxapi.WXEntryActivity");
        entry.putExtra(WXAPIFactory.EXTRA_ERR_CODE, errCode);
        entry.putExtra(WXAPIFactory.EXTRA_STATE, getIntent().getStringExtra(WXAPIFactory.EXTRA_STATE));
        if (errCode == BaseResp.ErrCode.ERR_OK) {
            entry.putExtra(WXAPIFactory.EXTRA_CODE, "code-" + OPEN_ID + "-" + UUID.randomUUID().toString().replace("-", ""));
        }
        entry.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(entry);
        finish();
    }
}
