/*
 * Shows the device call log as a list and keeps it current. A loader feeds cursors through
 * onLoadFinished into a CursorAdapter, and an empty-state text appears when there are no rows. A
 * local broadcast with the call_log action restarts that loader and refreshes the missed-call tab
 * icon on MainActivity. Each row offers three actions: a tap places a call, the arrow opens
 * ContactDetailActivity, and a long press asks to delete that number's entries. A confirmed delete
 * sends the same broadcast, so the list reloads itself. Contact names are cached per number in a
 * map that the fragment and its adapter share.
 */
package com.pririvan.totalk.ui.dial;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.database.CallLogLoader;
import com.pririvan.totalk.database.ContactsDao;
import com.pririvan.totalk.database.MessageStore;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.DateUtil;
import com.pririvan.totalk.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Loader id 1 is used both for the first load and for every restart from the broadcast receiver,
 * so one loader instance serves the list.
 */
public class CallLogFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private CallLogAdapter mAdapter;

    private TextView mEmptyView;
    /**
     * Holds a cached name for each number, including null or empty lookup results, so a number
     * with no contact is queried only once. The map is never cleared, so a cached name stays until
     * the fragment is recreated.
     */
    private final Map<String, String> mNameMap = new HashMap<>();


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug("CallLogFragment onCreate");
        // The loader is started in onCreate rather than onCreateView, so it is tied to the
        // fragment's lifetime. Its results reach the list only through onLoadFinished.
        LoaderManager.getInstance(this).initLoader(1, null, this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pririvan.totalk.call_log");
        // Registered here and unregistered in onDestroy, so the receiver spans the same lifetime
        // as the loader it restarts.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mCallLogChangeReceiver, intentFilter);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CallLogLoader(mContext);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_call_log, container, false);

        // The adapter outlives the view, so a recreated view reuses the cursor it already holds.
        // The empty text is hidden here because onLoadFinished may not run again for that data.
        if (mAdapter == null) {
            mAdapter = new CallLogAdapter(mContext);
        }
        mEmptyView = root.findViewById(R.id.text_empty);
        if (mAdapter.getCount() > 0) {
            mEmptyView.setVisibility(View.GONE);
        }
        ListView listView = root.findViewById(R.id.list_call_log);
        listView.setNestedScrollingEnabled(true);
        listView.setAdapter(mAdapter);
        AppLog.debug("CallLogFragment onCreateView");
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCallLogChangeReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLog.debug("CallLogFragment onDestroyView");
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        AppLog.debug("CallLogLoader onLoaderReset ==> " + mAdapter);
        if (mAdapter != null) {
            // Drops the adapter's reference to the cursor before the loader releases it, so no
            // later bind reads a closed cursor.
            mAdapter.swapCursor(null);
        }


    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("CallLogFragment onResume");
        if (mAdapter != null) {
            // Rebinds the visible rows, so names and dates are recomputed from the current cursor
            // each time the fragment returns.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (mAdapter != null && mEmptyView != null) {
            // An open cursor is swapped in; a null or closed result clears the adapter. The empty
            // view shows whenever there are no rows.
            mAdapter.swapCursor(data != null && !data.isClosed() ? data : null);
            if (data != null && !data.isClosed() && data.getCount() > 0) {
                mEmptyView.setVisibility(View.GONE);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    private static class CallLogViewHolder {
        ConstraintLayout parentLayout;
        ImageView callTypeIcon;
        ImageView smsIcon;
        TextView nameView;
        TextView dateView;
        View arrowView;


        CallLogViewHolder(View root) {
            parentLayout = root.findViewById(R.id.parent_call_log);
            callTypeIcon = root.findViewById(R.id.img_call_type);
            nameView = root.findViewById(R.id.text_name);
            dateView = root.findViewById(R.id.text_date);
            arrowView = root.findViewById(R.id.view_arrow_round);
            smsIcon = root.findViewById(R.id.sms_icon_img);
        }
    }

    /**
     * Starts with no cursor. Rows appear only after swapCursor in onLoadFinished.
     */
    private class CallLogAdapter extends CursorAdapter implements View.OnClickListener {
        private final Context context;
        private final LayoutInflater inflater;


        CallLogAdapter(Context context) {
            super(context, null, true);
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // Looks up the contact name for a number, caching the result per number
        String getDisplayName(String number) {
            String name;
            // containsKey is checked instead of testing the value, so a cached null still counts
            // as a hit and skips the contacts query.
            if (mNameMap.keySet().contains(number)) {
                name = mNameMap.get(number);
            } else {
                name = ContactsDao.getInstance(context).getDisplayName(number);
                mNameMap.put(number, name);
            }
            // A null or empty name, cached or fresh, is shown as the "unknown" string.
            return TextUtils.isEmpty(name) ? getString(R.string.unknown) : name;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A cursor with no columns leaves the recycled row exactly as it was last bound.
            if (cursor.getColumnCount() == 0) {
                return;
            }
            CallLogViewHolder holder = (CallLogViewHolder) view.getTag();
            // The adapter itself handles arrow clicks. The row's number travels in the arrow's
            // tag, set a few lines below, because views are recycled.
            holder.arrowView.setOnClickListener(this);
            String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
            // A missing number becomes an empty string; the row shows the "unknown" text and the
            // click handlers report the empty number.
            if (number == null)
                number = "";
            // The "second_number" column decides whether the SMS icon is shown, and the same value
            // is used later by the row click.
            String secondNumber = cursor.getString(cursor.getColumnIndex("second_number"));
            AppUtils.showSecondNumberIcon(holder.smsIcon, secondNumber);
            holder.arrowView.setTag(number);
            holder.nameView.setText(TextUtils.isEmpty(number) ? getString(R.string.unknown) : getDisplayName(number));
            // The "data" column holds the call time that is passed to the formatter.
            holder.dateView.setText(DateUtil.formatMessageTime(cursor.getLong(
                    cursor.getColumnIndex("data"))));
            int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
            Resources resources = getResources();

            // Forces left-to-right so phone numbers keep their digit order in right-to-left
            // locales.
            holder.nameView.setTextDirection(View.TEXT_DIRECTION_LTR);
            // Missed calls get the missed icon and red text. Incoming calls get the incoming icon.
            // Every other type, such as type 2 or any unknown value, falls to the outgoing icon.
            if (type == CallLog.Calls.MISSED_TYPE) {
                holder.callTypeIcon.setImageResource(R.drawable.vector_call_miss);
                holder.nameView.setTextColor(resources.getColor(R.color.red));
            } else if (type == CallLog.Calls.INCOMING_TYPE) {
                holder.callTypeIcon.setImageResource(R.drawable.vector_call_in);
                holder.nameView.setTextColor(resources.getColor(R.color.text_primary));
            } else {
                holder.callTypeIcon.setImageResource(R.drawable.vector_call_out);
                holder.nameView.setTextColor(resources.getColor(R.color.text_primary));
            }
            String finalNumber = number;
            // An empty number shows a toast and no call is placed. If the row's second number is
            // one of the user's own numbers according to AppConfig, it is posted to the shared
            // InCallVM before startCall runs. Otherwise the call starts without it.
            holder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (TextUtils.isEmpty(finalNumber)) {
                        ToastUtils.showResId(R.string.number_empty);
                        return;
                    } else if (!TextUtils.isEmpty(secondNumber)) {
                        if (AppConfig.getInstance().findMyPhoneNumber(secondNumber) != null) {
                            App.instance().getAppViewModelProvider().get(InCallVM.class).getSecondNumber().postValue(secondNumber);
                        }
                    }
                    CallManager.getInstance().startCall(CallLogAdapter.this.context, finalNumber);
                }
            });
            // Returns true from showDeleteConfirm, so the long press is consumed and the tap
            // listener does not fire as well.
            holder.parentLayout.setOnLongClickListener(view1 -> showDeleteConfirm(finalNumber, view1));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(R.layout.item_list_call_log, parent, false);
            view.setTag(new CallLogViewHolder(view));
            return view;
        }


        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.view_arrow_round) {
                String number = (String) v.getTag();
                if (TextUtils.isEmpty(number)) {
                    ToastUtils.showResId(R.string.number_empty);
                    return;
                }
                ContactDetailActivity.start(context, number);
            }
        }

        /**
         * Deletes every stored entry for the number, then broadcasts. The broadcast makes this
         * fragment and any open detail screen reload.
         */
        private void deleteCallLog(String number, DialogInterface dialog, int which) {
            MessageStore.getInstance(context).deleteCallLog(number);
            App.sendCallLogChangeBroadcast();
            dialog.dismiss();
        }

        private static void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        private boolean showDeleteConfirm(String finalNumber, View v) {
            // Because the dialog is not cancelable, only OK, which deletes, or Cancel, which
            // dismisses, can close it.
            new AlertDialog.Builder(context)
                    .setTitle(R.string.warning)
                    .setCancelable(false)
                    .setMessage(R.string.delete_call_log)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        this.deleteCallLog(finalNumber, dialog, which);
                    })
                    .setNegativeButton(R.string.cancel, CallLogFragment.CallLogAdapter::dismissDialog)
                    .create()
                    .show();

            return true;
        }

    }

    /**
     * Runs for each call_log broadcast, including those sent after a delete here. The tab icon is
     * updated only when the host context is MainActivity.
     */
    private final BroadcastReceiver mCallLogChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mContext != null && mContext instanceof MainActivity) {
                ((MainActivity) mContext).setMissCallTabIcon();
            }
            LoaderManager.getInstance(CallLogFragment.this).restartLoader(1, null, CallLogFragment.this);
        }
    };

}
