/*
 * Process-wide singleton that runs sign-in with WeChat, Google and Facebook and sends the
 * resulting tokens to the backend. loginByThirdParty takes the TAG_ action names, posts with
 * security params, saves the reply and reports true or false through oAuthListener. bindThirdParty
 * takes the "action_bind_" names, posts plain params and passes the reply to handleOAuthResult,
 * which either hands off to LoginActivity.gotoOAuth or saves the login and opens the next screen.
 * For Google, the caller launches getGoogleSignInIntent and feeds the returned Intent to
 * handleGoogleSignInResult. For Facebook, loginWithFacebook must run first and the host must then
 * forward onActivityResult. The sign-in clients live in fields between calls, so signOutAll can
 * clear them later.
 */
package com.pririvan.totalk.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.pririvan.totalk.App;
import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.listener.BooleanListener;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.login.LoginActivity;
import com.pririvan.totalk.ui.login.PwdInitActivity;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.vo.OAuthLoginVO;
import com.pririvan.totalk.wxapi.WXEntryActivity;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Collections;
import java.util.TreeMap;

public class ThirdPartyLoginHelper {

    public static final String TAG_WECHAT = "weChat";
    public static final String TAG_GOOGLE = "google";
    public static final String TAG_FACEBOOK = "facebook";

    public static final int REQUEST_CODE = 101;
    /**
     * volatile so that a thread skipping the lock in getInstance sees a fully built instance.
     */
    private static volatile ThirdPartyLoginHelper instance;
    private GoogleSignInClient googleSignInClient;

    private IWXAPI wxApi;
    /**
     * Notified only by loginByThirdParty: true after a reply is saved, false on failure.
     */
    private BooleanListener oAuthListener;
    public static final String WECHAT_APP_ID_OTHER = "wx_other_app_id_placeholder";
    public static final String WECHAT_APP_ID = "wx_app_id_placeholder";

    public String getWeChatAppId() {
        return WECHAT_APP_ID;
    }

    /**
     * Created anew by each loginWithFacebook call and used by onActivityResult.
     */
    private CallbackManager callbackManager;

    private ThirdPartyLoginHelper() {
    }

