/*
 * Shows one contact's phone numbers and call history under a collapsing toolbar, opened either by
 * name and lookup key or by a bare phone number. onCreate copies the intent extras into number and
 * lookupKey, registers for a local call-log broadcast and starts a ContactDetailLoader, which
 * delivers a list of two cursors. onDataLoaded reads the first cursor as phone numbers and the
 * second as call-log rows, and hands them to showPhoneNumbers and showCallLogs. The broadcast
 * restarts the load so both lists refresh, and tapping a number passes it to CallManager to place
 * a call.
 */
package com.pririvan.totalk.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.database.ContactDao;
import com.pririvan.totalk.database.ContactDetailLoader;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.CommonUtils;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.view.PhoneItemView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactDetailActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<Cursor>>, PhoneItemView.OnPhoneItemClickListener {

    /**
     * Number from the "number" extra, or null when the screen was opened through start(). It is
     * passed to the loader, used to highlight the matching entry and shown when the number cursor
     * is null.
     */
    private String number;
    /**
     * Null or empty when startByNumber finds no lookup key for the number.
     */
    private String lookupKey;

    private LinearLayout phoneLayout;
    /**
     * Child 0 of this layout survives every reload, because showCallLogs only removes views from
     * index 1 on.
     */
    private LinearLayout callLogLayout;

    /**
     * A local "com.pririvan.totalk.call_log" broadcast reloads the screen. onCreateLoader ignores
     * the id, so loader 1 builds the same ContactDetailLoader as loader 0.
     */
    private BroadcastReceiver callLogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getSupportLoaderManager().restartLoader(1, null, ContactDetailActivity.this);
        }
    };

    /**
     * Puts no "number" extra, so the number field stays null and no phone entry gets the highlight
     * colour.
     */
    public static void start(Context context, String name, String lookupKey) {
        Logger.debug("ContactDetailActivity, name:" + name + ", lookupKey:" + lookupKey);
        Intent intent = new Intent();
        intent.setClass(context, ContactDetailActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("lookupKey", lookupKey);
        context.startActivity(intent);
    }

    /**
     * Resolves the display name and lookup key through ContactDao before launching. The number is
     * added on both branches, and the lookup key only when it is non-empty.
     */
    public static void startByNumber(Context context, String number) {
        Logger.debug("ContactDetailActivity, number:" + number);
        String name = ContactDao.getInstance(context).getDisplayName(number);
        String lookupKey = ContactDao.getInstance(context).getLookupKey(number);

        Logger.debug("ContactDetailActivity, name:" + name + ", lookupKey:" + lookupKey);

        Intent intent = new Intent();
        intent.setClass(context, ContactDetailActivity.class);
        intent.putExtra("name", name);
        if (TextUtils.isEmpty(lookupKey)) {
            intent.putExtra("number", number);
        } else {
            intent.putExtra("lookupKey", lookupKey);
            intent.putExtra("number", number);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);
        Intent intent = getIntent();

        String name = intent.getStringExtra("name");
        // A missing extra yields null, which the loader and the highlight check must both handle.
        number = intent.getStringExtra("number");
        lookupKey = intent.getStringExtra("lookupKey");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        phoneLayout = findViewById(R.id.layout_phone);
        callLogLayout = findViewById(R.id.layout_call_log);

        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsingToolbar);
        collapsingToolbar.setTitle(name);
        collapsingToolbar.setExpandedTitleColor(getResources().getColor(R.color.white));
        collapsingToolbar.setCollapsedTitleTextColor(getResources().getColor(R.color.white));

        // The receiver is registered here and unregistered in onDestroy, so it only listens while
        // the activity exists.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pririvan.totalk.call_log");
        LocalBroadcastManager.getInstance(this).registerReceiver(callLogReceiver, filter);

        // If a loader with id 0 is already alive, initLoader reuses it; otherwise onCreateLoader
        // builds one.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callLogReceiver);
    }

    /**
     * A null list only clears the layout, which is how onLoaderReset empties it. Otherwise one
     * PhoneItemView is built per number, in list order, each clicking back into onPhoneItemClick.
     */
    private void showPhoneNumbers(List<String> numbers) {
        phoneLayout.removeAllViews();

        if (numbers == null) {
            return ;
        }

        Iterator<String> iterator = numbers.iterator();

        phoneLayout.removeAllViews();

        while (iterator.hasNext()) {
            String number = iterator.next();
            PhoneItemView view = new PhoneItemView(this);
            view.setPhoneNumber(number);
            // 有多个号码时，当前号码用主题色高亮，其余为黑色
            if (numbers.size() > 1 && number != null && this.number != null &&
                    (number.contains(this.number) || this.number.contains(number))) {
                view.setPhoneColor(getResources().getColor(R.color.colorPrimary));
            } else {
                view.setPhoneColor(getResources().getColor(R.color.black));
            }
            // Only the last row gets no divider, because hasNext() is false once its number has
            // been read.
            view.showDivider(iterator.hasNext());
            view.setOnPhoneItemClickListener(this);
            phoneLayout.addView(view);
        }
    }

    /**
     * Hides the section when the cursor is null or has no rows. Otherwise it adds one inflated row
     * per call after child 0. The cursor is closed here once it has been read.
     */
    private void showCallLogs(Cursor cursor) {
        if (callLogLayout.getChildCount() > 1) {
            callLogLayout.removeViews(1, callLogLayout.getChildCount() - 1);
        }

        callLogLayout.setVisibility(View.VISIBLE);

        if (cursor == null) {
            callLogLayout.setVisibility(View.GONE);
            return ;
        }

        int count = callLogLayout.getChildCount();
        if (count > 1) {
            for (int i = 1; i < count; i++) {
                callLogLayout.removeViewAt(1);
            }
        }
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                View view = View.inflate(this, R.layout.item_detail_list_call_log, null);
                ImageView callType = view.findViewById(R.id.img_call_type);
                TextView name = view.findViewById(R.id.text_name);
                TextView dateTime = view.findViewById(R.id.text_date);
                TextView duration = view.findViewById(R.id.text_duration);
                Resources res = getResources();

                // 列序号：1 名称，2 日期，3 类型，5 时长
                String nameStr = cursor.getString(1);
                if (nameStr == null) {
                    nameStr = getString(R.string.unknown);
                }
                name.setText(nameStr);
                // Duration is written before the type check because a missed call replaces it with
                // the missed-call text in red.
                duration.setText(CommonUtils.formatDuration(this, cursor.getLong(5)));
                duration.setTextColor(res.getColor(R.color.text_detail));

                dateTime.setText(CommonUtils.formatDate(this, cursor.getLong(2)));
                int type = cursor.getInt(3);
                if (type == CallLog.Calls.MISSED_TYPE) {
                    callType.setImageResource(R.drawable.vector_call_miss);
                    name.setTextColor(res.getColor(R.color.red));
                    duration.setTextColor(res.getColor(R.color.red));
                    duration.setText(R.string.missed_call);
                } else if (type == CallLog.Calls.INCOMING_TYPE) {
                    callType.setImageResource(R.drawable.vector_call_in);
                    name.setTextColor(res.getColor(R.color.text_primary));
                } else {
                    callType.setImageResource(R.drawable.vector_call_out);
                    name.setTextColor(res.getColor(R.color.text_primary));
                }
                callLogLayout.addView(view);
            }
            // Closed after the last row is built, so the cursor cannot be read again after this
            // call.
            cursor.close();
        } else {
            cursor.close();
            callLogLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPhoneItemClick(String number) {
        CallManager.getInstance().startCallOutgoing(this, number);
    }

    @Override
    public Loader<List<Cursor>> onCreateLoader(int id, Bundle args) {
        // The loading indicator started here is hidden at the end of onDataLoaded.
        showLoading();
        return new ContactDetailLoader(this, number, lookupKey);
    }

    @Override
    public void onLoadFinished(Loader<List<Cursor>> loader, List<Cursor> data) {
        onDataLoaded(loader, data);
    }

    /**
     * Expects at least two entries. Index 0 holds phone numbers in column 0, each normalised by
     * CommonUtils.normalizeNumber, and index 1 holds call-log rows. A null number cursor falls
     * back to the number passed in, and an empty passed number leaves the list empty.
     */
    public void onDataLoaded(Loader<List<Cursor>> loader, List<Cursor> data) {
        List<String> numbers = new ArrayList<>();
        Cursor cursor = data.get(0);
        if (cursor != null) {
            // 获取电话号码列表
            while (cursor.moveToNext()) {
                numbers.add(CommonUtils.normalizeNumber(cursor.getString(0)));
            }
            cursor.close();
        } else {
            // 号码游标为空时，直接显示传入的号码
            if (!TextUtils.isEmpty(number)) {
                numbers.add(number);
            }
        }
        showPhoneNumbers(numbers);
        showCallLogs(data.get(1));
        hideLoading();
    }

    @Override
    public void onLoaderReset(Loader<List<Cursor>> loader) {
        // Clears only the phone list. The call-log rows already added stay in place.
        showPhoneNumbers(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
