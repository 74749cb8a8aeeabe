/*
 * Runs a dial screen in which key presses, paste, delete and clear edit a StringBuilder of digits,
 * and setDigits copies that builder into a read-only text field. Each text change restarts a
 * loader that queries with the current digits. The loader feeds a cursor-backed suggestion list
 * whose rows highlight where the digits match initials, full-pinyin T9 code or the number. The
 * floating button shows the keypad panel or, once it is visible, calls or pastes; scrolling the
 * suggestions hides the panel again. A tone generator created in onResume and released in onPause
 * plays DTMF feedback, and the host MainActivity is told when the screen shows and asked to hide
 * it after a call or an empty-spacer tap.
 */
package com.pririvan.totalk.ui.dial;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pririvan.totalk.R;
import com.pririvan.totalk.animation.FloatingActionButtonController;
import com.pririvan.totalk.animation.ViewAnimations;
import com.pririvan.totalk.database.DialpadLoader;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.util.PinyinUtils;
import com.pririvan.totalk.util.HighlightUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.view.DialpadView;

/**
 * Fragment for the dial
 */
public class DialpadFragment extends BaseFragment implements View.OnClickListener,
        DialpadView.OnDialpadKeyListener, View.OnLongClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, View.OnTouchListener {
    /**
     * Switches between the dial and call icons, so the icon always mirrors whether the keypad
     * panel is shown.
     */
    private FloatingActionButtonController mFabController;
    private View mDialpadPanel;
    private ListView mChooserListView;
    private DialpadChooserAdapter mAdapter;
    private View mViewDelete;
    /**
     * Display-only copy of mDigitsBuilder; the builder is the single source of truth and setDigits
     * pushes it here.
     */
    private EditText mDigitsText;
    private Animation mAnimSlideIn;
    private Animation mAnimSlideOut;
    // 是否第一次启动
    private boolean mFirstLaunch = true;
    // Digits Builder
    private StringBuilder mDigitsBuilder = new StringBuilder();
    // dial & call
    private Drawable mDrawableDial, mDrawableCall;
    // DTMF tones
    private boolean mDTMFToneEnabled;
    /**
     * Null while paused or when creation failed; every use checks for null under
     * mToneGeneratorLock, because onResume creates it, onPause releases it and playTone reads it.
     */
    private ToneGenerator mToneGenerator;
    private final Object mToneGeneratorLock = new Object();

    /**
     * Fires on every setText from setDigits, so the builder must already hold the new digits:
     * onCreateLoader reads it when loader 0 restarts and passes it as the query.
     */
    private TextWatcher mDigitsWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            LoaderManager.getInstance(DialpadFragment.this)
                    .restartLoader(0, null, DialpadFragment.this);
            if (!isDigitsEmpty()) {
                // Keeps the end of a long number in view; skipped when empty because there is
                // nothing to scroll to.
                mDigitsText.setSelection(mDigitsText.getText().length());
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * 隐藏dialpad panel
     */
    private void dialpadPanelHide() {
        // The slide-out animation is started before GONE is set so the panel still animates out.
        mDialpadPanel.startAnimation(mAnimSlideOut);
        if (mDialpadPanel.getVisibility() != View.GONE) {
            mDialpadPanel.setVisibility(View.GONE);
        }
        mFabController.updateIcon(mDrawableDial, "");
    }

    /**
     * 显示dialpad panel
     *
     * @param withAnim 是否显示动画
     */
    private void dialpadPanelShow(boolean withAnim) {
        // Callers pass false when restoring the panel silently (clearing, or hiding the fragment)
        // and true for a user-triggered reveal.
        if (withAnim) {
            mDialpadPanel.startAnimation(mAnimSlideIn);
        }
        if (mDialpadPanel.getVisibility() != View.VISIBLE) {
            mDialpadPanel.setVisibility(View.VISIBLE);
        }
        mFabController.updateIcon(mDrawableCall, "");
    }

    /**
     * 隐藏dialpad fragment
     */
    private void hideDialpadFragment() {
        // mContext is cast without a check; the instanceof guard only decides whether the host can
        // be asked to hide this fragment.
        Activity activity = (Activity) mContext;
        if (activity != null && (activity instanceof MainActivity)) {
            ((MainActivity) activity).hideDialpadFragment(true);
        }
    }

    /**
     * 判断digits为空
     */
    private boolean isDigitsEmpty() {
        return mDigitsBuilder.length() == 0;
    }

    /**
     * Touch-down origin on the suggestion list, used by isMoved; reset to 0 on ACTION_UP.
     */
    float mLastX = 0;
    float mLastY = 0;

    /**
     * 移动距离是否超过了限定值
     */
    private boolean isMoved(float x, float y) {
        float offX = Math.abs(mLastX - x);
        float offY = Math.abs(mLastY - y);
        // Straight-line distance in event coordinates; e.g. from (0,0) to (60,70) gives
        // sqrt(3600+4900) ≈ 92.2, which exceeds 90, so it counts as a move.
        double offset = Math.sqrt((offX * offX) + (offY * offY));
        return offset > 90;
    }

    /**
     * Accepts only digits and '+', walking by code point so surrogate pairs are tested as one
     * character; an empty string returns true, so callers must reject empty input themselves.
     */
    private boolean isPhoneNumber(CharSequence phoneNumber) {
        for (int i = 0, len = phoneNumber.length(); i < len; ) {
            int codePoint = Character.codePointAt(phoneNumber, i);
            if (!Character.isDigit(codePoint) && codePoint != '+') {
                return false;
            }
            i += Character.charCount(codePoint);
        }
        return true;
    }

    /**
     * 粘贴号码并设置digits
     */
    private void pasteFromClipboard() {
        ClipboardManager clipboard = (ClipboardManager) mContext
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
            // Only the first clip item is used, coerced to text so non-text clips such as URIs
            // still yield a string.
            CharSequence text = clip.getItemAt(0).coerceToText(mContext);
            if (!TextUtils.isEmpty(text)) {
                // Hyphens and spaces are stripped before validation, so "+1 23-45" becomes
                // "+12345" and passes, while "12a" fails and the paste is silently ignored.
                String phoneNumber = text.toString().replace("-", "").replace(" ", "");
                AppLog.debug("============ paste number:" + phoneNumber);

                if (!phoneNumber.isEmpty() && isPhoneNumber(phoneNumber)) {
                    // A valid paste replaces the whole builder rather than appending to what was
                    // typed.
                    mDigitsBuilder.delete(0, mDigitsBuilder.length());
                    mDigitsBuilder.append(phoneNumber);
                    setDigits();
                    ToastUtils.showResId(R.string.paste_success);
                }
            }
        }
    }

    /**
     * 播放DTMF音调
     */
    private void playTone(int tone) {
        // The flag is read from the system dialing-tone setting in onResume; silent and vibrate
        // ringer modes also suppress the tone.
        if (!mDTMFToneEnabled) {
            return;
        }

        AudioManager audioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                AppLog.warn("playTone: mToneGenerator == null, tone: " + tone);
                return;
            }

            // Plays the requested tone for 150 ms; the lock keeps onPause from releasing the
            // generator mid-call.
            mToneGenerator.startTone(tone, 150);
        }
    }

    /**
     * 删除数字
     */
    private void removeDigits(boolean isAll) {
        // Does nothing on an empty builder, so repeated deletes cannot underflow; isAll clears
        // everything, otherwise only the last character goes.
        int stringLength = mDigitsBuilder.length();
        if (stringLength > 0) {
            if (isAll) {
                mDigitsBuilder.delete(0, stringLength);
            } else {
                mDigitsBuilder.deleteCharAt(mDigitsBuilder.length() - 1);
            }
        }
    }

    /**
     * 设置digits
     */
    private void setDigits() {
        String digitsString = mDigitsBuilder.toString();
        // Empty digits disable the delete key and hide the suggestion list; any digits re-enable
        // and show them, so both views always track the builder.
        if (TextUtils.isEmpty(digitsString)) {
            mDigitsText.setText("");
            mViewDelete.setEnabled(false);
            if (mChooserListView.getVisibility() != View.GONE) {
                mChooserListView.setVisibility(View.GONE);
            }
        } else {
            mDigitsText.setText(digitsString);
            mViewDelete.setEnabled(true);
            if (mChooserListView.getVisibility() != View.VISIBLE) {
                mChooserListView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 呼叫指定号码
     */
    private void startCall(final String number) {
        // Numbers rejected by AppUtils.isDialableNumber only produce an error toast; a started
        // call also hides this fragment through the host activity.
        if (AppUtils.isDialableNumber(number)) {
            CallManager.getInstance().startCall(mContext, number);
            hideDialpadFragment();
        } else {
            ToastUtils.showResId(R.string.mobile_is_error);
        }

    }

    /**
     * Caches the two row text views in the row's tag so bindView avoids repeated lookups.
     */
    private static class DialpadChooserViewHolder {
        TextView nameText;
        TextView numberText;

        DialpadChooserViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.text_name);
            numberText = (TextView) view.findViewById(R.id.text_number);
        }
    }

    private class DialpadChooserAdapter extends CursorAdapter {
        private LayoutInflater inflater;

        DialpadChooserAdapter(Context context) {
            // Starts with no cursor; rows appear once onLoadFinished swaps in the loader's cursor.
            super(context, null, true);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * 新建Item
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(R.layout.item_list_chooser, parent, false);
            DialpadChooserViewHolder holder = new DialpadChooserViewHolder(view);
            view.setTag(holder);
            return view;
        }

        /**
         * 绑定View数据
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            DialpadChooserViewHolder holder = (DialpadChooserViewHolder) view.getTag();
            // 数据
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
            // 特殊条目只显示名称
            if (id == -2 || id == -4) {
                holder.nameText.setText(displayName);
                holder.numberText.setVisibility(View.GONE);
                return;
            }

            holder.numberText.setVisibility(View.VISIBLE);

            String number = cursor.getString(cursor.getColumnIndex("number"));
            String jpNum = cursor.getString(cursor.getColumnIndex("jp_num"));
            String qpNum = cursor.getString(cursor.getColumnIndex("qp_num"));

            Spanned dispName = null;
            Spanned dispNumber = null;
            String digits = mDigitsBuilder.toString();

            // Matches are tried in a fixed order, first-letter pinyin code, then full-pinyin code,
            // then the raw number; only the first matching branch gets highlighting.
            if (jpNum.contains(digits)) {
                int position = jpNum.indexOf(digits);
                if (position < 0) {
                    dispName = new SpannableString(displayName);
                } else {
                    // The index found in jpNum is used directly as the character offset in
                    // displayName.
                    dispName = HighlightUtils.highlightAt(displayName, digits, position);
                }
                dispNumber = Html.fromHtml(number);
            } else if (qpNum.contains(digits)) {
                // 根据T9键盘匹配字符位置
                int len = displayName.length();
                // Finds the shortest name prefix [0,i) whose full-pinyin T9 code contains the
                // digits, then scans j down from i-1 to find the shortest tail [j,i) that still
                // matches and highlights those characters; e.g. if the first two characters form
                // the first matching prefix and the second character alone matches, j=1 and only
                // that character is lit.
                for (int i = 1; i <= len; i++) {
                    String p = displayName.substring(0, i);
                    if (PinyinUtils.getT9Code(PinyinUtils.getQuanPin(p)).contains(digits)) {
                        for (int j = i - 1; j >= 0; j--) {
                            if (PinyinUtils.getT9Code(PinyinUtils
                                    .getQuanPin(displayName.substring(j, i))).contains(digits)) {
                                dispName = HighlightUtils.highlightRange(displayName, j, i);
                                break;
                            }
                        }
                        // Stops at the first matching prefix, whether or not the inner scan set
                        // dispName; the null check below falls back to plain text.
                        break;
                    }
                }
                if (dispName == null) {
                    dispName = new SpannableString(displayName);
                }
                dispNumber = Html.fromHtml(number);
            } else if (number.contains(digits)) {
                int position = number.indexOf(digits);
                if (position < 0) {
                    dispNumber = Html.fromHtml(number);
                } else {
                    dispNumber = HighlightUtils.highlightAt(number, digits, position);
                }
                dispName = new SpannableString(displayName);
            } else {
                dispName = new SpannableString(displayName);
                dispNumber = Html.fromHtml(number);
            }

            holder.nameText.setText(dispName);
            holder.numberText.setText(dispNumber);
        }

    }

    /**
     * 清空dialpad
     */
    public void clearDialpad() {
        // Resets to the state the screen opens in: empty digits, hidden list, panel visible
        // without animation.
        removeDigits(true);
        setDigits();
        dialpadPanelShow(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fab_call) {
            // The FAB has two roles: with the panel visible it pastes when nothing is typed or
            // calls the typed digits, and with the panel hidden it only brings the panel back.
            if (mDialpadPanel.getVisibility() == View.VISIBLE) {
                if (isDigitsEmpty()) {
                    pasteFromClipboard();
                } else {
                    startCall(mDigitsBuilder.toString());
                }
            } else {
                dialpadPanelShow(true);
            }
        } else if (id == R.id.dial_delete) {
            removeDigits(false);
            setDigits();
        }
    }

    /**
     * 创建 CursorLoader
     */
    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Built fresh on each restartLoader so the query always uses the digits at the time of the
        // text change.
        return new DialpadLoader(mContext, mDigitsBuilder.toString());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_dialpad, container, false);

        // FAB
        View fabContainer = fragmentView.findViewById(R.id.fab_container);
        ImageButton fabCall = fragmentView.findViewById(R.id.fab_call);
        fabCall.setOnClickListener(this);
        // mContext must be an Activity here, as the controller needs one.
        mFabController = new FloatingActionButtonController((Activity) mContext,
                fabContainer, fabCall);

        // Dialpad panel & Dialpad view
        mDialpadPanel = fragmentView.findViewById(R.id.panel_dialpad);
        DialpadView dialpadView = fragmentView.findViewById(R.id.dialpad_view);
        dialpadView.setOnDialpadClickListener(this);

        // Digits text (hide cursor)
        mDigitsText = (EditText) fragmentView.findViewById(R.id.text_digits);
        mDigitsText.addTextChangedListener(mDigitsWatcher);
        // Non-focusable, cursorless field: the soft keyboard never edits it, and input arrives
        // only through the keypad, paste and delete.
        mDigitsText.setCursorVisible(false);
        mDigitsText.setFocusable(false);
        // Forced left-to-right so numbers such as "+123" keep their order in right-to-left
        // locales.
        mDigitsText.setTextDirection(View.TEXT_DIRECTION_LTR);

        // Dial delete
        mViewDelete = fragmentView.findViewById(R.id.dial_delete);
        mViewDelete.setOnClickListener(this);
        mViewDelete.setOnLongClickListener(this);

        // ChooserListView
        mChooserListView = (ListView) fragmentView.findViewById(R.id.list_dialpad_chooser);
        mAdapter = new DialpadChooserAdapter(mContext);
        mChooserListView.setAdapter(mAdapter);
        // The list and the spacer share onTouch, which tells them apart by view id.
        mChooserListView.setOnTouchListener(this);
        mChooserListView.setOnItemClickListener(this);

        // Anim
        mAnimSlideIn = AnimationUtils.loadAnimation(mContext, R.anim.dialpad_slide_in_bottom);
        mAnimSlideOut = AnimationUtils.loadAnimation(mContext, R.anim.dialpad_slide_out_bottom);
        mAnimSlideIn.setInterpolator(ViewAnimations.decelerateInterpolator);
        mAnimSlideOut.setInterpolator(ViewAnimations.accelerateInterpolator);

        // FAB icon
        Resources resources = mContext.getResources();
        mDrawableDial = resources.getDrawable(R.drawable.ic_fab_dial);
        mDrawableCall = resources.getDrawable(R.drawable.ic_fab_call);

        // Spacer
        View spacer = fragmentView.findViewById(R.id.spacer);
        spacer.setOnTouchListener(this);

        return fragmentView;
    }

    @Override
    public void onDialpadKeyClick(View view, String key, int tone) {
        // Appends before setDigits so the loader restarted by the text watcher sees the new key.
        mDigitsBuilder.append(key);
        playTone(tone);
        setDigits();
    }

    /**
     * 长按 "#" 粘贴号码，长按 "0" 输入“+”
     */
    @Override
    public void onDialpadKeyLongClick(View view, String key) {
        // Long-press '#' pastes a number and long-press '0' appends '+'; other keys are ignored.
        if ("#".equals(key)) {
            pasteFromClipboard();
        } else if ("0".equals(key)) {
            // 插入+号时，不播放DTMF音调
            mDigitsBuilder.append("+");
            setDigits();
        }
    }

    /**
     * 从主界面切换过来后调用(show <-> hide)
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Assumes the host is MainActivity; returns early when there is no context.
        MainActivity mainActivity = (MainActivity) mContext;
        if (mainActivity == null) {
            return;
        }

        // FAB 显示动画
        if (!hidden) {
            // Hides the FAB at once and shows it after 400 ms, so it animates in after the
            // fragment transition.
            mFabController.setVisible(false);
            mFabController.showWithDelay(400);
            mainActivity.onDialpadShown();
        }

        // FAB隐藏 or Panel隐藏
        if (hidden) {
            mFabController.hide();
            // Restores the panel without animation while hidden, so it is already open the next
            // time the screen shows.
            dialpadPanelShow(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter's item is its cursor moved to this position, so column reads refer to the
        // tapped row.
        Cursor cursor = (Cursor) mAdapter.getItem(position);

        int itemId = cursor.getInt(cursor.getColumnIndex("_id"));
        if (itemId == -2) {
            // Special rows start contact creation or editing with the current digits prefilled;
            // normal rows dial their own number, not the typed digits.
            AppUtils.insertContact(mContext, mDigitsBuilder.toString());
        } else if (itemId == -4) {
            AppUtils.insertContactEdit(mContext, null, mDigitsBuilder.toString());
        } else {// 呼叫指定号码
            String number = cursor.getString(cursor.getColumnIndex("number"));
            startCall(number);
        }
    }

    /**
     * 释放Cursor
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> cursorLoader) {
        if (mAdapter != null) {
            // The loader owns its cursors, so swapCursor is used because it detaches the old
            // cursor without closing it.
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int id = view.getId();
        // Long-pressing delete clears all digits; returning true consumes the press so no click
        // follows.
        if (id == R.id.dial_delete) {
            removeDigits(true);
            setDigits();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the generator so it is not held while paused; setting it to null makes playTone
        // skip until onResume creates a new one.
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator != null) {
                mToneGenerator.release();
                mToneGenerator = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mFirstLaunch) {
            // Runs the show logic once on first resume, when no hidden-state change is delivered.
            onHiddenChanged(false);
        }
        mFirstLaunch = false;

        // A missing setting defaults to 1, so tones are on unless the user turned them off.
        mDTMFToneEnabled = Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;

        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                // ToneGenerator creation can fail; the fragment then runs silently and playTone
                // just logs a warning.
                try {
                    // 启动音调发生器(可以理解为实例化)
                    mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                } catch (Exception e) {
                    AppLog.warn("Exception caught while creating local tone generator: " + e);
                    mToneGenerator = null;
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        if (id == R.id.spacer) {
            // A spacer tap closes the fragment only when nothing is typed; with digits present the
            // touch passes through so input is not lost.
            if (isDigitsEmpty()) {
                hideDialpadFragment();// 关闭DialpadFragment
                return true;
            }
            return false;
        } else if (id != R.id.list_dialpad_chooser) {
            return false;
        }

        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
                mLastX = 0;
                mLastY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Hiding needs a drag of more than 90 px from the down point, at least one
                // suggestion row and a visible panel; returning true consumes that move.
                if (isMoved(x, y) && mAdapter.getCount() > 0
                        && mDialpadPanel.getVisibility() == View.VISIBLE) {
                    dialpadPanelHide(); // 隐藏dialpad panel
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * 更新列表数据
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> cursorLoader, Cursor cursor) {
        if (mAdapter != null) {
            // Each finished load replaces the rows, so the list always reflects the latest digits
            // query.
            mAdapter.swapCursor(cursor);
        }
    }
}
