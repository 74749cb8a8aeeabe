/*
 * Shows a single-field dialog that edits one of four AppConfig settings, chosen by the string
 * under TYPE_2 in the arguments: a command line, a max-token count, a temperature or an API key.
 * initView prefills the field from AppConfig and masks a stored key. onClick validates the value,
 * writes it back, posts an "open_ai_change" event on LiveDataBus and closes. The masking in
 * initView and the comparison in onClick must build the same pattern, or confirming an untouched
 * masked key would overwrite the stored one.
 */
package com.pririvan.totalk.chat.section.chat.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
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

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.common.livedatas.LiveDataBus;
import com.pririvan.totalk.util.SpringAnimUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.AppLog;
import com.hyphenate.easeui.model.EaseEvent;

public class UpOpenAIKeyDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {

  private static final String TAG = "UpOpenAIKeyDialogFragment";
  private EditText mEt;
  private Context mContext;
  /**
   * Argument key whose value must be one of the four *_TYPE constants below.
   */
  public static final String TYPE_2 = "type";
  public static final String COMMAND_LINE_TYPE = "command_line_type";
  public static final String MAX_TOKENS_TYPE = "max_tokens_type";
  public static final String API_KEY_TYPE = "api_key_type";
  public static final String TEMPERATURE_TYPE = "temperature_type";

  private void initView(Dialog dialog) {
    SpringAnimUtils.showAnimation(dialog.findViewById(R.id.view));
    dialog.findViewById(R.id.btn_confire).setOnClickListener(this);
    dialog.findViewById(R.id.tv_back).setOnClickListener(this);
    mEt = dialog.findViewById(R.id.et_input_nickname);
    TextView title = dialog.findViewById(R.id.title_tv);
    TextView titleDesc = dialog.findViewById(R.id.up_nick_tv);
    // Title and description start hidden and are shown only for the API key type.
    mEt.setHint("");
    title.setVisibility(View.GONE);
    titleDesc.setVisibility(View.GONE);
    if (getArguments() != null) {
      String type = getArguments().getString(TYPE_2);
      switch (type) {
        case COMMAND_LINE_TYPE:
          mEt.setText(AppConfig.getInstance().getCommandLine());
          break;
        case MAX_TOKENS_TYPE:
          // The number types switch the keyboard to digits, and the hint states the inclusive
          // range that onClick enforces.
          mEt.setHint("Please enter a number between 200 and 2600");
          mEt.setInputType(InputType.TYPE_CLASS_NUMBER );
          mEt.setText(AppConfig.getInstance().getMaxTokens());
          break;
        case TEMPERATURE_TYPE:
          mEt.setHint("Please enter a number between 0 and 20");
          mEt.setInputType(InputType.TYPE_CLASS_NUMBER );
          mEt.setText(AppConfig.getInstance().getTemperature());
          break;
        case API_KEY_TYPE:
          title.setVisibility(View.VISIBLE);
          titleDesc.setVisibility(View.VISIBLE);
          title.setText(R.string.enter_your_openai_key);
          mEt.setHint(R.string.enter_your_openai_key);
          titleDesc.setText(R.string.openai_key_desc);
          String apiKey = AppConfig.getInstance().getOpenAiKey();
          if (!TextUtils.isEmpty(apiKey)) {
            // Keys longer than 6 characters are shown as the first 3, five asterisks and the last
            // 3, so a 10-character key abcdefghij appears as abc*****hij. Shorter keys are shown
            // in full.
            if (apiKey.length() > 6) {
              apiKey = apiKey.substring(0, 3) + "*****" + apiKey.substring(apiKey.length() - 3);
              mEt.setText(apiKey);
            } else {
              mEt.setText(apiKey);
            }
          }
          break;
      }
      mEt.setSelection(mEt.getText().length());
    }
  }

  public static void show(FragmentManager fragmentManager, Bundle args) {
    showUpNickDialog(fragmentManager, args);
  }

