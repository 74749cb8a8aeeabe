/*
 * Shows stored messages in a list, loading them asynchronously through a MessageLoader under
 * loader id 1 and showing a progress view until the first result arrives. Loader results replace
 * the messages field, and the inner adapter reads that shared field to size and fill rows. The
 * delete menu item opens a confirmation dialog whose OK button clears the message table and
 * restarts the same loader so the list reloads. Opening the screen also resets the stored message
 * count to zero.
 */
package com.pririvan.totalk.ui;

import com.pririvan.totalk.ui.base.BaseActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.config.CallSettings;
import com.pririvan.totalk.data.DbHelper;
import com.pririvan.totalk.data.DbHelperFactory;
import com.pririvan.totalk.data.MessageLoader;
import com.pririvan.totalk.util.DateUtil;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.view.ExpandableTextView;
import com.pririvan.totalk.vo.MessageVO;

import java.util.List;

public class MessageActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks {

    /**
     * Null until the first load finishes; the adapter treats null as an empty list.
     */
    private List<MessageVO> messages;
    private MessageAdapter adapter;
    private View progressView;

    /**
     * Builds the same confirmation dialog as the delete menu item; the Cancel button only
     * dismisses it.
     */
    private void showDeleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notice);
        builder.setMessage(R.string.delete_confirm);
        builder.setPositiveButton(R.string.ok, new DeleteConfirmListener(this))
            .setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    private void showMessages(List<MessageVO> list) {
        messages = list;
        adapter.notifyDataSetChanged();
        progressView.setVisibility(View.GONE);
    }

    /**
     * Deletes every row whose _id is positive, then restarts loader 1 so the list requeries. Any
     * exception is logged, not thrown, and the database is closed only if it was opened.
     */
    private void deleteAllMessages() {
        DbHelper helper = DbHelperFactory.getHelper(this);
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.delete("message",
                    "_id>0", null);
            // Restarting with the id used in initLoader replaces the old loader, so onLoadFinished
            // delivers the emptied result.
            getSupportLoaderManager().restartLoader(1, null, this);
        } catch (Exception e) {
            Logger.error("delete all messages error", e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_message);
        progressView = findViewById(R.id.progress_loading);
        adapter = new MessageAdapter(this);
        ListView listView = findViewById(R.id.list_message);
        listView.setAdapter(adapter);
        // While the adapter reports zero rows, the list shows text_empty in its place.
        listView.setEmptyView(findViewById(R.id.text_empty));

        // Id 1 here must match restartLoader in deleteAllMessages; results arrive in
        // onLoadFinished.
        getSupportLoaderManager().initLoader(1, null, this);

        // Resets the stored message count as soon as the screen opens, before any messages are
        // loaded.
        CallSettings.getInstance().setMessageCount(this, 0);
    }

    @Override
    public Loader<List<MessageVO>> onCreateLoader(int id, Bundle args) {
        // Id and args are ignored; every loader this activity asks for is a MessageLoader.
        return new MessageLoader(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_message_delete, menu);
        return true;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The unchecked cast relies on onCreateLoader always returning a MessageLoader of
        // List<MessageVO>.
        messages = (List<MessageVO>)data;
        adapter.notifyDataSetChanged();
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Clears the current list in place, then redraws the list as empty.
        messages.clear();
        adapter.notifyDataSetChanged();
        progressView.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.action_delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.notice);
            builder.setMessage(R.string.delete_confirm);
            builder.setPositiveButton(R.string.ok, new DeleteConfirmListener(this))
                    .setNegativeButton(R.string.cancel, null);
            builder.create().show();
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The OK button of the delete confirmation: empties the message table.
     */
    private static final class DeleteConfirmListener implements DialogInterface.OnClickListener {
        /**
         * Holds the activity so the dialog click can call its private deleteAllMessages.
         */
        private final MessageActivity activity;

        DeleteConfirmListener(MessageActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.deleteAllMessages();
        }
    }

    /**
     * Caches the three child views of one row so recycled rows skip repeated findViewById lookups.
     */
    private static final class ViewHolder {
        private TextView titleView;

        private TextView dateView;

        private ExpandableTextView messageView;

        ViewHolder(View parent) {
            titleView = parent.findViewById(R.id.text_title);
            dateView = parent.findViewById(R.id.text_date);
            messageView = parent.findViewById(R.id.text_message);
        }
    }

    /**
     * Non-static so it reads the activity's messages field directly, seeing each new list after
     * notifyDataSetChanged.
     */
    private final class MessageAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        MessageAdapter(Context context) {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final int getCount() {
            return messages == null ? 0 : messages.size();
        }

        @Override
        public final Object getItem(int position) {
            return messages == null ? null : messages.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // Row ids are just positions, so ids are not stable across reloads.
            return position;
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // A null view means no recycled row exists; a new one is inflated and its holder
            // stored as the tag for reuse.
            if (view == null) {
                view = inflater.inflate(R.layout.item_list_message, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }
            MessageVO message = messages.get(position);
            holder.titleView.setText(message.getTitle());
            // The raw creation time is formatted by DateUtil.formatMessageTime before display.
            holder.dateView.setText(DateUtil.formatMessageTime(message.getCreateTime()));
            holder.messageView.setText(message.getMsg());
            return view;
        }
    }
}
