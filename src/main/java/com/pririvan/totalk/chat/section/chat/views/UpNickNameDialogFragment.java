/*
 * Shows a full-width dialog that edits either a remark for another user or the signed-in user's
 * own nickname, depending on whether an "id" argument was passed. showUpNickDialog adds at most
 * one instance under TAG. onAttach keeps the context. onCreateDialog builds the window and the
 * loading dialog, reads the id, then calls initView to prefill the field. On confirm, onClick
 * validates the text and either stores the remark locally or sends the nickname to the chat
 * server. Both paths post a "nick_name_change" event on LiveDataBus so listeners can refresh.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.common.utils.AppUserManager;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.LocalNameDao;
import com.pririvan.totalk.chat.common.db.entity.LocalNameEntity;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.util.SpringAnimUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.view.LoadingDialog;
import com.pririvan.totalk.vo.ImExtJsonVO;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMUserInfo;
import com.hyphenate.easeui.model.EaseEvent;
import com.hyphenate.util.EMLog;

import java.util.Locale;

public class UpNickNameDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {

  private static final String TAG = "UpNickNameDialogFragment";
  private EditText mEt;
  private LoadingDialog mProgress;
  private Context mContext;
  /**
   * Id of the user whose remark is being edited, read from the "id" argument in onCreateDialog;
   * null or empty means the dialog edits the current user's own nickname.
   */
  private String mTkId;

  /**
   * Needs mTkId to be set already, which is why onCreateDialog reads the arguments before calling
   * this.
   */
  private void initView(Dialog dialog) {
    SpringAnimUtils.showAnimation(dialog.findViewById(R.id.view));
    dialog.findViewById(R.id.btn_confire).setOnClickListener(this);
    dialog.findViewById(R.id.tv_back).setOnClickListener(this);
    mEt = dialog.findViewById(R.id.et_input_nickname);
    TextView title = dialog.findViewById(R.id.title_tv);
    if (!TextUtils.isEmpty(mTkId)) {
      // The title names the user by the stored nickname, or by the id when there is no user row or
      // no nickname. The field then starts with the saved remark if one exists, otherwise with
      // that same name. For example, id u1 with nickname Ann and remark Annie gives a title
      // showing Ann and a field holding Annie.
      mEt.setHint("Remark");
      String name = DatabaseManager.getInstance(mContext).getUserDao().getByUsername(mTkId) == null ? null
          : DatabaseManager.getInstance(mContext).getUserDao().getByUsername(mTkId).getNickname();
      if (TextUtils.isEmpty(name)) {
        name = mTkId;
      }
      title.setText(String.format(getString(R.string.up_user_nick_name_title), name));
      String rmkName = DatabaseManager.getInstance(mContext).getLocalName(mTkId);
      if (!TextUtils.isEmpty(rmkName)) {
        name = rmkName;
      }
      mEt.setText(name);
      // Puts the cursor after the prefilled text; name is never empty here because it falls back
      // to the non-empty id.
      mEt.setSelection(name.length());
    } else {
      // Own-nickname mode makes the extra text view visible, while remark mode leaves it
      // untouched.
      dialog.findViewById(R.id.up_nick_tv).setVisibility(View.VISIBLE);
      title.setText(R.string.up_my_nick_name_title);
      String nickname = DatabaseManager.getInstance(mContext).getCurrentUserNickname();
      if (!TextUtils.isEmpty(nickname)) {
        mEt.setText(nickname);
        mEt.setSelection(nickname.length());
      }
    }
  }

  public static void show(FragmentManager fragmentManager) {
    showUpNickDialog(fragmentManager, null);
  }

  public static void showUpNickDialog(FragmentManager fragmentManager, Bundle args) {
    if (fragmentManager == null) return;
    // Only one dialog can be open at a time: a fragment already registered under TAG blocks a
    // second add.
    if (fragmentManager.findFragmentByTag(TAG) != null) {
      return;
    }
    try {
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      DialogFragment fragment = new UpNickNameDialogFragment();
      if (args != null) {
        fragment.setArguments(args);
      }
      transaction.add(fragment, TAG);
      // commitAllowingStateLoss lets the add go through even after the host has saved its state,
      // but then the fragment is not restored; any failure is only logged.
      transaction.commitAllowingStateLoss();
    } catch (Exception e) {
      AppLog.error(TAG + ", " + e.getMessage());
    }
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // Used for database access and by onCreateDialog, which casts it to Activity, so the host must
    // be an activity.
    mContext = context;
  }

  @Override
  public void onClick(View v) {

    int id = v.getId();

    if (id == R.id.btn_confire) {
      String str = mEt.getText().toString().trim();
      // Blank or whitespace-only input closes the dialog without changing anything.
      if (TextUtils.isEmpty(str)) {
        dismiss();
      } else {
        // Every character is checked; a complete surrogate pair is a valid supplementary character.
        for (int i = 0; i < str.length(); i++) {
          char c = str.charAt(i);
          if (Character.isHighSurrogate(c) && i + 1 < str.length() && Character.isLowSurrogate(str.charAt(i + 1))) {
            i++;
            continue;
          }
          if (!AppUtils.isValidXmlChar(c)) {
            ToastUtils.showResId(R.string.input_error);
            return;
          }
        }
        // Remark mode stores the name only in the local table and skips the reserved-word checks
        // and the server call below.
        if (!TextUtils.isEmpty(mTkId)) {
          LocalNameDao dao = DatabaseManager.getInstance(mContext).getLocalNameDao();
          String rmkName = dao.getLocalName(mTkId);
          // Inserts when no remark exists yet and otherwise updates the existing one, so each user
          // keeps a single remark.
          if (TextUtils.isEmpty(rmkName)) {
            LocalNameEntity entity = new LocalNameEntity();
            entity.setUsername(mTkId);
            entity.setLocalName(str);
            dao.insert(entity);
          } else {
            dao.updateLocalName(mTkId, str);
          }
          EaseEvent event = EaseEvent.create("nick_name_change", EaseEvent.TYPE.CONTACT);
          event.message = str;
          LiveDataBus.getInstance().with("nick_name_change").postValue(event);
          dismiss();
          return;
        }

        // An own nickname may not use the reserved word checked here, compared case-insensitively.
        // It may not start the name, appear as a separate middle word, or end the name after a
        // space. With W standing for the word, "W fan", "my W club" and "my W" are rejected, while
        // "myW" passes because the last check needs a space before the word.
        if (str.toLowerCase(Locale.ROOT).startsWith("totalk")) {
          ToastUtils.showResId(R.string.input_error);
          return;
        }
        if (str.toLowerCase(Locale.ROOT).contains(" totalk ")) {
          ToastUtils.showResId(R.string.input_error);
          return;
        }
        if (str.toLowerCase(Locale.ROOT).endsWith("totalk")) {
          if (str.toLowerCase(Locale.ROOT).contains(" totalk")) {
            ToastUtils.showResId(R.string.input_error);
            return;
          }
        }

        // The loading dialog built in onCreateDialog stays up until one of the callbacks below
        // closes it.
        mProgress.show();

        // Sends the new nickname to the chat server; local state changes only in onSuccess.
        EMClient.getInstance().userInfoManager().updateOwnInfoByAttribute(EMUserInfo.EMUserInfoType.NICKNAME, str, new EMValueCallBack<String>() {
          @Override
          public void onSuccess(String value) {
            EMLog.i(TAG, "fetchUserInfoById :" + value);
            ToastUtils.showResId(R.string.demo_offline_nickname_update_success);
            // Once the server accepts the name, this updates the local user record. When an IM id
            // is configured, it also updates the server-side extension JSON holding gender and
            // nickname.
            AppUserManager.getInstance().setNickname(str);
            if (!TextUtils.isEmpty(AppConfig.getInstance().getImId())) {
              ImExtJsonVO jsonVO = new ImExtJsonVO();
              jsonVO.setGender(AppConfig.getInstance().getGender());
              jsonVO.setNickName(str);
              String json = JSON.toJSONString(jsonVO);
              ApiHelper.updateChatExt(AppConfig.getInstance().getImId(),
                  json, null);
            }
            // send refresh contact item
            EaseEvent event = EaseEvent.create("nick_name_change", EaseEvent.TYPE.CONTACT);
            event.message = str;
            LiveDataBus.getInstance().with("nick_name_change").postValue(event);
            mProgress.dismiss();
            dismiss();
          }

          @Override
          public void onError(int error, String errorMsg) {
            AppLog.debug("fetchUserInfoById  error:" + error + " errorMsg:" + errorMsg);
            // On failure nothing local changes; the dialog closes after the message.
            ToastUtils.showResId(R.string.demo_offline_nickname_update_failed);
            mProgress.dismiss();
            dismiss();
          }
        });

      }


    } else if (id == R.id.tv_back) {
      dismiss();

    }
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = new Dialog(mContext, R.style.DialogFragmentTheme);

    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.fragment_dialog_up_nick_name);
    dialog.setOnKeyListener(this);

    // set style
    Window window = dialog.getWindow();
    // Gives the window a transparent background and full width. Its height equals the host
    // window's visible display frame, or MATCH_PARENT when that height is 0. A dimAmount of 0
    // leaves the content behind undimmed.
    if (window != null && getActivity() != null) {
      window.setBackgroundDrawable(ContextCompat.getDrawable(mContext, android.R.color.transparent));
      Rect rect = new Rect();
      Window window1 = ((Activity) mContext).getWindow();
      View decorView = window1.getDecorView();
      decorView.getWindowVisibleDisplayFrame(rect);
      int statusBarHeight = rect.height();
      int heightPixels = statusBarHeight == 0 ? WindowManager.LayoutParams.MATCH_PARENT : statusBarHeight;
      window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, heightPixels);
      WindowManager.LayoutParams windowParams = window.getAttributes();
      windowParams.dimAmount = 0.0f;
      window.setAttributes(windowParams);
    }
    // Created before initView and before any click, since onClick shows it; the user cannot cancel
    // it.
    mProgress = new LoadingDialog(mContext);
    mProgress.setCancelable(false);
    mProgress.setMessageFromResource(R.string.requesting);
    if (getArguments() != null) {
      mTkId = getArguments().getString("id");
    }
    initView(dialog);
    return dialog;
  }


  @Override
  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    // Returning true for the back key consumes it, so the dialog closes only through its buttons;
    // other keys pass through.
    return keyCode == KeyEvent.KEYCODE_BACK;
  }
}
