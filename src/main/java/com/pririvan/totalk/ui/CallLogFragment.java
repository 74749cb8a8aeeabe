/*
 * Shows the device call log in a list: onCreateView builds a CursorAdapter and starts loader 1,
 * whose CallLogLoader cursor is handed to updateCursor, which swaps it into the adapter and
 * toggles the empty-state text. A local broadcast with action "com.pririvan.totalk.call_log"
 * restarts the same loader so the list reloads; the receiver is registered in onCreate and
 * unregistered in onDestroy. An AdMob banner is created before the adapter is set and is added as
 * a list header once it loads, and its pause, resume and destroy follow the fragment's lifecycle.
 * Names for numbers come from ContactsQuery and are kept in a per-fragment cache.
 */
package com.pririvan.totalk.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.cursoradapter.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.database.CallLogLoader;
import com.pririvan.totalk.database.ContactsQuery;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.CommonUtils;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.AdMobBannerView;
import com.pririvan.totalk.view.AdMobViewCallback;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment to display the call log.
 */
public class CallLogFragment extends ProgressFragment implements LoaderManager.LoaderCallbacks {
    private TextView emptyView;
    private CallLogAdapter adapter;

    /**
     * Maps a number to whatever ContactsQuery returned for it, including null or empty results, so
     * each number is queried at most once for the life of the fragment; nothing here clears it, so
     * a name looked up once keeps that value until the fragment is recreated.
     */
    private Map<String, String> contactNameCache = new HashMap<>();