    public static ThirdPartyLoginHelper getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists yet.
        if (instance == null) {
            synchronized (ThirdPartyLoginHelper.class) {
                if (instance == null) {
                    instance = new ThirdPartyLoginHelper();
                }
            }
        }
        return instance;
    }

    private void handleOAuthResult(BaseActivity activity, String authAction, OAuthLoginVO result) {
        // A null reply is ignored silently, with no screen change.
        if (result == null) {
            return;
        }
        // For this result code the activity must be a LoginActivity, since it is cast to one. The
        // action, access token and openid are passed on to gotoOAuth.
        if (TextUtils.equals(result.getResultCode(), "91029")) {
            AppLogger.debug("loginOAuthResult, activity: " + activity);
            ((LoginActivity) activity).gotoOAuth(authAction, result.getAccessToken(), result.getOpenid());
        } else {
            AppConfig.getInstance().saveOAuthLoginInfo(result);
            // A configured password leads to MainActivity, otherwise to PwdInitActivity. Finishing
            // the current screen means Back does not return to it.
            Class activityClass = AppConfig.getInstance().isConfigPwd() ? MainActivity.class : PwdInitActivity.class;
            Intent intent = new Intent(activity, activityClass);
            intent.putExtra("isReportDevice", true);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * 获取Google SignIn Intent
     */
    public Intent getGoogleSignInIntent() {
        // Rebuilt on each call with options that request an ID token. The client is kept in a
        // field so signOutAll can sign it out.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .build();
        googleSignInClient = GoogleSignIn.getClient(App.instance(), gso);

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(App.instance());
        AppLogger.debug("logInWithGoogle: " + account);

        // Signing out a cached account makes the returned Intent ask for an account again instead
        // of reusing the last one.
        if (account != null) {
            googleSignInClient.signOut();
        }

        return googleSignInClient.getSignInIntent();
    }

    public void loginByThirdParty(BaseActivity activity, String action, String mainAccessToken, String subAccessToken) {
        // A TreeMap keeps the parameters ordered by key. accountId is sent for every action.
        TreeMap<String, Object> params = new TreeMap<>();
        String url = null;
        //做第三方登录用的账号体系的登录
        params.put("accountId", AppConfig.getInstance().getAccountId());

        // Only TAG_WECHAT, TAG_FACEBOOK and TAG_GOOGLE set a URL and token fields.
        switch (action) {
            case TAG_WECHAT:
                url = ApiUrls.getWeChatOnlineBindUrl();

                params.put("code", mainAccessToken);
                params.put("weChatAppId", getWeChatAppId());

                params.put("weChatAppId", subAccessToken);
                break;
            case TAG_FACEBOOK:
                url = ApiUrls.getFacebookOnlineBindUrl();

                params.put("accessToken", mainAccessToken);
                params.put("facebookId", subAccessToken);
                break;
            case TAG_GOOGLE:
                url = ApiUrls.getGoogleOnlineBindUrl();
                params.put("accessToken", mainAccessToken);
                break;
            default:
        }

        // This flow sends security params, while bindThirdParty sends plain ones.
        PostRequest request = ApiHelper.newRequestBuilder().setUrl(url).setSecurityParams(params);

        request.enqueue(new ObjectHttpCallback<OAuthLoginVO>(OAuthLoginVO.class) {

            @Override
            public void onFailure2(ApiResultException e) {
                // On failure the server message is shown as a toast and the listener gets false.
                ToastUtils.showShort(e.getMessage());
                if (oAuthListener != null) {
                    oAuthListener.onToggle(false);
                }
            }

            @Override
            public void onRequestEnd() {
                // Runs after success or failure: hides the progress shown in onStart and closes
                // any open WXEntryActivity.
                activity.dismissProgress();
                AppLifecycleManager.getInstance().finishActivitiesOfClass(WXEntryActivity.class);
            }

            @Override
            public void onStart() {
                activity.showProgress();
            }

            @Override
            public void onBodyParsed(OAuthLoginVO login) {
                // Unlike handleOAuthResult, success here only saves the reply and signals the
                // listener; no screen is opened.
                AppConfig.getInstance().saveOAuthLoginInfo(login);
                if (oAuthListener != null) {
                    oAuthListener.onToggle(true);
                }
            }
        });
    }

    public IWXAPI getWxApi() {
        return wxApi;
    }

    /**
     * One listener is shared by every provider button, so it must tell them apart by view id.
     * Returns the dialog already shown, so the caller can dismiss it.
     */
    @SuppressLint("InflateParams")
    public AlertDialog showLogOutDialog(final Activity activity, boolean isCancel,
                                        View.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View view;

        // The Google Play channel layout gets no WeChat listener. Google and Facebook buttons are
        // wired in both layouts.
        if (TkMobUtils.isGooglePlayChannel()) {
            view = View.inflate(activity, R.layout.dialog_google_log_out, null);
        } else {
            view = View.inflate(activity, R.layout.dialog_totalk_log_out, null);
            view.findViewById(R.id.wechat_login_img).setOnClickListener(listener);
        }
        view.findViewById(R.id.google_login_img).setOnClickListener(listener);
        view.findViewById(R.id.facebook_login_img).setOnClickListener(listener);

        builder.setView(view);
        builder.setCancelable(isCancel);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Signs out every provider first, then registers a callback on a fresh CallbackManager and
     * starts login with the public_profile permission. The callback fires only if the host
     * forwards its activity result to onActivityResult. "action_bind_facebook" leads to
     * bindThirdParty and TAG_FACEBOOK to loginByThirdParty, each with the token and user id. Any
     * other action does nothing after a successful login.
     */
    public void loginWithFacebook(BaseActivity activity, final String action) {
        //fb callback
        callbackManager = CallbackManager.Factory.create();
        //先退出其他登录
        signOutAll();

        //开始facebook登录
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AppLogger.debug("onSuccess loginAccessToken: " + loginResult.getAccessToken().getToken());
                AppLogger.debug("onSuccess UserId: " + loginResult.getAccessToken().getUserId());
                switch (action) {
                    case "action_bind_facebook":
                        //进行第三方账号绑定
                        ThirdPartyLoginHelper.getInstance().bindThirdParty(activity, "action_bind_facebook",
                                loginResult.getAccessToken().getToken(),
                                loginResult.getAccessToken().getUserId());
                        break;
                    case ThirdPartyLoginHelper.TAG_FACEBOOK:
                        //登录方法
                        ThirdPartyLoginHelper.getInstance().loginByThirdParty(activity, TAG_FACEBOOK,
                                loginResult.getAccessToken().getToken(),
                                loginResult.getAccessToken().getUserId());
                        break;
                    default:
                }

            }

            @Override
            public void onCancel() {
                AppLogger.debug("loginFaceBookResult, onCancel");
                ToastUtils.showShort("cancel");
            }

            @Override
            public void onError(FacebookException error) {
                AppLogger.debug("loginFaceBookResult, onError: " + error);
                ToastUtils.showShort(error.getMessage());
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(
                activity, Collections.singletonList("public_profile"));
        //根据提供的读取权限启动登录请求。意味着让用户登录
    }

    /**
     * Google is signed out only if getGoogleSignInIntent created a client earlier. Facebook is
     * logged out only while the current token exists and is unexpired. WeChat is unregistered only
     * if loginWithWeChat created the API object.
     */
    public void signOutAll() {
        if (googleSignInClient != null) {
            googleSignInClient.signOut();
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        AppLogger.debug("logInWithFaceBook, isLoggedIn: " + isLoggedIn);

        if (isLoggedIn) {
            LoginManager.getInstance().logOut();
        }
        //退出WeChat登录
        if (wxApi != null) {
            wxApi.unregisterApp();
        }
    }

    /**
     * 用第三方账号取绑定对应的toTalk账号，目前实现了WeChat，Google，facebook第三方账号的绑定
     */
    public void bindThirdParty(BaseActivity activity, String thirdPartyType, String mainToken, String subToken) {
        // Without an activity there is nowhere to show progress or start screens, so the request
        // is not sent.
        if (activity == null) {
            AppLogger.error("loginAuthRequest activity is null");
            return;
        }

        String url = null;
        TreeMap<String, Object> params = new TreeMap<>();
        // Only the three "action_bind_" values set a URL and token fields.
        switch (thirdPartyType) {
            case "action_bind_wechat":
                url = ApiUrls.getWeChatLoginUrl();

                params.put("code", mainToken);
                params.put("weChatAppId", getWeChatAppId());

                params.put("weChatAppId", subToken);
                break;
            case "action_bind_google":
                url = ApiUrls.getGoogleLoginUrl();

                params.put("accessToken", mainToken);
                break;
            case "action_bind_facebook":
                url = ApiUrls.getFacebookLoginUrl();

                params.put("accessToken", mainToken);
                params.put("facebookId", subToken);
                break;
            default:
                break;
        }

        AppLogger.debug("loginAuthRequest, map:  " + params);
        PostRequest request = ApiHelper.newRequestBuilder().setUrl(url).setParams(params);

        request.enqueue(new ObjectHttpCallback<OAuthLoginVO>(OAuthLoginVO.class) {

            @Override
            public void onFailure2(ApiResultException e) {
                ToastUtils.showShort(e.getMessage());
            }

            @Override
            public void onRequestEnd() {
                activity.dismissProgress();
                AppLifecycleManager.getInstance().finishActivitiesOfClass(WXEntryActivity.class);
            }

            @Override
            public void onStart() {
                activity.showProgress();
            }

            @Override
            public void onBodyParsed(OAuthLoginVO result) {
                // The action is passed along so handleOAuthResult can forward it to gotoOAuth.
                handleOAuthResult(activity, thirdPartyType, result);
            }
        });
    }

    //facebook 授权登陆回调
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Does nothing until loginWithFacebook has created a CallbackManager.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void loginWithWeChat(String action) {
        // A new API object is created and registered on each call and kept for getWxApi and
        // signOutAll.
        wxApi = WXAPIFactory.createWXAPI(App.instance(), getWeChatAppId(), true);
        wxApi.registerApp(getWeChatAppId());

        // Without the WeChat app installed, only a toast is shown and no request is sent.
        if (!wxApi.isWXAppInstalled()) {
            //如果没有安装微信
            ToastUtils.showResId(R.string.not_wechat_client);
        } else {
            SendAuth.Req req = new SendAuth.Req();

            req.scope = "snsapi_userinfo";
            // The action string travels as the OAuth state, which WeChat returns with its
            // response.
            req.state = action;

            wxApi.sendReq(req);
        }
    }

    /**
     * Google 登陆回调
     *
     * @param intent {@link android.app.Activity#onActivityResult(int, int, Intent)}
     */
    public void handleGoogleSignInResult(BaseActivity activity, String thirdPartyType, Intent intent) {
        try {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            // getResult throws ApiException when sign-in failed or was cancelled, which the catch
            // below turns into a toast.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            if (account != null) {
                // The ID token is the main token and the sub-token is empty. "action_bind_google"
                // binds, TAG_GOOGLE logs in, and any other value sends nothing.
                switch (thirdPartyType) {
                    case "action_bind_google":
                        //传入的ID Token要发送到三方服务器
                        getInstance().bindThirdParty(activity, thirdPartyType, account.getIdToken(), "");
                        break;
                    case TAG_GOOGLE:
                        getInstance().loginByThirdParty(activity, thirdPartyType, account.getIdToken(), "");
                        break;
                    default:
                }
                AppLogger.debug("bindGoogle Id: " + account.getId());
            } else {
                ToastUtils.showResId(R.string.request_failed);
            }
        } catch (ApiException e) {
            AppLogger.error("bindGoogle e:" + e);
            ToastUtils.showShort("bind failed");
        }
    }

    /**
     * Kept on the singleton, so the last listener set receives the results of every later
     * loginByThirdParty call.
     */
    public void setOAuthListener(BooleanListener oAuthListener) {
        this.oAuthListener = oAuthListener;
    }

}
