/*
 * Modal dialog that lets the user edit, forward or reply to one chat message, chosen by the TYPE
 * argument: "0" edit, "1" forward, "2" reply. show adds the fragment with a bundle holding TYPE
 * and MSG_ID and, for forwarding, the target conversation id and chat type. onCreateDialog
 * inflates the layout, and initView loads the message, fills the header and starts a keyboard
 * listener that pads the layout. On OK, edit and reply hand the text to the EditMsgListener, while
 * forward builds and sends a new message itself after a short delay. Closing goes through
 * dismissDialog, which also resets the native ad shown in the dialog.
 */
package com.pririvan.totalk.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.beltanex.base.TurkeyMagic;
import com.pririvan.tkmob.core.util.TkMobUtils;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.manager.ChatMessageManager;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.KeyboardUtils;
import com.pririvan.totalk.util.SpringAnimUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.manager.EaseAtMessageHelper;
import com.hyphenate.easeui.modules.chat.EaseInputEditText;
import com.hyphenate.easeui.modules.chat.presenter.EaseHandleMessagePresenterImpl;
import com.hyphenate.easeui.ui.Base64;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseSmileUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.CircleTextImageView;

public class EditMsgDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {
    private static final String TAG = "EditMsgDialogFragment";
    /**
     * Set in onAttach; activity is the same object cast, used for the keyboard listener and the
     * window position.
     */
    private Context mContext;
    private Activity activity;
    private EMMessage mEMMessage;
    private View mAnimContainer;
    /**
     * Decoded text of the message, or the bracketed image description; the edit branch of onClick
     * compares the new text with it to skip unchanged edits.
     */
    private String mContent;
    /**
     * Mode from the TYPE argument; empty when absent, which matches no switch case.
     */
    private String mType;
    private EditMsgListener mEditMsgDialogListener;
    private EaseInputEditText mEdit;
    /**
     * Argument keys read in initView and onClick; FORWARD_MSG_TYPE must hold an EMMessage.ChatType
     * as a Serializable.
     */
    public static final String TYPE = "type";
    public static final String MSG_ID = "msg_id";
    public static final String FORWARD_CONVERSATION_ID = "conversationId";
    public static final String FORWARD_MSG_TYPE = "msg_type";
    private Dialog mDialog;

    /**
     * Returned by the register call and kept so onDestroy can remove the same listener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

    /**
     * Callbacks for edit and reply; the forward mode does not use it.
     */
    public interface EditMsgListener {
        void edit(EMMessage emMessage, String content);

