/*
 * Shows the list of missed calls supplied by MissedCallLoader. Tapping a row calls the number
 * back, the arrow opens its contact details, and a long press selects the row so the toolbar can
 * copy or delete it. Loader 1 starts in onCreate and restarts on each local MSG_CHANGED broadcast
 * received while the activity is resumed. onLoadFinished swaps in the new list and drops any
 * selection. The adapter, view holder and menu handlers share the editing state held in
 * mEditingMode and mEditingPosition, and onPause marks the intent's thread read.
 */
package com.pririvan.totalk.ui.message;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.pririvan.totalk.database.ContactsDao;
import com.pririvan.totalk.database.MissedCallLoader;
import com.pririvan.totalk.database.MessageStore;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.dial.ContactDetailActivity;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.CallManager;
import com.pririvan.totalk.util.DateUtil;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.vo.MessageModel;

import java.util.HashMap;
import java.util.List;

public class MissedCallActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<MessageModel>> {
    /**
     * Intent extra key for the thread id; onPause reads it with 0 as the default.
     */
    public static final String KEY_THREAD_ID = "id";

    private Context mContext;
    private Toolbar mToolbar;

    private MissedCallAdapter mAdapter;

    private boolean mEditingMode;
    /**
     * -1 means no row is selected; otherwise an index into mMissedCallList and the row drawn
     * highlighted.
     */
    private int mEditingPosition = -1;
    /**
     * Null until the first load finishes; getItemCount counts null as zero rows.
     */
    private List<MessageModel> mMissedCallList;
    /**
     * Cache from number to display name, filled lazily by getDisplayName. Entries are never
     * refreshed, so later contact edits show only after the activity is recreated.
     */
    private HashMap<String, String> mNumberNameMap = new HashMap<>();

