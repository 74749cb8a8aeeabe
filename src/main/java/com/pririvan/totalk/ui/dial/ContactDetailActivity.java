/*
 * Shows the details for one contact or one dialed number: a collapsing title, a list of phone
 * numbers, the call history, and an optional native ad. One start variant passes a name and lookup
 * key, the other resolves both from a number. onCreate reads these extras and starts a PhoneLoader
 * with the number and key. The loader returns two cursors: the first holds phone numbers and the
 * second holds call-log rows. onLoadFinished turns each cursor into child views and closes the
 * cursors it consumes. A local call_log broadcast restarts loading so a deleted history
 * disappears. The static isShowingDialog flag set at ad display decides whether the ad manager
 * reloads in onDestroy.
 */
package com.pririvan.totalk.ui.dial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.AdMessageHandler;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.database.ContactsDao;
import com.pririvan.totalk.database.PhoneLoader;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.DateUtil;
import com.pririvan.totalk.view.PhoneItemView;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactDetailActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<Cursor>>, PhoneItemView.OnPhoneItemClickListener {
    private LinearLayout mLayoutPhone;
    private LinearLayout mLayoutCallLog;
    private String mLookupKey;
    private String mNumber;
    private FrameLayout mLayoutAd;

    /**
     * Puts no "number" extra, so mNumber stays null and the phone list depends on the lookup key
     * alone.
     */
    public static void start(Context context, String name, String lookupKey) {
        AppLog.debug("ContactDetailActivity, name:" + name + ", lookupKey:" + lookupKey);
        Intent intent = new Intent();
        intent.setClass(context, ContactDetailActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("lookupKey", lookupKey);
        safeStartActivity(context, intent);
    }

    public static void start(Context context, String number) {
        AppLog.debug("ContactDetailActivity, number:" + number);
        // Both lookups use the number. An empty lookup key is left out of the intent, so the
        // activity then reads null for it.
        String name = ContactsDao.getInstance(context).getDisplayName(number);
        String lookupKey = ContactsDao.getInstance(context).getLookupKey(number);
        AppLog.debug("ContactDetailActivity, name:" + name + ", lookupKey:" + lookupKey);
        Intent intent = new Intent();
        intent.setClass(context, ContactDetailActivity.class);
        intent.putExtra("name", name);
        if (!TextUtils.isEmpty(lookupKey)) {
            intent.putExtra("lookupKey", lookupKey);
        }
        intent.putExtra("number", number);
        safeStartActivity(context, intent);
    }

    // Logs the call through SafeDK and starts the activity unless the intent is null
    public static void safeStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);
        Intent intent = getIntent();
        String name = intent.getStringExtra("name");
        // mNumber and mLookupKey may each be null, depending on which start variant was used. Both
        // are passed unchanged to PhoneLoader.
        mNumber = intent.getStringExtra("number");
        mLookupKey = intent.getStringExtra("lookupKey");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The action bar title is blanked so that only the collapsing toolbar shows the name.
            actionBar.setTitle("");
        }

        mLayoutPhone = findViewById(R.id.layout_phone);
        mLayoutAd = findViewById(R.id.ad_layout);
        mLayoutCallLog = findViewById(R.id.layout_call_log);
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsingToolbar);
        collapsingToolbarLayout.setTitle(name);
        collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(R.color.white));
        collapsingToolbarLayout.setCollapsedTitleTextColor(getResources().getColor(R.color.white));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pririvan.totalk.call_log");
        // The receiver is registered before the loader starts and is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCallLogChangeReceiver, intentFilter);
        LoaderManager.getInstance(this).initLoader(0, null, this);
        initNativeAd();
    }

    private void initNativeAd() {
        if (mLayoutAd == null) {
            return;
        }
        mLayoutAd.setVisibility(View.VISIBLE);
        // displayAd is attempted only when hasAd is true. The result is stored in the static flag
        // that onDestroy reads.
        boolean displaySuccess = LocalNativeAdManager.hasAd() && LocalNativeAdManager.displayAd(mLayoutAd);
        LocalNativeAdManager.isShowingDialog = displaySuccess;
        if (displaySuccess) {
            // Once the ad is shown, the conversation stored under the ad's address is deleted.
            // When no ad is shown, the container is hidden instead.
            AdMessageHandler.deleteAdConversationForAddress("totalk.address.ad_native");
        } else {
            mLayoutAd.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public Loader<List<Cursor>> onCreateLoader(int id, Bundle args) {
        // The progress indicator shown here is dismissed at the end of onLoadFinished.
        showProgress();
        return new PhoneLoader(this, mNumber, mLookupKey);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCallLogChangeReceiver);
        // Clears and reloads the ad only when this screen displayed one.
        if (LocalNativeAdManager.isShowingDialog) {
            LocalNativeAdManager.clearAndReload();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPhoneItemClick(String phoneNumber) {
        CallManager.getInstance().startCall(this,phoneNumber);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Cursor>> loader, List<Cursor> data) {
        List<String> list = new ArrayList<>();
        // Column 0 of the first cursor holds the numbers, with separators stripped. When that
        // cursor is null, a non-empty mNumber becomes the only entry, so a number without a
        // contact still gets a row.
        Cursor cursor = data.get(0);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(AppUtils.stripPhoneSeparators(cursor.getString(0)));
            }
            cursor.close();
        } else if (!TextUtils.isEmpty(mNumber)) {
            list.add(mNumber);
        }

        setupPhoneView(list);
        // The second cursor holds the call history. setupCallLogView decides whether to close it.
        setupCallLogView(data.get(1));
        dismissProgress();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Cursor>> loader) {

    }

    private void setupCallLogView(Cursor data) {
        // No history, whether null or zero rows, hides the section and closes any cursor that was
        // given.
        if (data == null || data.getCount() <= 0) {
            if (data != null) {
                data.close();
            }
            mLayoutCallLog.setVisibility(View.GONE);
        } else {
            // Child 0 of the layout stays fixed and history rows start at index 1. For example, 3
            // entries with 4 children already present returns without rebuilding.
            if (data.getCount() == mLayoutCallLog.getChildCount() - 1) {
                return;
            }
            if (mLayoutCallLog.getChildCount() > 1) {
                mLayoutCallLog.removeViews(1, mLayoutCallLog.getChildCount() - 1);
            }
            mLayoutCallLog.setVisibility(View.VISIBLE);
            int count = mLayoutCallLog.getChildCount();
            if (count > 1) {
                for (int i = 1; i < count; i++) {
                    mLayoutCallLog.removeViewAt(1);

                }
            }
            if (data.getCount() > 0) {
                while (data.moveToNext()) {
                    // Each history row is inflated fresh. Recycled rows are never reused.
                    View root = View.inflate(this, R.layout.item_detail_list_call_log, null);
                    ImageView imgCallType = root.findViewById(R.id.img_call_type);
                    ImageView imgSms = root.findViewById(R.id.sms_icon_img);
                    TextView tvName = root.findViewById(R.id.text_name);
                    TextView tvDate = root.findViewById(R.id.text_date);
                    TextView tvDuration = root.findViewById(R.id.text_duration);
                    String secondPhoneNumber = data.getString(data.getColumnIndex("second_number"));
                    AppUtils.showSecondNumberIcon(imgSms, secondPhoneNumber);
                    Resources resources = getResources();
                    String number = data.getString(data.getColumnIndex(CallLog.Calls.NUMBER));
                    // A null number shows the "unknown" text. The name line shows the raw number,
                    // not a contact name.
                    number = number == null ? getString(R.string.unknown) : number;
                    tvName.setTextDirection(View.TEXT_DIRECTION_LTR);
                    tvName.setText(number);
                    long duration = data.getLong(data.getColumnIndex(CallLog.Calls.DURATION));
                    tvDuration.setText(DateUtil.formatCallDuration(this, duration));
                    tvDuration.setTextColor(resources.getColor(R.color.text_detail));
                    long date = data.getLong(data.getColumnIndex("data"));
                    tvDate.setText(DateUtil.formatMessageTime(date));
                    int callType = data.getInt(data.getColumnIndex(CallLog.Calls.TYPE));
                    // For a missed call, the duration text is replaced by the missed-call label,
                    // and both lines turn red.
                    if (callType == CallLog.Calls.MISSED_TYPE) {
                        imgCallType.setImageResource(R.drawable.vector_call_miss);
                        tvName.setTextColor(resources.getColor(R.color.red));
                        tvDuration.setTextColor(resources.getColor(R.color.red));
                        tvDuration.setText(R.string.missed_call);
                    } else if (callType == CallLog.Calls.INCOMING_TYPE) {
                        imgCallType.setImageResource(R.drawable.vector_call_in);
                        tvName.setTextColor(resources.getColor(R.color.text_primary));
                    } else {
                        imgCallType.setImageResource(R.drawable.vector_call_out);
                        tvName.setTextColor(resources.getColor(R.color.text_primary));
                    }
                    mLayoutCallLog.addView(root);
                }
                data.close();
            } else {
                mLayoutCallLog.setVisibility(View.GONE);
            }

        }
    }


    private void setupPhoneView(List<String> phoneList) {
        // An empty or null list leaves the existing number rows untouched.
        if (phoneList == null || phoneList.size() == 0)
            return;
        else {
            // A list with the same size as the current rows is treated as unchanged and is not
            // redrawn.
            if (phoneList.size() == mLayoutPhone.getChildCount())
                return;
        }
        mLayoutPhone.removeAllViews();
        Iterator<String> iterator = phoneList.iterator();
        mLayoutPhone.removeAllViews();
        while (iterator.hasNext()) {
            String phone = iterator.next();
            boolean addedPhone = false;
            // Skips a number already added. Since numbers were stripped of separators, differently
            // formatted copies of the same number collapse into one row.
            for (int i = 0; i < mLayoutPhone.getChildCount(); i++) {
                PhoneItemView v = (PhoneItemView) mLayoutPhone.getChildAt(i);
                if (TextUtils.equals(phone, v.getPhoneNumber())) {
                    addedPhone = true;
                    break;
                }
            }
            if (addedPhone) {
                continue;
            }
            PhoneItemView phoneView = new PhoneItemView(this);
            phoneView.setPhoneNumber(phone);
            // Highlighting applies only when there are two or more numbers. For example, with
            // mNumber "5551234", the entry "+15551234" contains it and gets the primary color,
            // while the others are drawn black.
            if (phoneList.size() > 1 && phone != null && mNumber != null && (phone.contains(mNumber) || mNumber.contains(phone))) {
                phoneView.setPhoneColor(getResources().getColor(R.color.colorPrimary));
            } else {
                phoneView.setPhoneColor(getResources().getColor(R.color.black));
            }
            // A divider is drawn whenever more list entries follow this one.
            phoneView.setDividerVisible(iterator.hasNext());
            phoneView.setOnPhoneItemClickListener(this);
            mLayoutPhone.addView(phoneView);
        }
    }

    private final BroadcastReceiver mCallLogChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every call_log broadcast restarts loading. onCreateLoader ignores the id and builds
            // a new PhoneLoader, so both sections are refreshed through onLoadFinished.
            LoaderManager.getInstance(ContactDetailActivity.this).restartLoader(1, null, ContactDetailActivity.this);
        }
    };
}