        void reply(String content, String messageId);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        // The host context must be an Activity, otherwise this cast throws.
        activity = (Activity) context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener from initView so it no longer pads a destroyed layout.
        KeyboardUtils.Companion.unregisterSoftInputChangedListener(activity, mOnGlobalLayoutListener);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialog = new Dialog(mContext, R.style.EditMsgDialogFragmentTheme);
        final Bundle bundle = getArguments();
        // Without arguments nothing can be shown, so the fragment dismisses itself and returns the
        // bare dialog; mDialog is already assigned, which dismiss needs for its focus lookup.
        if (bundle == null) {
            dismiss();
            return mDialog;
        }
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_edit_msg_layout);
        // The key listener is onKey below, which swallows Back.
        mDialog.setOnKeyListener(this);
        Window window = mDialog.getWindow();
        if (window != null) {
            // Transparent window background, so only the layout content is drawn.
            window.setBackgroundDrawable(ContextCompat.getDrawable(mContext, android.R.color.transparent));
        }
        initView(mDialog, bundle);
        return mDialog;
    }

    private void initView(Dialog dialog, Bundle bundle) {
        if (bundle == null) {
            dismissDialog();
            return;
        }
        mAnimContainer = dialog.findViewById(R.id.anim_container);
        View layout_parent = dialog.findViewById(R.id.layout_parent);
        mType = bundle.getString(TYPE, "");
        // The callback receives the keyboard height, and anything above 10 counts as open. Edit
        // mode pads by half the height, other modes by the height plus 30: a height of 800 gives
        // 400 or 830, and 10 or less removes the padding.
        mOnGlobalLayoutListener = KeyboardUtils.Companion.registerSoftInputChangedListener(activity, height -> {
            AppLog.debug("registerSoftInputChangedListener: " + height);
            final int[] location1 = {0, 0};
            activity.getWindow().getDecorView().getLocationOnScreen(location1);
            final int[] location = {0, 0};
            dialog.getWindow().getDecorView().getLocationOnScreen(location);

            if (height > 10) {
                layout_parent.setPadding(0, 0, 0, TextUtils.equals("0", mType) ? height / 2 : height + 30 );
            } else {
                layout_parent.setPadding(0, 0, 0, 0);
            }
        });

        String msgId = bundle.getString(MSG_ID, "");
        // Looks the message up by MSG_ID; an unknown or empty id closes the dialog before any view
        // is filled.
        mEMMessage = EMClient.getInstance().chatManager().getMessage(msgId);
        if (mEMMessage == null) {
            dismissDialog();
            return;
        }
        mContent = EaseCommonUtils.decodeMsg(mContext, mEMMessage);

        // Messages flagged as HTTP images show their description in brackets, e.g. [cat], or the
        // generic expression label when there is none.
        if (mEMMessage.getBooleanAttribute("em_is_http_img", false)) {
            String imgDescription = mEMMessage.getStringAttribute("em_is_http_img_description", "");
            if (TextUtils.isEmpty(imgDescription)) {
                mContent = getString(R.string.expression);
            } else {
                mContent = "[" + imgDescription + "]";
            }
        }

        FrameLayout ad_layout = dialog.findViewById(R.id.ad_layout);
        // The assignment records in LocalNativeAdManager whether an ad was placed, so
        // dismissDialog knows to clear and reload it; the frame is hidden when none was shown.
        ad_layout.setVisibility((LocalNativeAdManager.isShowingDialog = LocalNativeAdManager.displayAd(ad_layout))
                ? View.VISIBLE : View.GONE);

        TextView title = dialog.findViewById(R.id.title);
        CircleTextImageView avatar = dialog.findViewById(R.id.avatar);
        TextView name = dialog.findViewById(R.id.name);
        TextView content = dialog.findViewById(R.id.content);
        mEdit = (EaseInputEditText) dialog.findViewById(R.id.edit);
        String user = null;
        // An unmatched mType leaves the default title and a null user for the avatar and name.
        switch (mType) {
            case "0": {
                title.setText(R.string.action_edit);
                content.setVisibility(View.GONE);
                mEdit.setText(mContent);
                mEdit.setText(EaseSmileUtils.getSmiledText(mContext, EaseCommonUtils.getMessageDigest(mEMMessage, mContext)));
                mEdit.setFocusable(true);
                user = DatabaseManager.getInstance(mContext).getUserNickname(mEMMessage.getFrom());
                break;
            }

            case "1": {
                title.setText(R.string.action_forward);
                content.setVisibility(View.VISIBLE);
                content.setText(EaseSmileUtils.getSmiledText(mContext, EaseCommonUtils.getMessageDigest(mEMMessage, mContext)));
                // Forward shows the target conversation's nickname, while edit and reply show the
                // sender's.
                user = DatabaseManager.getInstance(mContext).getUserNickname(getArguments().getString(FORWARD_CONVERSATION_ID));
                break;
            }

            case "2": {
                title.setText(R.string.action_reply);
                content.setVisibility(View.VISIBLE);
                content.setText(EaseSmileUtils.getSmiledText(mContext, EaseCommonUtils.getMessageDigest(mEMMessage, mContext)));
                user = DatabaseManager.getInstance(mContext).getUserNickname(mEMMessage.getFrom());
                break;
            }
            default:
                break;
        }

        EaseUserUtils.showUserAvatar(mContext, user, avatar);
        name.setText(user);

        dialog.findViewById(R.id.cancel_tv).setOnClickListener(this);
        dialog.findViewById(R.id.ok_tv).setOnClickListener(this);

        SpringAnimUtils.showAnimation(mAnimContainer);
    }

    public static EditMsgDialogFragment show(FragmentManager fragmentManager, Bundle bundle) {
        // Returns null, and shows nothing, when either argument is null, a dialog with TAG is
        // already attached, or the transaction throws.
        if ((fragmentManager == null) || bundle == null) {
            return null;
        }
        // This tag check keeps a second tap from stacking a duplicate dialog.
        if (fragmentManager.findFragmentByTag(TAG) != null) {
            return null;
        }
        try {
            FragmentTransaction mFts = fragmentManager.beginTransaction();
            EditMsgDialogFragment editFriendDialogFragment = new EditMsgDialogFragment();
            editFriendDialogFragment.setArguments(bundle);
            mFts.add(editFriendDialogFragment, TAG);
            // commitAllowingStateLoss lets the add go through even after the host has saved its
            // state; the dialog is then not restored with that state.
            mFts.commitAllowingStateLoss();
            return editFriendDialogFragment;
        } catch (Exception e) {
            AppLog.error(TAG + ", " + e.getMessage());
            return null;
        }
    }

    @Override
    public void dismiss() {
        // hide keyboard
        View view = mDialog.getCurrentFocus();
        // The keyboard is hidden first when the focused view is a TextView, such as an edit field.
        if (view instanceof TextView) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        super.dismiss();
    }

    public void setEditMsgDialogListener(EditMsgListener editFriendDialogListener) {
        mEditMsgDialogListener = editFriendDialogListener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_tv: {
                dismissDialog();
                break;
            }

            case R.id.ok_tv: {
                // Trimmed, so whitespace-only input counts as empty and is rejected in edit and
                // reply modes.
                String msg = mEdit.getText().toString().trim();
                if ("0".equals(mType)) {
                    if (TextUtils.isEmpty(msg)) {
                        ToastUtils.showResId(R.string.input_error);
                        return;
                    }
                    // An unchanged edit closes without calling the listener.
                    if (!TextUtils.equals(mContent, msg)) {
                        if (mEditMsgDialogListener != null) {
                            mEditMsgDialogListener.edit(mEMMessage, msg);
                        }
                    }
                    dismissDialog();
                } else if ("1".equals(mType)) {

                    final Bundle arguments = getArguments();
                    if (arguments == null) {
                        return;
                    }
                    final EMMessage.ChatType type = (EMMessage.ChatType) arguments.getSerializable(FORWARD_MSG_TYPE);
                    final String conversationId = arguments.getString(FORWARD_CONVERSATION_ID);
                    // Marks read with the target conversation and the original MSG_ID before any
                    // sending, and does so even when the text is empty and nothing is sent.
                    ChatMessageManager.markRead(mContext, conversationId, type,
                            arguments.getString(MSG_ID, ""));
                    if (!TextUtils.isEmpty(msg)) {

                        EMMessage emMessage = null;
                        // Group text containing an @mention is sent as plain text with an
                        // em_at_list attribute; every other case takes the encoded path below.
                        if (EaseAtMessageHelper.get().containsAtUsername(msg) && type == EMMessage.ChatType.GroupChat) {
                            emMessage = EMMessage.createTxtSendMessage(msg, conversationId);
                            emMessage.setChatType(EMMessage.ChatType.GroupChat);
                            EMGroup group = EMClient.getInstance().groupManager().getGroup(conversationId);
                            // Only when the current user owns the group and the text mentions
                            // everyone is em_at_list set to "ALL"; otherwise it is a JSON array of
                            // the usernames found in the text.
                            if (EMClient.getInstance().getCurrentUser().equals(group.getOwner())
                                    && EaseAtMessageHelper.get().containsAtAll(msg)) {
                                emMessage.setAttribute("em_at_list", "ALL");
                            } else {
                                emMessage.setAttribute("em_at_list",
                                        EaseAtMessageHelper.get().atListToJsonArray(EaseAtMessageHelper.get().getAtMessageUsernames(msg)));
                            }
                        } else {
                            String imNumber = EMClient.getInstance().getCurrentUser();
                            // The text is Base64-encoded, then passed with the current user's id
                            // to TurkeyMagic.func0x01, and the result becomes the message body.
                            String mCipher = TurkeyMagic.func0x01(Base64.encode(msg.getBytes()), imNumber);
                            emMessage = EMMessage.createTxtSendMessage(mCipher, conversationId);
                            emMessage.setAttribute("encoded", true);
                            emMessage.setAttribute("ver", EaseHandleMessagePresenterImpl.MSG_VER_1);
                            // Chat type follows FORWARD_MSG_TYPE; any value other than GroupChat,
                            // null included, becomes a one-to-one chat.
                            if (type == EMMessage.ChatType.GroupChat) {
                                emMessage.setChatType(EMMessage.ChatType.GroupChat);
                            } else {
                                emMessage.setChatType(EMMessage.ChatType.Chat);
                            }
                        }
                        final EMMessage finalEmMessage = emMessage;
                        // Sending and closing both wait 700 ms and run together in the delayed
                        // task.
                        TkMobUtils.runDelayed(() -> {
                            EaseIM.getInstance().sendMessage(finalEmMessage);
                            dismissDialog();
                        }, 700L);
                    } else {
                        // An empty forward note sends nothing and just closes.
                        dismissDialog();
                    }
                } else if ("2".equals(mType)) {
                    if (TextUtils.isEmpty(msg)) {
                        ToastUtils.showResId(R.string.input_error);
                        return;
                    }
                    if (mEditMsgDialogListener != null) {
                        // Passes the trimmed text and the original message id; this fragment sends
                        // nothing itself for a reply.
                        mEditMsgDialogListener.reply(msg, mEMMessage.getMsgId());
                    }
                    dismissDialog();
                }
            }
        }
    }

    private void dismissDialog() {
        // If this dialog's ad was shown, it is cleared and a new one loaded before closing.
        if (LocalNativeAdManager.isShowingDialog) {
            LocalNativeAdManager.clearAndReload();
        }
        dismiss();
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Returns true for Back on both key down and key up, so Back never closes the dialog;
        // other keys are left to the default handling.
        return (keyCode == KeyEvent.KEYCODE_BACK);
    }
}
