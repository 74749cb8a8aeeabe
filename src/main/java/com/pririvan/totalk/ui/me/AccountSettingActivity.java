/*
 * Shows and edits the signed-in account's settings: phone number, email, app and chat nicknames,
 * birthday, password, linked Google/Facebook/WeChat accounts, and logout. Most rows read their
 * values from the AppConfig singleton, and edits either open another screen or write back to
 * AppConfig. Linked-account state is one string fetched from the server in bindList, cached in
 * AppConfig and drawn by setBindView. Binding goes through ThirdPartyLoginHelper, whose OAuth
 * listener and activity-result hook report back here. Unbinding posts to a per-platform URL and
 * then redraws. The OAuth listener is registered in onCreate and cleared in onDestroy.
 */
package com.pririvan.totalk.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.github.gzuliyujiang.dialog.DialogConfig;
import com.pririvan.tkmob.TkMobManager;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.chat.section.chat.views.UpNickNameDialogFragment;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.ui.login.LoginActivity;
import com.pririvan.totalk.ui.login.PwdManagerActivity;
import com.pririvan.totalk.util.ThirdPartyLoginHelper;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.HorizontalView;
import com.pririvan.totalk.view.brithdayView.BirthdayPicker;
import com.pririvan.totalk.vo.OAuthLoginVO;
import com.hyphenate.easeui.model.EaseEvent;
import com.safedk.android.utils.Logger;

import java.util.Calendar;
import java.util.TreeMap;

/**
 * 我的 -> 设置
 */
public class AccountSettingActivity extends BaseActivity implements View.OnClickListener {

    private HorizontalView mHvMobileNumber, mHvNickName, mHvBirthday, mHvImNickName, mHvEmail,
            mHvGoogle, mHvFacebook, mHvWeChat;

