/*
 * Shows the messages of one system thread, chosen by the intent's thread id, with the sender
 * address as title, loaded through ComposeLoader. Loader 1 starts in onCreate and restarts on each
 * local MSG_CHANGED broadcast received while resumed, and onLoadFinished replaces the list and
 * clears any selection. Tapping a message toggles a full date-time line under it. Long-pressing a
 * link in the body, through LinkTouchMethod, selects the message so the toolbar can copy or delete
 * it. The adapter, view holder, link listener and menu handlers share mEditingMode and
 * mEditingPosition, and onPause marks the thread read.
 */
package com.pririvan.totalk.ui.message;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.database.ComposeLoader;
import com.pririvan.totalk.database.MessageStore;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.DateUtil;
import com.pririvan.totalk.util.LinkTouchMethod;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.MyAutoLinkTextView;
import com.pririvan.totalk.vo.MessageModel;

import java.util.List;

public class SystemMsgActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<MessageModel>> {
    public static final String KEY_THREAD_ID = "id";
    /**
     * Intent extra with the sender address; it becomes the toolbar title unless it matches one of
     * the known senders.
     */
    public static final String KEY_ADDRESS = "address";

    private Context mContext;
    private Toolbar mToolbar;

    /**
     * Read once in onCreate; both the loader and markThreadRead in onPause use it.
     */
    private int mThreadId;
    private SystemMsgAdapter mMessageAdapter;

    private boolean mEditingMode;
    /**
     * -1 means no message is selected; otherwise an index into mMessageList.
     */
    private int mEditingPosition = -1;
    private List<MessageModel> mMessageList;

