// Stands in for the WeChat open SDK (com.tencent.mm.opensdk), which no public repository serves.
// WeChat itself is not rebuilt: a sign-in request opens WeChatStandInActivity, where the person allows or
// cancels, and the answer comes back to the app's <package>.wxapi.WXEntryActivity as WeChat delivers it.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public final class WXAPIFactory {

    static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    static final String EXTRA_CODE = "_wxapi_sendauth_resp_token";
    static final String EXTRA_STATE = "_wxapi_sendauth_resp_state";
    static final String EXTRA_APP_ID = "_wxapi_app_id";

    private WXAPIFactory() {
    }

    /**
     * The checkSignature flag is ignored here, whereas the WeChat SDK uses it to verify the WeChat
     * app's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInApi(context.getApplicationContext(), appId);
    }

    private static final class StandInApi implements IWXAPI {
        private final Context context;
        private String registeredAppId;

        StandInApi(Context context, String appId) {
            this.context = context;
            this.registeredAppId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            registeredAppId = appId;
            return true;
        }

        @Override
        public void unregisterApp() {
            registeredAppId = null;
        }

        @Override
        public boolean isWXAppInstalled() {
            // Always true here, where the WeChat SDK reports whether WeChat is actually installed.
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // Only sign-in requests are handled here; the WeChat SDK also passes other request
            // types, such as shares, to WeChat.
            if (registeredAppId == null || !(req instanceof SendAuth.Req)) {
                return false;
            }
            Intent intent = new Intent(context, WeChatStandInActivity.class);
            intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
            intent.putExtra(EXTRA_APP_ID, registeredAppId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_AUTH_DENIED);
            resp.code = intent.getStringExtra(EXTRA_CODE);
            resp.state = intent.getStringExtra(EXTRA_STATE);
            handler.onResp(resp);
            return true;
        }
    }
}
