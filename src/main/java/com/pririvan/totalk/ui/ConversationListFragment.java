/*
 * Shows the message conversations in a ListView fed by a cursor from loader id 1, and lets the
 * user open them or delete them. Every reload goes through restartLoader(1, ...): at view
 * creation, after a delete, on a local MSG_CHANGED broadcast, and from a content observer on the
 * contact-updated URI. onLoadFinished hands each result to showCursor. The inner adapter binds
 * each row, giving the fixed system addresses fixed titles and other addresses a contact name
 * cached in addressNames. The observer clears that cache, and onDestroyView removes the receiver
 * and observer registered while the view was built.
 */
package com.pririvan.totalk.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.business.MsgNotifier;
import com.pririvan.totalk.database.ContactsQuery;
import com.pririvan.totalk.database.ConversationsLoader;
import com.pririvan.totalk.database.DbSchema;
import com.pririvan.totalk.database.MessageDatabase;
import com.pririvan.totalk.util.CommonUtils;

import java.util.HashMap;

public class ConversationListFragment extends ProgressFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    /**
     * Stays null until onCreateView runs, which is why showCursor and onLoaderReset check it
     * before use.
     */
    private ConversationAdapter adapter;
    /**
     * Shown in place of rows when the loaded cursor is null or has no rows, and hidden otherwise.
     */
    private View emptyView;

    /**
     * Maps an address to its display name so bindView does not query contacts for every row it
     * binds; containsKey decides a hit, so a null name is cached as well.
     */
    private HashMap<String, String> addressNames;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        showCursor(loader, cursor);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected below are not called, and
        // the delete-all item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_conversations, container, false);

        adapter = new ConversationAdapter(context);

        ListView listView = fragmentView.findViewById(R.id.list_conversation);
        // setNestedScrollingEnabled on a ListView exists only from Lollipop, so older versions
        // skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            listView.setNestedScrollingEnabled(true);
        }
        listView.setAdapter(adapter);
        emptyView = fragmentView.findViewById(R.id.text_empty);

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // The cache is recreated with each new view, so names are looked up again after the view
        // is rebuilt.
        addressNames = new HashMap<>();
        loadConversations();
        // The true argument also covers URIs below contactUpdatedUri, so a change to any of them
        // clears cached names and reloads the list.
        context.getContentResolver().registerContentObserver(DbSchema.contactUpdatedUri, true,
                conversationObserver);
        return fragmentView;
    }

    /**
     * Restarts loader 1, which drops any earlier result and loads again, then registers
     * messageChangedReceiver for the local MSG_CHANGED action; it is called from onCreateView and
     * from conversationObserver.
     */
    public void loadConversations() {
        getLoaderManager().restartLoader(1, null, this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pririvan.totalk.MSG_CHANGED");
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(messageChangedReceiver, filter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_msg_delete, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delete-all asks for confirmation first; only the positive button runs
        // deleteAllConversations, and cancel just closes the dialog.
        if (item.getItemId() == R.id.action_delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.dialog_msg_delete);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteAllConversations();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes every message, reloads the list, announces the change through the message-changed
     * broadcast, and also cancels both the message and the missed-call notifications.
     */
    private void deleteAllConversations() {
        MessageDatabase.getInstance(context).deleteAllMsg();
        getLoaderManager().restartLoader(1, null, this);
        App.sendMessageChangedBroadcast();
        MsgNotifier.cancelMsgNotification(context);
        MsgNotifier.cancelMissedCallNotification(context);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // id and args are ignored, because this fragment only uses loader id 1.
        return new ConversationsLoader(context);
    }

    public void showCursor(Loader<Cursor> loader, Cursor data) {
        if (adapter == null) return;
        // The adapter always takes the new result, so rows the reload no longer holds go; on a
        // null or empty result the empty text is shown as well.
        adapter.swapCursor(data);
        if (data == null || data.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Takes the old cursor away from the adapter when the loader is reset; nothing is done if
        // no view was ever created.
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        // CursorAdapter.getItem returns its cursor moved to that position, so _id and address
        // below are read from the tapped row.
        Cursor cursor = (Cursor) adapter.getItem(position);
        int msgId = cursor.getInt(cursor.getColumnIndex("_id"));
        String address = cursor.getString(cursor.getColumnIndex("address"));
        // The address picks the screen: the missed-call address opens MissedCallActivity with only
        // the row id, the two team addresses open SystemMsgActivity, and any other address opens
        // ComposeActivity as a contact conversation. Switching on a null address throws.
        switch (address) {
            case "totalk.address.missed_call":
                intent = new Intent(context, MissedCallActivity.class);
                intent.putExtra("id", msgId);
                break;
            case "totalk.address.dhn_team":
            case "totalk.address.totalk_team":
                intent = new Intent(context, SystemMsgActivity.class);
                intent.putExtra("address", address);
                intent.putExtra("id", msgId);
                break;
            default:
                intent = new Intent(context, ComposeActivity.class);
                intent.putExtra("address", address);
                intent.putExtra("id", msgId);
                break;
        }
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.dialog_msg_delete);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteConversation(position);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
        return true;
    }

    /**
     * Reads the row's _id when the user confirms and passes it to deleteMsgThread, then reloads
     * the list and sends the message-changed broadcast.
     */
    private void deleteConversation(int position) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        int msgId = cursor.getInt(cursor.getColumnIndex("_id"));
        MessageDatabase.getInstance(context).deleteMsgThread((long) msgId);
        getLoaderManager().restartLoader(1, null, this);
        App.sendMessageChangedBroadcast();
    }

    /**
     * Returns the cached name for an address, or asks ContactsQuery once and caches whatever it
     * returns, null included. An address without a contact is then not queried again until the
     * cache is cleared.
     */
    private String lookupContactName(String address) {
        if (addressNames.containsKey(address)) {
            return addressNames.get(address);
        }
        String name = ContactsQuery.getInstance(context).getDisplayName(address);
        addressNames.put(address, name);
        return name;
    }

    /**
     * Reloads the list when a message-changed broadcast arrives; unlike conversationObserver, it
     * keeps the name cache.
     */
    private BroadcastReceiver messageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getLoaderManager().restartLoader(1, null, ConversationListFragment.this);
        }
    };

    private class ConversationAdapter extends CursorAdapter {
        private LayoutInflater inflater;

        ConversationAdapter(Context context) {
            // Starts without a cursor, and true turns on auto-requery; loader results arrive later
            // through swapCursor.
            super(context, null, true);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(R.layout.item_list_conversation, parent, false);
            ConversationViewHolder viewHolder = new ConversationViewHolder(view);
            // The holder goes in the view's tag so that bindView can reuse the looked-up child
            // views when rows are recycled.
            view.setTag(viewHolder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ConversationViewHolder viewHolder = (ConversationViewHolder) view.getTag();
            String address = cursor.getString(cursor.getColumnIndex("address"));
            String snippet = cursor.getString(cursor.getColumnIndex("snippet"));
            // trim runs before any null check, so every row must carry a non-null snippet.
            snippet = snippet.trim();
            long date = cursor.getLong(cursor.getColumnIndex("date"));
            int read = cursor.getInt(cursor.getColumnIndex("read"));
            // The dot is shown when read equals 1 and hidden for any other value, 0 included.
            if (read == 1) {
                viewHolder.dotView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.dotView.setVisibility(View.GONE);
            }
            // For the missed-call row, the snippet is passed to lookupContactName as an address,
            // so the body shows the name found for it rather than the raw text.
            switch (address) {
                case "totalk.address.missed_call":
                    viewHolder.titleView.setText(R.string.missed_call);
                    viewHolder.bodyView.setText(lookupContactName(snippet));
                    break;
                case "totalk.address.dhn_team":
                    viewHolder.titleView.setText(R.string.dhn_team);
                    viewHolder.bodyView.setText(snippet);
                    break;
                case "totalk.address.totalk_team":
                    viewHolder.titleView.setText(R.string.totalk_team);
                    viewHolder.bodyView.setText(snippet);
                    break;
                default:
                    viewHolder.titleView.setText(lookupContactName(address));
                    viewHolder.bodyView.setText(snippet);
                    break;
            }
            viewHolder.dateView.setText(CommonUtils.formatTime(context, date));
        }
    }

    /**
     * Holds the four child views of one row, so a bind does not call findViewById again.
     */
    private class ConversationViewHolder {
        private ImageView dotView;
        private TextView titleView;
        private TextView dateView;
        private TextView bodyView;

        private ConversationViewHolder(View view) {
            dotView = view.findViewById(R.id.img_dot);
            titleView = view.findViewById(R.id.text_title);
            dateView = view.findViewById(R.id.text_date);
            bodyView = view.findViewById(R.id.text_body);
        }
    }

    /**
     * new Handler() binds to the looper of the thread that builds the fragment, and onChange is
     * delivered on that thread.
     */
    private ContentObserver conversationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // addressNames is null until onCreateView runs, hence the check; clearing it makes
            // every name be looked up again on the next bind.
            if (addressNames != null) {
                addressNames.clear();
            }
            loadConversations();
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registrations made in onCreateView and loadConversations, so neither callback
        // reloads once the view is gone.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(messageChangedReceiver);
        context.getContentResolver().unregisterContentObserver(conversationObserver);
    }
}
