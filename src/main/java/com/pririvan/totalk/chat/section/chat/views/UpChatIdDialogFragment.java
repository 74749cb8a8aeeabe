/*
 * Shows a full-screen dialog for editing the user's chat id, prefilled from AppConfig. Confirm
 * rejects ids that are under five characters once trimmed, then sends the id to the server through
 * ApiHelper.updateChatExt. When the server replies, the id is merged into the stored sign JSON and
 * pushed as the IM SIGN attribute, a nick_chat_id event is posted and the dialog closes. The
 * loading dialog is made in onCreateDialog and shown or hidden by the request callbacks. The
 * hardware back key is swallowed, so only the back text or a successful update closes the dialog.
 */
package com.pririvan.totalk.chat.section.chat.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ObjectHttpCallback;
import com.pririvan.totalk.util.SpringAnimUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.view.LoadingDialog;
import com.pririvan.totalk.vo.ImSetVO;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMUserInfo;
import com.hyphenate.easeui.model.EaseEvent;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.vo.UpImSignVO;

public class UpChatIdDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {

    private static final String TAG = "UpChatIdDialogFragment";

    private Context mContext;
    /**
     * Input field, set in initView; onClick reads it, so views must be wired before any click.
     */
    private EditText mEt;
    /**
     * Non-cancelable progress made in onCreateDialog; the request callbacks show and hide it.
     */
    private LoadingDialog mProgress;

    private void initView(Dialog dialog) {
        SpringAnimUtils.showAnimation(dialog.findViewById(R.id.view));
        dialog.findViewById(R.id.btn_confire).setOnClickListener(this);
        dialog.findViewById(R.id.tv_back).setOnClickListener(this);
        mEt = dialog.findViewById(R.id.et_input_nickname);
        // A stored id is prefilled with the cursor at its end; with none stored the field keeps
        // its layout default.
        String chatId = AppConfig.getInstance().getImId();
        if (!TextUtils.isEmpty(chatId)) {
            mEt.setText(chatId);
            mEt.setSelection(chatId.length());
        }
    }

    public static void show(FragmentManager fragmentManager) {
        showUpNickDialog(fragmentManager, null);
    }

    /**
     * Arguments are set only when a bundle is given. The tag check and commitAllowingStateLoss
     * work as in the other dialog, so repeated calls add one instance.
     */
    public static void showUpNickDialog(FragmentManager fragmentManager, Bundle bundle) {
        if (fragmentManager == null) return;
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        if (fragment != null) return;
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            UpChatIdDialogFragment dialogFragment = new UpChatIdDialogFragment();
            if (bundle != null) {
                dialogFragment.setArguments(bundle);
            }
            transaction.add(dialogFragment, TAG);
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            AppLog.error("UpNickNameDialogFragment, " + e.getMessage());
        }
    }

    /**
     * Sends the new id with the decoded ext stored in AppConfig, and reacts to the parsed reply
     * with local and IM updates.
     */
    private void updateOrInsert(final String chatId) {
        ApiHelper
                .updateChatExt(
                        chatId,
                        AppConfig.getInstance().getDecodedImExt(),
                        new ObjectHttpCallback<ImSetVO>(ImSetVO.class) {
                            // On failure the server's message is shown and the dialog stays open
                            // with the entered id.
                            @Override
                            public void onFailure2(ApiResultException e) {
                                super.onFailure2(e);
                                AppLog.debug("getAccountIdByChartId, e: " + e);
                                ToastUtils.showShort(e.getMessage());
                            }

                            // The isShowing checks keep end and start idempotent, so a repeated
                            // callback neither hides a hidden dialog nor shows one twice.
                            @Override
                            public void onRequestEnd() {
                                if (UpChatIdDialogFragment.this.mProgress != null && UpChatIdDialogFragment.this.mProgress.isShowing()) {
                                    UpChatIdDialogFragment.this.mProgress.dismiss();
                                }
                            }

                            @Override
                            public void onStart() {
                                if (UpChatIdDialogFragment.this.mProgress != null && !UpChatIdDialogFragment.this.mProgress.isShowing()) {
                                    UpChatIdDialogFragment.this.mProgress.show();
                                }
                            }

                            @Override
                            public void onBodyParsed(ImSetVO body) {
                                super.onBodyParsed(body);
                                AppLog.debug("getAccountIdByChartId, onSuccess: " + body);
                                String signature = AppConfig.getInstance().getImSign();
                                AppLog.debug("getAccountIdByChartId, onSuccess signature: " + signature);
                                // Merges the new id into the stored sign JSON; if parsing gives
                                // null, a fresh object is used, so only chatId is set.
                                UpImSignVO upImSignVO = JSON.parseObject(signature, UpImSignVO.class);
                                if (upImSignVO == null) upImSignVO = new UpImSignVO();
                                upImSignVO.setChatId(chatId);
                                AppLog.debug("getAccountIdByChartId, onSuccess upImSignVO: " + upImSignVO);
                                final String json = JSON.toJSONString(upImSignVO);
                                AppLog.debug("getAccountIdByChartId, onSuccess json: " + json);
                                // The JSON is encoded by setBase4Str before upload. AppConfig
                                // keeps the plain JSON only after the IM server accepts it; on
                                // error the stored sign is left as it was.
                                EMClient.getInstance().userInfoManager()
                                        .updateOwnInfoByAttribute(
                                                EMUserInfo.EMUserInfoType.SIGN,
                                                EaseUserUtils.setBase4Str(json),
                                                new EMValueCallBack<String>() {
                                                    @Override
                                                    public void onSuccess(String value) {
                                                        AppConfig.getInstance().setImSign(json);
                                                    }

                                                    @Override
                                                    public void onError(int error, String errorMsg) {

                                                    }
                                                });
                                // The event is posted and the dialog closed right away, without
                                // waiting for the sign update above.
                                EaseEvent event = EaseEvent.create("nick_chat_id", EaseEvent.TYPE.CONTACT);
                                LiveDataBus.get()
                                        .with("nick_chat_id")
                                        .postValue(event);

                                UpChatIdDialogFragment.this.dismiss();
                            }
                        });

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confire:
                // The id is trimmed first: "  abcd " becomes "abcd", length 4, and is rejected;
                // "abcde" passes.
                String chatId = mEt.getText().toString().trim();
                if (TextUtils.isEmpty(chatId) || chatId.length() < 5) {
                    ToastUtils.showResId(R.string.input_error);
                    return;
                }
                updateOrInsert(chatId);
                break;
            case R.id.tv_back:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * The progress dialog is built here, after the window is set up, so it exists before any
     * confirm click can start a request.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //设置Dialog全屏
        Dialog dialog = new Dialog(mContext, R.style.DialogFragmentTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_dialog_up_chat_id);
        dialog.setOnKeyListener(this);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null && getActivity() != null) {
            //消除黑色边角
            dialogWindow.setBackgroundDrawable(ContextCompat.getDrawable(mContext, android.R.color.transparent));
            //获取有效屏幕宽高度
            Rect rect = new Rect();
            ((Activity) mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            int top = rect.height();
            // The height follows the visible display frame, for example 2200 px; a frame of height
            // 0 falls back to MATCH_PARENT.
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, top == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : top);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.dimAmount = 0f; //去掉遮罩
            dialogWindow.setAttributes(lp);
        }
        mProgress = new LoadingDialog(mContext);
        mProgress.setCancelable(false);
        mProgress.setMessageFromResource(R.string.requesting);
        initView(dialog);
        return dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back is consumed without dismissing, so a request in flight cannot lose its dialog to
        // the hardware key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true; //拦截实体返回键
        }
        return false;
    }
}