  public static void showUpNickDialog(FragmentManager fragmentManager, Bundle args) {
    if (fragmentManager == null) return;
    // Arguments are required here, because without TYPE_2 the dialog cannot tell which setting to
    // edit.
    if (args == null) return;
    if (fragmentManager.findFragmentByTag(TAG) != null) {
      return;
    }
    try {
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      DialogFragment fragment = new UpOpenAIKeyDialogFragment();
      fragment.setArguments(args);
      transaction.add(fragment, TAG);
      transaction.commitAllowingStateLoss();
    } catch (Exception e) {
      AppLog.error(TAG + ", " + e.getMessage());
    }
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    mContext = context;
  }

  /**
   * Maps any text Integer.parseInt rejects, such as letters, an empty string or a value past the
   * int range, to -1, which is below every lower bound checked in onClick.
   */
  private static int parseIntOrMinusOne(String s) {
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  @Override
  public void onClick(View v) {

    int id = v.getId();

    if (id == R.id.btn_confire) {
      // Not trimmed, so spaces stay in a saved command line or key and make a number fail to
      // parse.
      String str = mEt.getText().toString();
      // the API key must not end up in the log
      boolean isApiKey = getArguments() != null && API_KEY_TYPE.equals(getArguments().getString(TYPE_2));
      AppLog.debug("str: " + (isApiKey ? "*****" : str));
      if (getArguments() != null) {
        String type = getArguments().getString(TYPE_2);
        switch (type) {
          case COMMAND_LINE_TYPE:
            // The command line is saved as typed, even when empty.
            AppConfig.getInstance().setCommandLine(str);
            break;
          case MAX_TOKENS_TYPE:
            if (TextUtils.isEmpty(str)) {
              ToastUtils.showResId(R.string.input_error);
              return;
            }
            // The range 200 to 2600 is inclusive. Digit strings beyond the int range are out of range.
            if ((parseIntOrMinusOne(str) < 200) || (parseIntOrMinusOne(str) > 2600)) {
              ToastUtils.showShort("Please enter a number between 200 and 2600");
              return;
            }
            AppConfig.getInstance().setMaxTokens(str);
            break;
          case TEMPERATURE_TYPE:
            if (TextUtils.isEmpty(str)) {
              ToastUtils.showResId(R.string.input_error);
              return;
            }
            // Inclusive 0 to 20: 20 is saved, while 21, -1 and non-numeric text are rejected.
            if ((parseIntOrMinusOne(str) < 0) || (parseIntOrMinusOne(str) > 20)) {
              ToastUtils.showShort("Please enter a number between 0 and 20");
              return;
            }
            AppConfig.getInstance().setTemperature(str);
            break;
          case API_KEY_TYPE:
            String savedKey = AppConfig.getInstance().getOpenAiKey();
            // Saves only when the text differs from the masked form of the stored key, so
            // confirming the untouched field keeps the stored key. With abcdefghij stored,
            // submitting abc*****hij changes nothing and any other text replaces it. Keys of 6
            // characters or fewer were shown unmasked and are simply saved again.
            if (savedKey == null || savedKey.length() <= 6
                || !str.equals(savedKey.substring(0, 3) + "*****" + savedKey.substring(savedKey.length() - 3))) {
              AppConfig.getInstance().setOpenAiKey(str);
            }
            break;
        }
      }
      // Posted for every confirmed type, even when nothing was saved.
      EaseEvent event = EaseEvent.create("open_ai_change", EaseEvent.TYPE.OPENAI);
      LiveDataBus.getInstance().with("open_ai_change").postValue(event);
      dismiss();
    } else if (id == R.id.tv_back) {
      dismiss();
    }
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = new Dialog(mContext, R.style.DialogFragmentTheme);

    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.fragment_dialog_up_open_ai);
    dialog.setOnKeyListener(this);

    // set style
    Window window = dialog.getWindow();
    // Gives the window a transparent background and full width, with a height equal to the host's
    // visible display frame, or MATCH_PARENT when that is 0; no dimming behind it.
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
    initView(dialog);
    return dialog;
  }


  @Override
  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    // Consumes the back key so only the buttons close the dialog.
    return keyCode == KeyEvent.KEYCODE_BACK;
  }
}
