/*
 * Receives the WeChat SDK callback after an authorization request and routes its result. onCreate
 * shows progress and hands the launching intent to the shared WeChat API, which calls back onResp
 * on this activity as the event handler. On success onResp reads the authorization code and state
 * from the response, then passes the code and the WeChat app id to the shared third-party login
 * helper, with the helper method chosen by the state. On any non-zero error code the activity
 * finishes and shows a short toast that matches the error.
 */
package com.pririvan.totalk.wxapi;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.login.LoginActivity;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.ThirdPartyLoginHelper;
import com.pririvan.totalk.util.ToastUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    /**
     * The values that onResp compares the response state against; a successful response whose
     * state matches neither value is ignored, and the activity stays open.
     */
    public static final String WX_LOGIN = "wx_login";
    public static final String WX_BIND = "wx_bind";

    private TextView mTitleTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);

        mTitleTv = findViewById(R.id.title);

        showProgress();
        setStatusBarColorWithDarkText(getResources().getColor(R.color.white));
        IWXAPI api = ThirdPartyLoginHelper.getInstance().getWxApi();
        if(api != null) {
            // Dispatches the intent's request or response to onReq or onResp on this activity;
            // when the helper has no API instance, nothing is dispatched and the activity stays
            // open with its progress shown.
            api.handleIntent(getIntent(), this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IWXAPI api = ThirdPartyLoginHelper.getInstance().getWxApi();
        if(api != null) {
            // Unregisters from the shared API on every destroy, not only after a completed
            // response.
            api.unregisterApp();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {

        AppLogger.debug("WXEntryActivity, baseResp.code: " + baseResp.errCode);

        if(baseResp.errCode == 0) {
            SendAuth.Resp sendAuthResp = (SendAuth.Resp) baseResp;
            String code = sendAuthResp.code;
            String state = sendAuthResp.state;

            // Logs only whether a code arrived, never the code itself.
            AppLogger.debug("WXEntryActivity, code received: " + !TextUtils.isEmpty(code));
            AppLogger.debug("WXEntryActivity, state: " + state);

            if (TextUtils.equals(state, WX_LOGIN)) {
                mTitleTv.setText("Login");
                BaseActivity loginActivity = (BaseActivity) AppLifecycleManager.getInstance().findActivity(LoginActivity.class);
                ThirdPartyLoginHelper.getInstance().bindThirdParty(loginActivity, "action_bind_wechat", code, ThirdPartyLoginHelper.getInstance().getWeChatAppId());
            } else if (TextUtils.equals(state, WX_BIND)) {
                mTitleTv.setText("Bind");
                ThirdPartyLoginHelper.getInstance().loginByThirdParty(this, "weChat", code,ThirdPartyLoginHelper.getInstance().getWeChatAppId());
            }
        } else {
            // ERR_AUTH_DENIED and ERR_USER_CANCEL get their own messages; every other non-zero
            // code falls to the generic failure text.
            finish();
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    ToastUtils.showShort("auth denied");
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    ToastUtils.showShort("cancel");
                    break;
                default:
                    ToastUtils.showShort("failed");
                    break;
            }
        }

    }
}