    private BroadcastReceiver mMsgChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.debug("ComposeActivity   mMsgChangeReceiver");
            // Reloads the thread through loader 1, the id used in onCreate.
            LoaderManager.getInstance(SystemMsgActivity.this).restartLoader(1, null, SystemMsgActivity.this);
        }
    };

    /**
     * Confirms, then deletes the selected message from MessageStore and the list, animates the
     * removal and ends editing; the screen closes when no messages remain. Cancel only ends
     * editing.
     */
    private void delete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.dialog_msg_delete);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // With no selection, nothing is deleted, but editing mode still ends.
            MessageModel model = mEditingPosition < 0 ? null : mMessageList.get(mEditingPosition);
            AppLogger.debug("delete at position: " + mEditingPosition + ", message: " + model);
            if (model != null) {
                long id = model.getId();
                MessageStore.getInstance(mContext).deleteMsg(id);
                mMessageList.remove(model);
                mMessageAdapter.notifyItemRemoved(mEditingPosition);
            }
            exitEditingMode();

            if (mMessageList.size() == 0) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            exitEditingMode();
        });

        builder.create().show();
    }

    /**
     * No-op unless editing; the saved position lets the old row be redrawn with the normal bubble.
     */
    private void exitEditingMode() {
        if (mEditingMode) {
            int position = mEditingPosition;

            mEditingMode = false;
            mEditingPosition = -1;
            renderMenu();

            mMessageAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Shows the copy and delete items from menu_compose only while a message is selected.
     */
    private void renderMenu() {
        mToolbar.getMenu().findItem(R.id.copy).setVisible(mEditingMode);
        mToolbar.getMenu().findItem(R.id.delete).setVisible(mEditingMode);
    }

    @Override
    public void onBackPressed() {
        // Back clears a selection first; a second press leaves the screen.
        if (mEditingMode) {
            exitEditingMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_msg);
        mContext = this;

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setElevation(10.0F);
        setSupportActionBar(mToolbar);

        // Defaults to thread 1 when the intent has no id.
        mThreadId = getIntent().getIntExtra(KEY_THREAD_ID, 1);
        String address = getIntent().getStringExtra(KEY_ADDRESS);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            getSupportActionBar().setElevation(10.0F);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The raw address is set first; the switch below replaces it only for the three listed
            // addresses.
            actionBar.setTitle(address);
            // Known system senders get a localized title instead of the raw address
            switch (address) {
                case "totalk.address.dhn_team":
                    actionBar.setTitle(R.string.dhn_team);
                    break;
                case "totalk.address.totalk_team":
                    actionBar.setTitle(R.string.totalk_team);
                    break;
                case "totalk.address.dct_assistant":
                    actionBar.setTitle(R.string.dct_assistant);
                    break;
            }
        }

        mMessageAdapter = new SystemMsgAdapter(this);

        // With reverse false, stackFromEnd is off, so messages fill from the top of the list
        // rather than the bottom.
        boolean reverse = false;

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setStackFromEnd(reverse);

        RecyclerView recyclerView = findViewById(R.id.recyclerView_message);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mMessageAdapter);

        // Loader id 1 matches the id restarted by mMsgChangeReceiver; initLoader reuses an
        // existing loader with that id.
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    @NonNull
    @Override
    public Loader<List<MessageModel>> onCreateLoader(int id, Bundle args) {
        return new ComposeLoader(this, mThreadId, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_compose, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<MessageModel>> loader) {
        if (mMessageList != null) {
            mMessageList.clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.copy) {
            ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager != null) {
                MessageModel model = mMessageList.get(mEditingPosition);
                if (model != null) {
                    // Copies the selected message body as plain text labeled "message", then ends
                    // editing.
                    ClipData clip = ClipData.newPlainText("message", model.getBody());
                    manager.setPrimaryClip(clip);
                    ToastUtils.showResId(R.string.copy_success);
                    exitEditingMode();
                }
            }
        } else if (itemId == R.id.delete) {
            delete();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Marks the thread read each time the screen is paused; any exception here or in
            // unregistering is logged and swallowed.
            MessageStore.getInstance(this).markThreadRead(mThreadId);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMsgChangeReceiver);
        } catch (Exception e) {
            AppLogger.warn("unregister MsgChangeReceiver error: " + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pririvan.totalk.MSG_CHANGED");
        // Registered on every resume and unregistered in onPause, so reloads happen only while the
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMsgChangeReceiver, filter);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<MessageModel>> loader, List<MessageModel> data) {
        // The selection is dropped before the swap because its index may not match the new list.
        exitEditingMode();
        mMessageList = data;
        mMessageAdapter.notifyDataSetChanged();
    }

    private class SystemMsgAdapter extends RecyclerView.Adapter<SystemMsgViewHolder> {
        private Context context;
        private LayoutInflater inflater;

        SystemMsgAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public void onBindViewHolder(@NonNull SystemMsgViewHolder holder, int position) {
            MessageModel model = mMessageList.get(position);

            holder.timestampText.setText(DateUtil.formatMessageTime(model.getDate()));
            holder.bodyText.setText(model.getBody());
            // A new LinkTouchMethod is set on every bind and captures this holder. A link tap
            // clears any selection, and a link long press selects this message.
            holder.bodyText.setMovementMethod(new LinkTouchMethod(SystemMsgActivity.this, new LinkTouchMethod.LinkClickListener() {
                @Override
                public void onLinkClick(String s, LinkTouchMethod.LinkType linkType) {
                    if (mEditingMode) {
                        exitEditingMode();
                    }
                }

                @Override
                public void onLinkLongPress() {
                    int adapterPos = holder.getAdapterPosition();
                    // Ignored while the holder has no adapter position, such as during removal.
                    if (adapterPos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    mEditingMode = true;

                    int pos = mEditingPosition;
                    // The holder's current adapter position is used here, not the position
                    // captured at bind time.
                    mEditingPosition = adapterPos;
                    renderMenu();

                    // Redraws the newly and previously selected messages. Example: message 1
                    // selected, long press on message 4 redraws 4, then 1; pressing 4 again
                    // redraws nothing.
                    if (mEditingPosition != pos) {
                        mMessageAdapter.notifyItemChanged(mEditingPosition);
                        if (pos >= 0) {
                            mMessageAdapter.notifyItemChanged(pos);
                        }
                    }
                }
            }));

            // Both branches set background and colour because recycled views may still show a
            // previous row's selection.
            if (mEditingPosition == position) {
                holder.bodyText.setBackgroundResource(R.drawable.bg_message_select);
                holder.bodyText.setTextColor(this.context.getResources().getColor(R.color.white));
            } else {
                holder.bodyText.setBackgroundResource(R.drawable.bg_message_in);
                holder.bodyText.setTextColor(this.context.getResources().getColor(R.color.text_primary));
            }

            // The date-time line follows the model's status flag, not the view, so a toggled row
            // keeps its state through recycling.
            if (model.isStatusVisible()) {
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText(DateUtil.formatDateTime(model.getDate()));
            } else {
                holder.statusText.setVisibility(View.GONE);
            }
        }

        @Override
        @NonNull
        public SystemMsgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View convertView = inflater.inflate(R.layout.item_list_system_message, parent, false);
            return new SystemMsgViewHolder(convertView);
        }

        @Override
        public int getItemCount() {
            return mMessageList == null ? 0 : mMessageList.size();
        }
    }


    private class SystemMsgViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView timestampText;
        MyAutoLinkTextView bodyText;
        TextView statusText;

        SystemMsgViewHolder(View itemView) {
            super(itemView);
            timestampText = itemView.findViewById(R.id.text_timestamp);
            bodyText = itemView.findViewById(R.id.text_body);
            statusText = itemView.findViewById(R.id.text_status);

            bodyText.setParentView(itemView);
            // Tap handling covers the whole row; link taps inside the body go through
            // LinkTouchMethod instead.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Any tap ends editing first, so tapping anywhere clears the copy/delete selection.
            if (mEditingMode) {
                exitEditingMode();
            }

            if (v == itemView) {
                int position = getAdapterPosition();
                if (position != mEditingPosition) {
                    exitEditingMode();
                }

                // A position outside the list is ignored instead of being passed to
                // get().
                if (position < 0 || position >= mMessageList.size()) {
                    return;
                }

                MessageModel model = mMessageList.get(position);
                // Each tap flips the flag and redraws the row. Example: the first tap on message 3
                // shows its date-time line, and a second tap hides it again.
                model.setStatusVisible(!model.isStatusVisible());
                mMessageAdapter.notifyItemChanged(position);
            }
        }
    }
}
