/*
 * Lets the user pick a recipient for an SMS chat, either by searching contacts or by using the
 * typed text as a number. Each text change stores the text in mQueryText and restarts loader 0.
 * That rebuilds a ContactLoader from mQueryText, and its cursor is swapped into ContactsAdapter,
 * whose bindView highlights where the query matched. A "send to" row shows the typed number,
 * normalized and prefixed with a plus sign. Tapping that row or a contact row opens ChatActivity
 * in SMS mode and closes this screen if the start succeeds. mQueryText must be set before the
 * loader restarts, because onCreateLoader and bindView both read it.
 */
package com.pririvan.totalk.chat.section.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.section.base.BaseInitActivity;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;
import com.pririvan.totalk.database.ContactLoader;
import com.pririvan.totalk.util.HighlightUtils;
import com.pririvan.totalk.util.PhoneNumberFormatter;
import com.pririvan.totalk.util.PinyinUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.widget.EaseTitleBar;

public class SearchSMSContactActivity extends BaseInitActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, View.OnClickListener {
    protected EaseTitleBar titleBar;
    protected EditText query;
    private ImageButton searchClear;
    protected ListView rvList;
    protected TextView tvCancel;

    private ContactsAdapter mAdapter;
    /**
     * Null when the field is empty; the loader reads it at creation time and bindView reads it
     * when highlighting rows.
     */
    private String mQueryText;
    private LinearLayout mSendToLayout;
    private TextView mSendToTv;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_sms_contact;
    }

    @Override
    protected void initListener() {
        super.initListener();
        titleBar.setOnBackPressListener(view -> onBackPressed());
        query.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    searchClear.setVisibility(View.VISIBLE);
                    String content = s.toString();
                    // Inside this branch the text is never empty, so mQueryText always gets the
                    // content here.
                    mQueryText = !TextUtils.isEmpty(content) ? content : null;
                    mSendToLayout.setVisibility(View.VISIBLE);
                    setSendToTvText();
                    // restartLoader discards the old loader, so onCreateLoader runs again and
                    // builds a ContactLoader with the new mQueryText; initLoader would keep the
                    // old query.
                    LoaderManager.getInstance(SearchSMSContactActivity.this).restartLoader(0, null, SearchSMSContactActivity.this);
                } else {
                    searchClear.setVisibility(View.INVISIBLE);
                    clearData();
                }
            }
        });
        searchClear.setOnClickListener(v -> {
            query.getText().clear();
            clearData();
        });

        tvCancel.setOnClickListener(view -> onBackPressed());
    }

    /**
     * Resets to the empty state: no query, send-to row hidden, and the loader restarted so the
     * list is rebuilt with a null query.
     */
    private void clearData() {
        mQueryText = null;
        mSendToLayout.setVisibility(View.GONE);
        // Formats the label with an empty number so no stale number stays in the hidden row.
        mSendToTv.setText(String.format(getString(R.string.send_to), ""));
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    private void setSendToTvText() {
        // Called only from afterTextChanged after mQueryText is set to non-empty text. Input such
        // as "+123" is shown as typed, while any other input is normalized with the configured
        // country code and given a leading plus.
        if (!mQueryText.startsWith("+")) {
            mSendToTv.setText(String.format(getString(R.string.send_to), "+" + PhoneNumberFormatter.normalizeNumber(
                    mQueryText, AppConfig.getInstance().getCountryCode())));
        } else {
            mSendToTv.setText(String.format(getString(R.string.send_to), mQueryText));
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        titleBar = findViewById(R.id.title_bar);
        query = findViewById(R.id.query);
        searchClear = findViewById(R.id.search_clear);
        rvList = findViewById(R.id.rv_list);
        tvCancel = findViewById(R.id.tv_cancel);
        mSendToLayout = findViewById(R.id.send_to_layout);
        mSendToTv = findViewById(R.id.send_to_tv);
        mAdapter = new ContactsAdapter(mContext);
        rvList.setNestedScrollingEnabled(true);
        rvList.setAdapter(mAdapter);
        rvList.setOnItemClickListener(this);

        mSendToLayout.setOnClickListener(this);

        // Phone numbers read left to right, so the field is forced to LTR even in right-to-left
        // locales.
        query.setTextDirection(View.TEXT_DIRECTION_LTR);
        query.requestFocus();
        // Opens the keyboard together with the focus request above, so the user can type at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // The first load and text changes share id 0, so a single loader reports through these
        // callbacks and feeds the adapter.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_to_layout) {
            if (query == null) {
                return;
            } else {
                // Uses the raw field text rather than mQueryText; startSMS does the same
                // normalization as the label.
                String phone = query.getText().toString();
                startSMS(phone);
            }
        }
    }

    private void startSMS(String phone) {
        if (TextUtils.isEmpty(phone)){
            ToastUtils.showResId(R.string.number_empty);
            return;
        }
        String num = phone;
        if (!phone.startsWith("+")) {
            num = "+" + PhoneNumberFormatter.normalizeNumber(
                    phone, AppConfig.getInstance().getCountryCode());
        }
        // The screen closes only when actionStart reports success, so on failure the user stays
        // here with the query intact.
        boolean result = ChatActivity.actionStart(this, num, EaseCommonUtils.CHAT_TYPE_SMS);
        if (result) {
            finish();
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // The query is fixed when the loader is created, which is why each text change restarts
        // the loader instead of reusing it.
        return new ContactLoader(mContext, mQueryText, true);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (mAdapter != null){
            // Drops the adapter's reference so it no longer reads a cursor that the loader is
            // releasing.
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // A null result keeps whatever cursor the list already shows.
        if (data == null){
            return;
        }
        if (mAdapter != null){
            mAdapter.swapCursor(data);
        }

    }

    public class ContactsAdapter extends CursorAdapter {

        private LayoutInflater inflater;

        ContactsAdapter(Context context) {
            // Starts with no cursor; rows appear after the first onLoadFinished swaps one in.
            super(context, null, true);
            inflater = LayoutInflater.from(context);
        }


        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ContactViewHolder viewHolder = (ContactViewHolder) view.getTag();
            String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
            viewHolder.numberTv.setVisibility(View.VISIBLE);
            viewHolder.headerTv.setVisibility(View.GONE);
            Spanned highName = null;
            Spanned highNumber = null;
            String number = cursor.getString(cursor.getColumnIndex("number"));
            String jp = cursor.getString(cursor.getColumnIndex("jp"));
            String qp = cursor.getString(cursor.getColumnIndex("qp"));
            // The branches are tried in order (jp, number, display name, qp), and the first match
            // decides what is highlighted. The offset found in jp is applied as a position in
            // displayName.
            if (HighlightUtils.matchesQuery(jp, mQueryText)) {
                int start = jp.indexOf(mQueryText);
                // If no exact occurrence is found, the name stays plain even though matchesQuery
                // accepted it.
                if (start < 0) {
                    // Numbers go through Html.fromHtml, while names are shown literally.
                    highName = new SpannableString(displayName);
                    highNumber = Html.fromHtml(number);
                } else {
                    highName = HighlightUtils.highlightAt(displayName, mQueryText, start);
                    highNumber = Html.fromHtml(number);
                }
            } else if (HighlightUtils.matchesQuery(number, mQueryText)) {
                int start = number.indexOf(mQueryText);
                // Only this branch highlights the number; the other branches pass it through
                // Html.fromHtml unchanged.
                highNumber = start < 0 ? Html.fromHtml(number) : HighlightUtils.highlightAt(number, mQueryText, start);
                highName = new SpannableString(displayName);
            } else if (HighlightUtils.matchesQuery(displayName, mQueryText)) {
                int start2 = displayName.indexOf(mQueryText);
                if (start2 < 0) {
                    highName = new SpannableString(displayName);
                    highNumber = Html.fromHtml(number);
                } else {
                    highName = HighlightUtils.highlightAt(displayName, mQueryText, start2);
                    highNumber = Html.fromHtml(number);
                }
            } else if (HighlightUtils.matchesQuery(qp, mQueryText)) {
                // Find the shortest name prefix whose full pinyin contains the query,
                // then the shortest tail of that prefix that still matches, and highlight it
                String s1;
                // If no prefix's full pinyin contains the query, the name is shown unhighlighted.
                int length = displayName.length();
                for(int i = 1;i <= length; i++){
                    s1 = displayName.substring(0, i);
                    String jp2 = PinyinUtils.getQuanPin(s1);
                    if (jp2.contains(mQueryText)){
                        // j starts at i - 1, so the shortest tail is tried first. For i = 3, the
                        // loop tries characters 2..3, then 1..3, then 0..3. j = 0 repeats the
                        // prefix that already matched, so once the outer test passes, a highlight
                        // is normally set.
                        for (int j = i - 1;j >= 0; j--){
                            String jp3 = PinyinUtils.getQuanPin(displayName.substring(j, i));
                            if (jp3.contains(mQueryText)){
                                highName = HighlightUtils.highlightRange(displayName, j, i);
                                break;
                            }
                        }
                        // Stops at the first matching prefix, so only the earliest match in the
                        // name is highlighted.
                        break;
                    }
                }
                if (highName == null) {
                    highName = new SpannableString(displayName);
                }
                highNumber = Html.fromHtml(number);
            } else {
                highName = new SpannableString(displayName);
                highNumber = Html.fromHtml(number);
            }
            viewHolder.nameTv.setText(highName);
            viewHolder.numberTv.setTextDirection(View.TEXT_DIRECTION_LTR);
            viewHolder.numberTv.setText(highNumber);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(R.layout.item_list_contacts, parent, false);
            ContactViewHolder viewHolder = new ContactViewHolder(view);
            // Storing the holder in the tag lets bindView reuse the looked-up views on recycled
            // rows without searching the layout again.
            view.setTag(viewHolder);

            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // CursorAdapter returns its cursor moved to this row, so the column reads below refer to
        // the tapped contact.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        if (cursor == null) return;
        String number = cursor.getString(cursor.getColumnIndex("number"));
        if (TextUtils.isEmpty(number)){
            return;
        }
        String num = number;
        // The same rule as startSMS: numbers without a leading plus are normalized with the
        // configured country code.
        if (!number.startsWith("+")) {
            num = "+" + PhoneNumberFormatter.normalizeNumber(
                    number, AppConfig.getInstance().getCountryCode());
        }
        boolean result = ChatActivity.actionStart(this, num, EaseCommonUtils.CHAT_TYPE_SMS);
        if (result) {
            finish();
        }
    }

    /**
     * Caches the three text views of a row; bindView always hides headerTv and fills the other
     * two.
     */
    private static class ContactViewHolder {
        TextView headerTv;
        TextView nameTv;
        TextView numberTv;

        ContactViewHolder(View itemView) {
            headerTv = (TextView) itemView.findViewById(R.id.text_header);
            nameTv = (TextView) itemView.findViewById(R.id.text_name);
            numberTv = (TextView) itemView.findViewById(R.id.text_number);

        }
    }

}