    private AdMobBannerView adBanner;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("CallLogFragment onCreate");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pririvan.totalk.call_log");
        // Registered in onCreate rather than onCreateView so the receiver outlives view
        // recreation; it relies on context having been set by ProgressFragment.onAttach, which
        // runs before onCreate.
        LocalBroadcastManager.getInstance(context).registerReceiver(callLogReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_call_log, container, false);
        adapter = new CallLogAdapter(context);
        emptyView = rootView.findViewById(R.id.text_empty);
        listView = rootView.findViewById(R.id.list_call_log);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets the list take part in nested scrolling with a parent that supports it; the API
            // exists only from Lollipop on, hence the version check.
            listView.setNestedScrollingEnabled(true);
        }
        // Runs before setAdapter so the banner and its callback exist before any ad loads; the
        // header itself is only added later, when the ad finishes loading.
        initAd();
        listView.setAdapter(adapter);
        // Loader id 1 is also the one the broadcast receiver restarts; initLoader reuses an
        // existing loader and its last result after view recreation instead of querying again.
        getLoaderManager().initLoader(1, null, this);

        return rootView;
    }

    /**
     * Init the AdMob banner, added as list header once loaded.
     */
    public void initAd() {
        Logger.info("initGoogleAd");
        adBanner = new AdMobBannerView(context, R.string.admob_banner_id, AdSize.SMART_BANNER);
        adBanner.setCallback(new AdMobViewCallback() {
            @Override
            public void onAdLoaded(AdView adView) {
                // Guards against a second header when the banner reports a load more than once,
                // since the only header this list ever gets is the ad.
                if (listView.getHeaderViewsCount() > 0) {
                    return;
                }
                listView.addHeaderView(adView);
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adBanner != null) {
            // The banner is created anew in each onCreateView through initAd, so it is torn down
            // together with the view.
            adBanner.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adBanner != null) {
            adBanner.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adBanner != null) {
            adBanner.pause();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no broadcast can restart a loader on a
        // destroyed fragment.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(callLogReceiver);
    }

    /**
     * Receiver to get broadcast when call log changed.
     */
    private BroadcastReceiver callLogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Discards the current loader and builds a fresh CallLogLoader through onCreateLoader,
            // so the call log is queried again and the result arrives in onLoadFinished.
            getLoaderManager().restartLoader(1, null, CallLogFragment.this);
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CallLogLoader(context);
    }

    @Override
    public void onLoadFinished(Loader loader, Object c) {
        updateCursor(loader, (Cursor) c);
    }


    /**
     * A cursor that is null, already closed or has no rows is treated as empty: the adapter gets
     * null and the empty text shows. For example a load with 0 rows leaves the list blank with
     * text_empty visible, while 3 rows hide it. The adapter check skips all work before
     * onCreateView has run.
     */
    public void updateCursor(Loader<Cursor> loader, Cursor cursor) {
        if (adapter != null) {
            if (cursor == null || cursor.isClosed() || cursor.getCount() <= 0) {
                adapter.swapCursor(null);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                adapter.swapCursor(cursor);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    /**
     * Adapter used to bind call log data.
     */
    private class CallLogAdapter extends CursorAdapter implements View.OnClickListener {
        private LayoutInflater inflater;

        CallLogAdapter(Context context) {
            // Starts with no cursor and with auto-requery on; rows appear only once updateCursor
            // swaps a cursor in.
            super(context, null, true);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(R.layout.item_list_call_log, parent, false);
            // The holder caches the child views so bindView, called on every row reuse while
            // scrolling, avoids repeated findViewById.
            view.setTag(new CallLogHolder(view));
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            CallLogHolder holder = (CallLogHolder) view.getTag();
            // Set click listener for the item and the arrow view, resolved in onClick below
            holder.parentLayout.setOnClickListener(this);
            holder.arrowView.setOnClickListener(this);

            // Column 1 is read as the number, 2 as the call date passed to formatCallDate and 3 as
            // the call type; these indexes depend on the projection that CallLogLoader queries.
            String number = cursor.getString(1);
            // Show "Unknown" if the number is null.
            if (number == null) {
                number = getString(R.string.unknown);
            }

            // Set the view's tag with the number
            holder.arrowView.setTag(cursor.getString(1));
            // The arrow tag keeps the raw column value, which may be null, while the name lookup
            // uses number, which becomes the "unknown" string when null; onClick shows a toast
            // rather than acting on an empty tag.
            holder.nameText.setText(resolveName(number));
            holder.dateText.setText(CommonUtils.formatCallDate(context, cursor.getLong(2)));
            int type = cursor.getInt(3);
            Resources resources = getResources();
            // Missed calls get the red name colour and missed icon, incoming calls the incoming
            // icon; every other type value, outgoing or not, falls through to the outgoing icon.
            if (type == Calls.MISSED_TYPE) {
                holder.typeIcon.setImageResource(R.drawable.vector_call_miss);
                holder.nameText.setTextColor(resources.getColor(R.color.red));
            } else if (type == Calls.INCOMING_TYPE) {
                holder.typeIcon.setImageResource(R.drawable.vector_call_in);
                holder.nameText.setTextColor(resources.getColor(R.color.text_primary));
            } else {
                holder.typeIcon.setImageResource(R.drawable.vector_call_out);
                holder.nameText.setTextColor(resources.getColor(R.color.text_primary));
            }
        }

        /**
         * Checks the cache first, then ContactsQuery, and stores whatever comes back even when
         * null or empty, so numbers without a contact are not queried again; an empty result is
         * shown as the "unknown" string but cached as it was returned.
         */
        String resolveName(String number) {
            String displayName;
            if (contactNameCache.keySet().contains(number)) {
                displayName = contactNameCache.get(number);
            } else {
                ContactsQuery contactsQuery = ContactsQuery.getInstance(mContext);
                displayName = contactsQuery.getDisplayName(number);
                contactNameCache.put(number, displayName);
            }
            if (TextUtils.isEmpty(displayName)) {
                displayName = getString(R.string.unknown);
            }

            return displayName;
        }

        @Override
        public void onClick(View v) {
            // A click on the arrow opens the contact detail for the number in its tag; a click on
            // the row finds the arrow inside the row and dials its number. An empty or null number
            // shows the number_empty toast in both cases.
            if (v.getId() == R.id.view_arrow_round) {
                String number = (String) v.getTag();
                if (TextUtils.isEmpty(number)) {
                    ToastUtils.showToast(R.string.number_empty);
                    return;
                }
                ContactDetailActivity.startByNumber(mContext, number);
            } else {
                String number = v.findViewById(R.id.view_arrow_round).getTag();
                if (TextUtils.isEmpty(number)) {
                    ToastUtils.showToast(R.string.number_empty);
                    return;
                }
                CallManager.getInstance().startCallOutgoing(mContext, number);
            }
        }
    }

    /**
     * Looks up each row's views once per inflated row; all five ids must exist in
     * item_list_call_log.
     */
    private static class CallLogHolder {
        ImageView typeIcon;
        TextView nameText;
        TextView dateText;
        ConstraintLayout parentLayout;
        View arrowView;

        CallLogHolder(View view) {
            parentLayout = view.findViewById(R.id.parent_call_log);
            typeIcon = view.findViewById(R.id.img_call_type);
            nameText = view.findViewById(R.id.text_name);
            dateText = view.findViewById(R.id.text_date);
            arrowView = view.findViewById(R.id.view_arrow_round);
        }
    }
}