    /**
     * Restarts loader 1, the same id passed to initLoader, so the list is reloaded from the store;
     * registered only between onResume and onPause.
     */
    private BroadcastReceiver mMsgChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoaderManager.getInstance(MissedCallActivity.this).restartLoader(1, null, MissedCallActivity.this);
        }
    };

    /**
     * Asks for confirmation. OK deletes the selected message from MessageStore and the in-memory
     * list, animates the removal, leaves editing mode and closes the screen once the list is
     * empty; Cancel only leaves editing mode.
     */
    private void delete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.dialog_msg_delete);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // A negative position means nothing is selected: nothing is deleted, but editing mode
            // still ends.
            MessageModel model = mEditingPosition < 0 ? null : mMissedCallList.get(mEditingPosition);
            AppLogger.debug("delete at position: " + mEditingPosition + ", model: " + model);
            if (model != null) {
                long id = model.getId();
                MessageStore.getInstance(mContext).deleteMsg(id);
                mMissedCallList.remove(model);
                mAdapter.notifyItemRemoved(mEditingPosition);
            }
            exitEditingMode();

            // Deleting the last row closes the activity instead of leaving an empty list on
            // screen.
            if (mMissedCallList.size() == 0) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            exitEditingMode();
        });

        builder.create().show();
    }

    /**
     * Does nothing when not editing. The old position is saved before the reset so that row can be
     * redrawn without its highlight.
     */
    private void exitEditingMode() {
        if (mEditingMode) {
            int position = mEditingPosition;

            mEditingMode = false;
            mEditingPosition = -1;
            renderMenu();

            mAdapter.notifyItemChanged(position);

        }
    }

    private String getDisplayName(String number) {
        // containsKey is tested rather than a null get, so a number with no contact name is cached
        // as null and looked up only once.
        if (mNumberNameMap.containsKey(number)) {
            return mNumberNameMap.get(number);
        }

        String displayName = ContactsDao.getInstance(this).getDisplayName(number);
        mNumberNameMap.put(number, displayName);
        return displayName;
    }

    /**
     * Copy and delete are shown only while a row is selected; both items come from menu_compose,
     * inflated in onCreateOptionsMenu.
     */
    private void renderMenu() {
        mToolbar.getMenu().findItem(R.id.copy).setVisible(mEditingMode);
        mToolbar.getMenu().findItem(R.id.delete).setVisible(mEditingMode);
    }

    @Override
    public void onBackPressed() {
        // Back first clears a selection; only a second press leaves the screen.
        if (mEditingMode) {
            exitEditingMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missed_call);

        mContext = this;

        mToolbar = findViewById(R.id.toolbar);
        // View.setElevation exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mToolbar.setElevation(10.0F);
        }
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            getSupportActionBar().setElevation(10.0F);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mAdapter = new MissedCallAdapter(this);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    @NonNull
    @Override
    public Loader<List<MessageModel>> onCreateLoader(int id, Bundle args) {
        return new MissedCallLoader(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_compose, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<MessageModel>> loader) {
        // Empties the current list in place so the adapter sees no rows once the loader's data is
        // released.
        if (mMissedCallList != null) {
            mMissedCallList.clear();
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
                // The row body holds the phone number, which is copied as plain text with the
                // label "number".
                MessageModel model = mMissedCallList.get(mEditingPosition);
                if (model != null) {
                    ClipData clip = ClipData.newPlainText("number", model.getBody());
                    manager.setPrimaryClip(clip);
                    ToastUtils.showResId(R.string.copy_success);
                    exitEditingMode();
                }
            }
        }
        else if (itemId == R.id.delete) {
            delete();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Falls back to thread 0 when the intent carries no id.
            int threadId = this.getIntent().getIntExtra(KEY_THREAD_ID, 0);
            MessageStore.getInstance(this).markThreadRead(threadId);
            // Both calls share one try block; any exception is logged and swallowed so pausing
            // never fails.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMsgChangeReceiver);
        } catch (Exception e) {
            AppLogger.warn("unregister MsgChangeReceiver error: " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pririvan.totalk.MSG_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMsgChangeReceiver, filter);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<MessageModel>> loader, List<MessageModel> data) {
        // The selection is cleared before the list is replaced, since the old index may point at a
        // different message in the new data.
        exitEditingMode();
        mMissedCallList = data;
        mAdapter.notifyDataSetChanged();
    }

    private class MissedCallAdapter extends RecyclerView.Adapter<MissedCallViewHolder> implements View.OnClickListener {
        private Context context;
        private LayoutInflater inflater;

        MissedCallAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public void onBindViewHolder(MissedCallViewHolder holder, int position) {
            MessageModel model = mMissedCallList.get(position);
            // The body is used as the phone number, and the name shown comes from the cache.
            holder.nameText.setText(getDisplayName(model.getBody()));
            holder.dateText.setText(DateUtil.formatMessageTime(model.getDate()));

            holder.arrowView.setOnClickListener(this);
            // The tag carries the number to onClick; it is rewritten on every bind, so recycled
            // views always hold the current row's number.
            holder.arrowView.setTag(model.getBody());

            // Both branches set every colour because views are recycled: a view that once showed
            // the selected row must be reset to normal colours.
            if (mEditingPosition == position) {
                holder.itemView.setSelected(true);
                holder.nameText.setTextColor(context.getResources().getColor(R.color.white));
                holder.dateText.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                holder.itemView.setSelected(false);
                holder.nameText.setTextColor(context.getResources().getColor(R.color.text_primary));
                holder.dateText.setTextColor(context.getResources().getColor(R.color.text_detail));
            }
        }

        @Override
        public MissedCallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = inflater.inflate(R.layout.item_list_missed_call, parent, false);
            return new MissedCallViewHolder(convertView);
        }

        @Override
        public int getItemCount() {
            return mMissedCallList == null ? 0 : mMissedCallList.size();
        }

        /**
         * Arrow tap: an empty number shows a toast instead of opening ContactDetailActivity.
         */
        @Override
        public void onClick(View v) {
            String number = (String) v.getTag();
            if (TextUtils.isEmpty(number)) {
                ToastUtils.showResId(R.string.number_empty);
            } else {
                ContactDetailActivity.start(MissedCallActivity.this, number);
            }
        }
    }

    private class MissedCallViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView nameText;
        TextView dateText;
        View arrowView;

        MissedCallViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.text_name);
            dateText = itemView.findViewById(R.id.text_date);
            arrowView = itemView.findViewById(R.id.view_arrow_round);

            View container = itemView.findViewById(R.id.container);
            container.setOnClickListener(this);
            container.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            AppLogger.debug("======= onclick");

            int position = getAdapterPosition();
            // NO_POSITION occurs while the holder is being removed or the data changed before
            // layout; such taps are ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Tapping a row other than the selected one ends editing first; tapping the selected
            // row keeps it selected and still places the call.
            if (position != mEditingPosition) {
                exitEditingMode();
            }

            MessageModel model = mMissedCallList.get(position);
            CallManager.getInstance().startCall(MissedCallActivity.this, model.getBody());
        }

        /**
         * Enters editing mode on this row and redraws both the new and the previously selected
         * row. Example: row 2 selected, long press on row 5 gives pos=2 and mEditingPosition=5, so
         * rows 5 and 2 are redrawn; pressing row 5 again redraws nothing. Returning true consumes
         * the event, so no click follows.
         */
        @Override
        public boolean onLongClick(View v) {
            AppLogger.debug("======= onLongClick");

            mEditingMode = true;

            int pos = mEditingPosition;
            mEditingPosition = getAdapterPosition();
            renderMenu();

            if (mEditingPosition != pos) {
                mAdapter.notifyItemChanged(mEditingPosition);
                if (pos >= 0) {
                    mAdapter.notifyItemChanged(pos);
                }
            }
            return true;
        }
    }
}
