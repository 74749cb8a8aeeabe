/*
 * Runs the dial pad: key presses build a digit string, a loader searches contacts with it, and a
 * chooser list shows the matches with the matched part highlighted. The digits StringBuilder is
 * the single source of truth, and each change to it is followed by updateDigitsView, whose setText
 * triggers digitsWatcher, which restarts loader 0; onCreateLoader then reads digits again, so the
 * query always uses the current string. The floating button shows the panel when it is hidden, and
 * when it is shown it calls the digits or pastes a number if there are none. Tone playback shares
 * toneGenerator with onResume and onPause under toneLock.
 */
package com.pririvan.totalk.ui;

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
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.CursorAdapter;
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

import com.pririvan.totalk.R;
import com.pririvan.totalk.animation.FabAnimator;
import com.pririvan.totalk.animation.Interpolators;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.database.DialpadLoader;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.CommonUtils;
import com.pririvan.totalk.util.HighlightUtils;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.PinyinUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.CallTypeDialog;
import com.pririvan.totalk.view.DialpadView;

/**
 * 拨号盘
 */
public class DialpadFragment extends ProgressFragment implements
        LoaderManager.LoaderCallbacks, View.OnClickListener, View.OnLongClickListener,
        View.OnTouchListener, AdapterView.OnItemClickListener,
        DialpadView.OnDialpadClickListener {

    /**
     * True until the first onResume, which calls onHiddenChanged(false) itself, since
     * onHiddenChanged is only delivered on later hide and show changes.
     */
    private boolean firstResume = true;
    private EditText digitsText;
    private ListView chooserList;
    private ChooserAdapter chooserAdapter;
    private View dialpadPanel;
    private View deleteButton;
    private FabAnimator fabAnimator;
    /**
     * Entered digits, and the only value the search and the calls read; the EditText just mirrors
     * it.
     */
    private StringBuilder digits = new StringBuilder();
    private ToneGenerator toneGenerator;
    /**
     * Guards toneGenerator, which onResume creates, onPause releases and playTone uses.
     */
    private final Object toneLock = new Object();
    /**
     * Read from the system setting on each onResume; when false, playTone returns before touching
     * the generator.
     */
    private boolean dtmfToneEnabled;
    private Drawable fabDialIcon;
    private Drawable fabCallIcon;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dialpad, container, false);

        View fabContainer = root.findViewById(R.id.fab_container);
        ImageButton callButton = root.findViewById(R.id.fab_call);
        callButton.setOnClickListener(this);
        fabAnimator = new FabAnimator((Activity) context, fabContainer, callButton);

        dialpadPanel = root.findViewById(R.id.panel_dialpad);
        DialpadView dialpad = root.findViewById(R.id.dialpad_view);
        dialpad.setOnDialpadClickListener(this);

        digitsText = root.findViewById(R.id.text_digits);
        digitsText.addTextChangedListener(digitsWatcher);
        digitsText.setCursorVisible(false);
        // Not focusable, so the digits change only through the dial pad, delete and paste paths,
        // which all keep digits and the text in step.
        digitsText.setFocusable(false);

        deleteButton = root.findViewById(R.id.dial_delete);
        deleteButton.setOnClickListener(this);
        deleteButton.setOnLongClickListener(this);

        chooserList = root.findViewById(R.id.list_dialpad_chooser);
        chooserAdapter = new ChooserAdapter(context);
        chooserList.setAdapter(chooserAdapter);
        // The touch listener records swipe start points; the item click listener handles taps on
        // rows.
        chooserList.setOnTouchListener(this);
        chooserList.setOnItemClickListener(this);

        slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.dialpad_slide_in_bottom);
        slideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.dialpad_slide_out_bottom);
        slideInAnimation.setInterpolator(Interpolators.SLIDE_IN);
        slideOutAnimation.setInterpolator(Interpolators.SLIDE_OUT);

        Resources res = context.getResources();
        fabDialIcon = res.getDrawable(R.drawable.ic_fab_dial);
        fabCallIcon = res.getDrawable(R.drawable.ic_fab_call);

        View spacer = root.findViewById(R.id.spacer);
        // The empty area above the panel closes the dial pad when no digits are entered (see
        // onTouch).
        spacer.setOnTouchListener(this);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            onHiddenChanged(false);
        }
        firstResume = false;
        // 按键音设置
        dtmfToneEnabled = Settings.System.getInt(context.getContentResolver(),
                Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
        synchronized (toneLock) {
            if (toneGenerator == null) {
                try {
                    // 80 is the volume on ToneGenerator's 0 to 100 scale; creation can throw,
                    // which leaves the field null so playTone only logs and skips.
                    toneGenerator = new ToneGenerator(
                            AudioManager.STREAM_DTMF_TONE, 80);
                } catch (Exception e) {
                    Logger.warn("Exception caught while creating local tone generator: " + e);
                    toneGenerator = null;
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        synchronized (toneLock) {
            if (toneGenerator != null) {
                // Released on pause so the audio resource is not held while the fragment is in the
                // background; onResume builds a new one.
                toneGenerator.release();
                toneGenerator = null;
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        MainActivity activity = (MainActivity) context;
        if (activity == null) return;
        // When shown, the button is hidden first and then scaled in, so it always animates from
        // nothing; MainActivity is told the dial pad is visible.
        if (!hidden) {
            fabAnimator.setVisible(false);
            fabAnimator.scaleIn(400);
            activity.onDialpadShown();
        }
        if (hidden) {
            fabAnimator.scaleOut();
            // When hidden, the panel is reset to visible without animation, so the next show
            // starts with the keys open and the call icon set.
            showPanel(false);
        }
    }

    private boolean isDigitsEmpty() {
        return digits.length() == 0;
    }

    /**
     * Clears all digits and shows the panel without animation; setting the text to empty also
     * reruns the search with an empty query.
     */
    void resetDialpad() {
        deleteDigits(true);
        updateDigitsView();
        showPanel(false);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.spacer: {
                // With no digits, a touch on the spacer closes the dial pad and is consumed; with
                // digits it falls through and returns false.
                if (isDigitsEmpty()) {
                    notifyMainActivity(true);
                    return true;
                }
                break;
            }
            case R.id.list_dialpad_chooser: {
                int action = event.getAction();
                float x = event.getX();
                float y = event.getY();
                switch (action) {
                    // The down point is stored so that later MOVE events can measure the drag
                    // distance.
                    case MotionEvent.ACTION_DOWN: {
                        touchDownX = x;
                        touchDownY = y;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        touchDownX = touchDownY = 0.0f;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (isSwipeGesture(x, y)) {
                            // The panel is hidden only if there are results to show in its place
                            // and it is still visible; the event is then consumed.
                            if (chooserAdapter.getCount()>0 && dialpadPanel.getVisibility() == View.VISIBLE) {
                                hidePanel(true);
                                return true;
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
        return false;
    }

    float touchDownX = 0.0f;
    float touchDownY = 0.0f;

    /**
     * True when the straight-line distance from the down point is over 90. For example, down at
     * (0,0) and move to (60,80) gives sqrt(3600+6400)=100, which is a swipe; a move to (30,40)
     * gives 50, which is not.
     */
    private boolean isSwipeGesture(float endX, float endY) {
        int TOUCH_SLOP = 90;
        float deltaX = Math.abs(touchDownX - endX);
        float deltaY = Math.abs(touchDownY - endY);
        float deltaS = deltaX * deltaX + deltaY * deltaY;
        return Math.sqrt(deltaS) > TOUCH_SLOP;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) chooserAdapter.getItem(position);
        // Rows with _id -2 create a new contact from the digits, rows with -4 add the digits to an
        // existing contact, and any other row calls the number stored in that row.
        int contactId = cursor.getInt(cursor.getColumnIndex("_id"));
        if (contactId == -2) {
            CommonUtils.createContact(context, digits.toString());
        }else if (contactId == -4) {
            CommonUtils.addToContact(context, null, digits.toString());
        } else {
            String phone = cursor.getString(cursor.getColumnIndex("number"));
            placeCall(phone);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_call: {
                // With the panel visible, an empty entry pastes from the clipboard and a filled
                // one calls the digits; with the panel hidden, the button only slides the panel
                // back in.
                if (dialpadPanel.getVisibility() == View.VISIBLE) {
                    if (isDigitsEmpty()) {
                        pasteNumber();
                    } else {
                        placeCall(digits.toString());
                    }
                } else {
                    showPanel(true);
                }
                break;
            }
            case R.id.dial_delete: {
                deleteDigits(false);
                updateDigitsView();
                break;
            }
        }
    }

    private void placeCall(final String number) {
        //查看是否有保存呼叫方式的地方
        //当有时按要求打电话
        //当没有时弹出选择框进行选择
        int callType = AppConfig.getInstance().getCallType(context);
        // A stored call type of 0 means none has been chosen, so a dialog asks: type 0 opens the
        // call screen, type 1 uses CallManager.placeCall, and any other choice does nothing. A
        // nonzero stored type goes straight to startCallOutgoing. Each path that places a call
        // then closes the dial pad.
        if (callType == 0) {
            new CallTypeDialog(context).setCallTypeClickListener(new CallTypeDialog.CallTypeClickListener() {
                @Override
                public void onCallTypeClick(int type) {
                    if (type == 0) {
                        CallManager.getInstance().startCallActivity(context, number, false);
                        notifyMainActivity(true);
                    } else if (type == 1) {
                        CallManager.getInstance().placeCall(context, number);
                        notifyMainActivity(true);
                    }
                }
            }).show();
        } else {
            CallManager.getInstance().startCallOutgoing(context, number);
            notifyMainActivity(true);
        }
    }

    /**
     * Closes the dial pad through MainActivity, passing showFab through; it does nothing when
     * hosted by any other activity.
     */
    private void notifyMainActivity(boolean showFab) {
        Activity activity = (Activity) context;
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) context).hideDialpad(showFab);
        }
    }

    /**
     * The animation runs before the visibility change, and the button switches to the call icon,
     * so a tap on it calls.
     */
    private void showPanel(boolean animated) {
        if (animated) {
            dialpadPanel.startAnimation(slideInAnimation);
        }
        if (dialpadPanel.getVisibility() != View.VISIBLE) {
            dialpadPanel.setVisibility(View.VISIBLE);
        }
        fabAnimator.changeIcon(fabCallIcon, "");
    }

    /**
     * The button switches to the dial icon, so its next tap runs showPanel(true) through onClick.
     */
    private void hidePanel(boolean animated) {
        if (animated) {
            dialpadPanel.startAnimation(slideOutAnimation);
        }
        if (dialpadPanel.getVisibility() != View.GONE) {
            dialpadPanel.setVisibility(View.GONE);
        }
        fabAnimator.changeIcon(fabDialIcon, "");
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.dial_delete) {
            deleteDigits(true);
            updateDigitsView();
            return true;
        }
        return false;
    }

    /**
     * all=true empties the buffer and false removes the last char; on an empty buffer both do
     * nothing, so repeated deletes are harmless.
     */
    private void deleteDigits(boolean all) {
        int count = digits.length();
        if (count > 0) {
            if (all) {
                digits.delete(0, count);
            } else {
                digits.deleteCharAt(digits.length() - 1);
            }
        }
    }

    /**
     * Keeps the delete button and chooser list in step with the digits: with no digits, delete is
     * disabled and the list is gone. setText here also triggers digitsWatcher.
     */
    private void updateDigitsView() {
        String digitStr = digits.toString();
        if (TextUtils.isEmpty(digitStr)) {
            digitsText.setText("");
            deleteButton.setEnabled(false);
            if (chooserList.getVisibility() != View.GONE) {
                chooserList.setVisibility(View.GONE);
            }
        } else {
            digitsText.setText(digitStr);
            deleteButton.setEnabled(true);
            if (chooserList.getVisibility() != View.VISIBLE) {
                chooserList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDialpadKeyClick(View view, String keyStr, int toneRes) {
        // The digit is appended before updateDigitsView so the search started by setText sees it.
        digits.append(keyStr);
        playTone(toneRes);
        updateDigitsView();
    }

    @Override
    public void onDialpadKeyLongClick(View view, String keyStr) {
        // A long press on # pastes from the clipboard, and a long press on 0 appends "+"; other
        // keys are ignored.
        if ("#".equals(keyStr)) {
            pasteNumber();
        } else if ("0".equals(keyStr)) {
            digits.append("+");
            updateDigitsView();
        }
    }

    private void pasteNumber() {
        // 拷贝板的文本
        ClipboardManager clipboardManager = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first clip item is used, read as text through coerceToText. Hyphens and spaces
        // are removed, so "+86 138-0000" becomes "+861380000". The digits are replaced only if
        // everything left passes isNumber; otherwise nothing changes and no toast is shown.
        ClipData clip = clipboardManager.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
            ClipData.Item item = clip.getItemAt(0);
            CharSequence content = item.coerceToText(context);
            if (!TextUtils.isEmpty(content)) {
                String number = content.toString().replace("-", "").replace(" ", "");
                Logger.debug("============ paste number:" + number);
                if (!number.isEmpty() && isNumber(number)) {
                    digits.delete(0, digits.length());
                    digits.append(number);
                    updateDigitsView();
                    ToastUtils.show(R.string.paste_success);
                }
            }
        }
    }

    /**
     * Walks by code point, so surrogate pairs are judged as whole characters; Character.isDigit
     * accepts any Unicode digit, not just ASCII 0 to 9. An empty string returns true, which is why
     * callers check for empty first.
     */
    private boolean isNumber(CharSequence str) {
        for (int i = 0, len = str.length(); i < len; ) {
            int cp = Character.codePointAt(str, i);
            if (!(Character.isDigit(cp) || cp == '+')) {
                return false;
            }
            i += Character.charCount(cp);
        }
        return true;
    }

    /**
     * 播放按键音
     */
    private void playTone(int tone) {
        // 静音或振动模式下不播放按键音
        if (!dtmfToneEnabled) {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate ringer modes suppress tones even when the dialing-tone setting is on.
        int ringerMode = audioManager.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_SILENT ||
                ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            return;
        }

        synchronized (toneLock) {
            if (toneGenerator == null) {
                Logger.warn("playTone: mToneGenerator == null, tone: " + tone);
                return;
            }
            // 播放按键音
            toneGenerator.startTone(tone, 150);
        }
    }

    /**
     * 手机号变化后，搜索相应的联系人
     */
    private TextWatcher digitsWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Restarting rather than initing makes onCreateLoader build a new DialpadLoader with
            // the current digits each time the text changes, including when it becomes empty.
            getLoaderManager().restartLoader(0, null, DialpadFragment.this);
            if (!isDigitsEmpty()) {
                // Moves the selection to the end so the newest digits stay in view in the
                // non-focusable field.
                digitsText.setSelection(digitsText.getText().length());
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new DialpadLoader(context, digits.toString());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The new cursor replaces the adapter's cursor; swapCursor returns the old one without
        // closing it.
        updateChooserCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (chooserAdapter != null) {
            chooserAdapter.swapCursor(null);
        }
    }

    public void updateChooserCursor(Loader<Cursor> loader, Cursor cursor) {
        if (chooserAdapter != null) {
            chooserAdapter.swapCursor(cursor);
        }
    }

    private static class ViewHolder {
        TextView nameText;
        TextView numberText;

        ViewHolder(View root) {
            nameText = root.findViewById(R.id.text_name);
            numberText = root.findViewById(R.id.text_number);
        }
    }

    private class ChooserAdapter extends CursorAdapter {

        private LayoutInflater inflater;

        ChooserAdapter(Context context) {
            // The third argument turns on the adapter's auto-requery behavior.
            super(context, null, true /* auto requery */);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View root = inflater.inflate(R.layout.item_list_chooser, parent, false);
            ViewHolder holder = new ViewHolder(root);
            root.setTag(holder);
            return root;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String name = cursor.getString(cursor.getColumnIndex("display_name"));
            // The -2 and -4 action rows show only their display_name, with the number line hidden.
            if (id == -2 || id == -4) {
                holder.nameText.setText(name);
                holder.numberText.setVisibility(View.GONE);
            } else {
                holder.numberText.setVisibility(View.VISIBLE);

                String number = cursor.getString(cursor.getColumnIndex("number"));
                String namePinyin = cursor.getString(cursor.getColumnIndex("jp_num"));
                String nameQp = cursor.getString(cursor.getColumnIndex("qp_num"));

                Spanned spanName = null;
                Spanned spanNumber = null;
                String digit = digits.toString();
                int highlightIndex = -1;
                // A match in jp_num highlights the name starting at the index where the digits
                // occur in jp_num, and the number is shown plain.
                if (namePinyin.contains(digit)) {
                    // 按名称匹配，则高亮名称
                    highlightIndex = namePinyin.indexOf(digit);
                    spanName = highlightIndex < 0 ? Html.fromHtml(name) :
                            HighlightUtils.highlight(name, digit, highlightIndex);
                    spanNumber = Html.fromHtml(number);
                } else if (nameQp.contains(digit)) {
                    // 按名称匹配，则高亮名称
                    int len = name.length();
                    // For a qp_num match, the name prefix grows one char at a time until its
                    // PinyinUtils digit form contains the input. The start is then moved back from
                    // i-1 toward 0 to find the shortest span ending at i that still contains it,
                    // and that span [j,i) is highlighted. For example, if the first matching
                    // prefix is 3 chars, the code tries chars 2..3, then 1..3, then 0..3.
                    for (int i = 1; i <= len; i++) {
                        String item = name.substring(0, i);
                        String itemQp = PinyinUtils.toPinyin(item);
                        String itemJp = PinyinUtils.toDialpadDigits(itemQp);
                        if (itemJp.contains(digit)) {
                            // 找出包含输入内容的最短名称片段
                            for (int j = i - 1; j >= 0; j--) {
                                item = name.substring(j, i);
                                itemQp = PinyinUtils.toPinyin(item);
                                itemJp = PinyinUtils.toDialpadDigits(itemQp);
                                if (itemJp.contains(digit)) {
                                    spanName = HighlightUtils.highlightRange(name, j, i);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    spanNumber = Html.fromHtml(number);
                } else {
                    // With no name match, a number that contains the digits is highlighted at the
                    // first place they occur; otherwise name and number are both shown plain.
                    if (number.contains(digit)) {
                        highlightIndex = number.indexOf(digit);
                        spanNumber = highlightIndex < 0 ? Html.fromHtml(number) :
                                HighlightUtils.highlight(number, digit, highlightIndex);
                        spanName = new SpannableString(name);
                    } else {
                        spanName = new SpannableString(name);
                        spanNumber = Html.fromHtml(number);
                    }
                }
                holder.nameText.setText(spanName);
                holder.numberText.setText(spanNumber);
            }
        }
    }
}