    /**
     * Prompt returned by the helper's logout dialog when no account is linked; kept so a
     * successful OAuth result can close it.
     */
    private AlertDialog mBindDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setting);
        mHvMobileNumber = findViewById(R.id.hv_mobile_number);
        mHvNickName = findViewById(R.id.hv_nick_name);
        mHvBirthday = findViewById(R.id.hv_birthday);
        mHvImNickName = findViewById(R.id.hv_im_nick_name);
        mHvEmail = findViewById(R.id.hv_support_email);
        mHvGoogle = findViewById(R.id.hv_google);
        mHvFacebook = findViewById(R.id.hv_facebook);
        mHvWeChat = findViewById(R.id.hv_wechat);
        mHvMobileNumber.setOnClickListener(this);
        mHvEmail.setOnClickListener(this);

        mHvGoogle.setOnClickListener(this);
        mHvFacebook.setOnClickListener(this);
        mHvWeChat.setOnClickListener(this);
        mHvBirthday.setOnClickListener(this);
        mHvImNickName.setOnClickListener(this);

        // The WeChat row is hidden on Google Play channel builds and shown on all others.
        if (TkMobUtils.isGooglePlayChannel()) {
            mHvWeChat.setVisibility(View.GONE);
        } else {
            mHvWeChat.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.hv_password).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);

        // Refreshes the linked-account list from the server; until it answers, the rows show
        // whatever list AppConfig already cached.
        bindList();
        // Any OAuth result, success or failure, redraws the bind labels; only a success closes the
        // pending logout prompt, and only if it is still showing.
        ThirdPartyLoginHelper.getInstance().setOAuthListener(isSuccess -> {
            setBindView();
            if (isSuccess) {
                if (mBindDialog != null && mBindDialog.isShowing()) {
                    mBindDialog.dismiss();
                }
            }
        });

        // The chat nickname is first taken from the local database; later changes posted on the
        // nick_name_change bus update the row while this activity's lifecycle is active, and
        // events with an empty message are ignored.
        String currentUserNickname = DatabaseManager.getInstance(this).getCurrentUserNickname();
        if (!TextUtils.isEmpty(currentUserNickname)) {
            mHvImNickName.setTextRight(currentUserNickname);
        }
        LiveDataBus.getInstance()
                .with("nick_name_change", EaseEvent.class)
                .observe(this, value -> {
                    if (value != null && !TextUtils.isEmpty(value.message)) {
                        mHvImNickName.setTextRight(value.message);
                    }
                });

        setHvBirthday();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the listener so the helper's later callbacks no longer reach this finished
        // activity.
        ThirdPartyLoginHelper.getInstance().setOAuthListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Values are re-read on every resume so edits made in the phone, email or nickname screens
        // show up on return.
        setBindView();

        AppConfig config = AppConfig.getInstance();
        mHvMobileNumber.setTextRight(config.getLocalMobileNumber());
        mHvEmail.setTextRight(config.getEmailAddress());

        // The app nickname can only be set once here: while empty the row shows an arrow and is
        // clickable; once set it shows the value, loses the icon and its click listener is
        // removed.
        if (TextUtils.isEmpty(config.getNickName())) {
            mHvNickName.setRightIcon(R.drawable.vector_forward);
            mHvNickName.setOnClickListener(this);
        } else {
            mHvNickName.setTextRight(config.getNickName());
            mHvNickName.setRightIcon(0);
            mHvNickName.setOnClickListener(null);
        }
    }

    /**
     * Marks each platform bound or not by a case-sensitive substring test on the cached list
     * string, e.g. a list containing "google" and "weChat" shows Google and WeChat as bound and
     * Facebook as bindable.
     */
    public void setBindView() {

        // Can be called from the OAuth listener or a network callback, so it returns quietly if
        // the views have not been found yet.
        if (mHvGoogle == null) {
            return;
        }

        String bindList = AppConfig.getInstance().getOauthBindList();
        if (bindList.contains("google")) {
            mHvGoogle.setTextRight(R.string.auth_bound);
        } else {
            mHvGoogle.setTextRight(R.string.auth_bind);
        }

        if (bindList.contains("facebook")) {
            mHvFacebook.setTextRight(R.string.auth_bound);
        } else {
            mHvFacebook.setTextRight(R.string.auth_bind);
        }

        if (bindList.contains("weChat")) {
            mHvWeChat.setTextRight(R.string.auth_bound);
        } else {
            mHvWeChat.setTextRight(R.string.auth_bind);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The helper sees every result first, before the superclass; the Google sign-in result is
        // then handled only for the helper's own request code.
        ThirdPartyLoginHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ThirdPartyLoginHelper.REQUEST_CODE) {
            ThirdPartyLoginHelper.getInstance()
                    .handleGoogleSignInResult(this, "google", data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Read once per click; each platform row shares its case with that platform's login image
        // id, and both toggle the same way: linked asks to unbind, unlinked starts that platform's
        // sign-in.
        String bindList = AppConfig.getInstance().getOauthBindList();
        switch (id) {
            case R.id.hv_mobile_number:
                safedkStartActivity(this, new Intent(this, MobileModifyActivity.class));
                break;
            case R.id.hv_support_email:
                if (TextUtils.isEmpty(AppConfig.getInstance().getEmailAddress())) {
                    // With no email stored the row opens the bind screen; otherwise it opens the
                    // modify screen.
                    safedkStartActivity(this, new Intent(this, EmailBindActivity.class));
                } else {
                    safedkStartActivity(this, new Intent(this, EmailModifyActivity.class));
                }
                break;
            case R.id.hv_google:
            case R.id.google_login_img:
                if (bindList.contains("google")) {
                    unbindDialog("google");
                } else {
                    // Google sign-in comes back through onActivityResult; Facebook and WeChat
                    // below are started by the helper directly.
                    safedkStartActivityForResult(this,
                            ThirdPartyLoginHelper.getInstance().getGoogleSignInIntent(), ThirdPartyLoginHelper.REQUEST_CODE);
                }
                break;
            case R.id.hv_facebook:
            case R.id.facebook_login_img:
                if (bindList.contains("facebook")) {
                    unbindDialog("facebook");
                } else {
                    ThirdPartyLoginHelper.getInstance()
                            .loginWithFacebook(this, "facebook");
                }
                break;
            case R.id.hv_wechat:
            case R.id.wechat_login_img:
                if (bindList.contains("weChat")) {
                    unbindDialog("weChat");
                } else {
                    ThirdPartyLoginHelper.getInstance().loginWithWeChat("wx_bind");
                }
                break;
            case R.id.hv_password:
                safedkStartActivity(this, new Intent(this, PwdManagerActivity.class));
                break;
            case R.id.btn_logout:
                logout();
                break;
            case R.id.hv_birthday:
                DialogConfig.setDialogStyle(3);
                BirthdayPicker picker = new BirthdayPicker(this);
                String birthday = AppConfig.getInstance().getBirthday();
                // Defaults to today; Calendar.MONTH is zero-based, so 1 is added to match the
                // 1-based month the picker takes.
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = 1 + calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // A stored "2012-5-20" splits into 2012, 5 and 20 and preselects that date; a
                // value without a dash, or one that does not split into exactly three parts, keeps
                // today.
                if (!TextUtils.isEmpty(birthday) && birthday.contains("-")) {
                    String[] strs = birthday.split("-");//2012-5-20
                    if (strs.length == 3) {
                        year = Integer.parseInt(strs[0]);
                        month = Integer.parseInt(strs[1]);
                        day = Integer.parseInt(strs[2]);
                    }
                }
                picker.setSelectedDate(year, month, day);
                picker.setOnDatePickedListener((selectYear, selectMonth, selectDay) -> {
                    // Built without zero padding, e.g. 2012, 5, 3 gives "2012-5-3", the same form
                    // parsed above; it is saved locally, shown in the row, then passed to
                    // TkMobManager.
                    String selectDate = selectYear + "-" + selectMonth + "-" + selectDay;
                    AppConfig.getInstance().setBirthday(selectDate);
                    setHvBirthday();
                    TkMobManager.getInstance().setBirthday(selectDate);
                });
                picker.getWheelLayout().setResetWhenLinkage(false);
                picker.show();
                break;
            case R.id.hv_im_nick_name:
                UpNickNameDialogFragment.show(getSupportFragmentManager());
                break;
            case R.id.hv_nick_name:
                safedkStartActivity(this, new Intent(this, NicknameSetupActivity.class));
                break;
        }
    }

    /**
     * Shows the stored birthday string as-is, or the "unset" label when none is stored.
     */
    private void setHvBirthday() {
        String birthday = AppConfig.getInstance().getBirthday();
        if (TextUtils.isEmpty(birthday)) {
            mHvBirthday.setTextRight(R.string.unset);
        } else {
            mHvBirthday.setTextRight(birthday);
        }
    }

    private void logout() {
        InCallVM inCallVM = App.instance().getAppViewModelProvider().get(InCallVM.class);
        // Logout is refused while the shared InCallVM holds call info.
        if (inCallVM.getCallInfo().getValue() != null) {
            ToastUtils.showResId(R.string.incall_not_logout);
            return;
        }

        String bindList = AppConfig.getInstance().getOauthBindList();
        // An empty list or "[]" means no linked account: the helper's dialog gets this activity as
        // its click listener, which is why onClick also handles the *_login_img ids, and it is
        // kept in mBindDialog so a successful bind closes it.
        if (TextUtils.isEmpty(bindList) || TextUtils.equals(bindList, "[]")) {
            mBindDialog = ThirdPartyLoginHelper.getInstance()
                    .showLogOutDialog(this, false, this);
        } else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.remind).setMessage(R.string.logout_remind);
            builder.setPositiveButton(R.string.ok,
                            (dialog, which) -> {
                                // Confirming signs out of every third-party provider, clears local
                                // data and opens the login screen.
                                ThirdPartyLoginHelper.getInstance().signOutAll();
                                LoginActivity.clearAllData();
                                LoginActivity.startLoginActivity();
                            })
                    .setNegativeButton(R.string.cancel, null);
            builder.create().show();
        }

    }

    /**
     * Maps the platform key to a display name for the confirmation message; a key other than the
     * three known ones leaves the name empty. Confirming calls unBind with the same key.
     */
    private void unbindDialog(String platform) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        String name = "";
        switch (platform) {
            case "google":
                name = getString(R.string.google);
                break;
            case "facebook":
                name = getString(R.string.facebook);
                break;
            case "weChat":
                name = getString(R.string.wechat);
                break;
        }
        String message = String.format(getString(R.string.unbind_message), name);
        builder.setTitle(R.string.remind).setMessage(message);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> unBind(platform))
                .setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Posts the account id as security params; on success the raw response string is cached as the
     * bind list and the labels are redrawn, on failure the server message is toasted, and a
     * progress indicator covers the request.
     */
    public void bindList() {
        String accountId = AppConfig.getInstance().getAccountId();
        TreeMap<String, String> map = new TreeMap<>();
        map.put("accountId", accountId);
        PostRequest request = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getOauthBindListUrl())
                .setSecurityParams(map);
        request.enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String data) {
                AppConfig.getInstance().setOauthBindList(data);
                setBindView();
            }

            @Override
            public void onFailure2(ApiResultException exception) {
                ToastUtils.showShort(exception.getMessage());
            }

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
            }
        });
    }

    /**
     * Picks the unbind URL by platform key, posts the account id, parses the reply into an
     * OAuthLoginVO and saves it through AppConfig before redrawing from whatever bind list
     * AppConfig then holds.
     */
    public void unBind(String platform) {
        String url = "";
        switch (platform) {
            case "google":
                url = ApiUrls.getGoogleUnbindUrl();
                break;
            case "facebook":
                url = ApiUrls.getFacebookUnbindUrl();
                break;
            case "weChat":
                url = ApiUrls.getWeChatUnbindUrl();
                break;
        }

        String accountId = AppConfig.getInstance().getAccountId();
        TreeMap<String, String> map = new TreeMap<>();
        map.put("accountId", accountId);
        PostRequest request = ApiHelper.newRequestBuilder()
                .setUrl(url)
                .setSecurityParams(map);
        request.enqueue(new ObjectHttpCallback<OAuthLoginVO>(OAuthLoginVO.class) {
                    @Override
                    public void onBodyParsed(OAuthLoginVO body) {
                        AppConfig.getInstance().saveOAuthLoginInfo(body);
                        ToastUtils.showResId(R.string.success);
                        setBindView();
                    }

                    @Override
                    public void onFailure2(ApiResultException exception) {
                        ToastUtils.showShort(exception.getMessage());
                    }

                    @Override
                    public void onStart() {
                        showProgress();
                    }

                    @Override
                    public void onRequestEnd() {
                        dismissProgress();
                    }
                });
    }

    /**
     * Writes a debug log line, then starts the activity; a null intent is ignored.
     */
    public static void safedkStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Same as above with a request code; if the helper returns no Google sign-in intent, nothing
     * is launched.
     */
    public static void safedkStartActivityForResult(ComponentActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
