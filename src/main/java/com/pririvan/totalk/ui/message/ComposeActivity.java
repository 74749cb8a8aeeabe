/*
 * Shows one conversation's messages in a list and sends new text messages from an input box. A
 * loader supplies the thread's messages, and while the screen is resumed a local broadcast
 * restarts it; each reload replaces the whole list and clears any selection. Sending writes an
 * outbox row first, shows it with a sending status and posts it to the server. When the request
 * ends, the row leaves the sending set and is marked -1 on failure, which shows its resend button.
 * Long-pressing a message body selects it and shows copy and delete menu items; tapping another
 * row or pressing back clears the selection.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.database.ComposeLoader;
import com.pririvan.totalk.database.ContactsDao;
import com.pririvan.totalk.database.MessageStore;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.DateUtil;
import com.pririvan.totalk.util.LinkTouchMethod;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.MyAutoLinkTextView;
import com.pririvan.totalk.vo.MessageModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

//发送短信

public class ComposeActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<List<MessageModel>>, View.OnClickListener {
    /**
     * Intent extra keys read in onCreate; a missing thread id falls back to 0.
     */
    public static final String KEY_THREAD_ID = "id";
    public static final String KEY_ADDRESS = "address";

    /**
     * View types returned by getItemViewType; they choose between the incoming and outgoing
     * layouts and holders.
     */
    private static final int MESSAGE_TYPE_IN = 0;
    private static final int MESSAGE_TYPE_OUT = 1;

    private Context mContext;
    private RecyclerView mRecyclerView;
    private MessageAdapter mMessageAdapter;
    private EditText mEditMessage;
    private View mBtnSend;
    private Toolbar mToolbar;

    private int mThreadId;
    private String mAddress;
    /**
     * Replaced wholesale by the loader's list in onLoadFinished, so a reference to one of its
     * items can go stale after a reload.
     */
    private List<MessageModel> mMessageList = new ArrayList<>();
    /**
     * True while a message is selected; mEditingPosition then holds that row's adapter position,
     * otherwise -1. exitEditingMode resets both together.
     */
    private boolean mEditingMode;
    private int mEditingPosition = -1;
    /**
     * Ids of outbox rows whose request is in flight. Binding shows the sending text instead of the
     * time for these ids; they are added on send or resend and removed in onRequestEnd.
     */
    private HashSet<Long> mSendingIds = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose);
        mContext = this;
        mToolbar = findViewById(R.id.toolbar);
        // setElevation on a view exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mToolbar.setElevation(10);
        }
        setSupportActionBar(mToolbar);
        mThreadId = getIntent().getIntExtra(KEY_THREAD_ID, 0);
        mAddress = getIntent().getStringExtra(KEY_ADDRESS);
        // The action bar title is the contact's display name for this address, not the raw
        // address.
        String name = ContactsDao.getInstance(this).getDisplayName(mAddress);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setElevation(10);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(name);
        }

        mMessageAdapter = new MessageAdapter(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Items fill from the top; onLoadFinished scrolls to the last item so the newest message
        // is shown.
        linearLayoutManager.setStackFromEnd(false);
        mRecyclerView = findViewById(R.id.recyclerView_message);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mMessageAdapter);
        mEditMessage = findViewById(R.id.edit_message);
        mEditMessage.addTextChangedListener(mTextWatcher);
        mBtnSend = findViewById(R.id.btn_send);
        mBtnSend.setOnClickListener(this);
        // The button starts disabled for an empty box, and the text watcher keeps it in step
        // afterwards.
        mBtnSend.setEnabled(mEditMessage.getText().length() > 0);
        // Loader id 1 is the same id the broadcast receiver restarts, so a restart replaces this
        // loader instead of adding a second one.
        LoaderManager.getInstance(this).initLoader(1, null, this);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A negative dy means the list scrolled back toward earlier items; the keyboard is
                // hidden so it does not cover them.
                if (dy <= -1) {
                    AppUtils.hideKeyboard(ComposeActivity.this, mEditMessage);
                }
            }
        });
    }

    @NonNull
    @Override
    public Loader<List<MessageModel>> onCreateLoader(int id, Bundle args) {
        // The thread id is read from the field, so it must be set before initLoader runs, which
        // onCreate does.
        return new ComposeLoader(this, mThreadId, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_compose, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<MessageModel>> loader) {
        // Drops the loader's data so the adapter stops reading from it.
        if (mMessageList != null) {
            mMessageList.clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            AppUtils.hideKeyboard(this, mEditMessage);
            finish();
            return true;
        //复制选中消息
        } else if (itemId == R.id.copy) {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null) {
                // Uses the selected position; the copy item is visible only in editing mode, when
                // that position is at least 0.
                MessageModel model = mMessageList.get(mEditingPosition);
                if (model != null) {
                    ClipData clipData = ClipData.newPlainText("message", model.getBody());
                    cm.setPrimaryClip(clipData);
                    ToastUtils.showResId(R.string.copy_success);
                    exitEditingMode();
                }
            }
        //删除消息记录
        } else if (itemId == R.id.delete) {
            delete();
        }
        // Handled copy and delete items still fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The thread is marked read on every pause. Both calls share one try, so any exception
            // is logged as a warning instead of being thrown out of onPause.
            MessageStore.getInstance(this).markThreadRead(mThreadId);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMsgChangeReceiver);
        } catch (Exception e) {
            AppLog.warn("unregister MsgChangeReceiver error: " + e.getMessage());
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pririvan.totalk.MSG_CHANGED");
        // Registered here and unregistered in onPause, so reloads from broadcasts happen only
        // while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMsgChangeReceiver, filter);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<MessageModel>> loader, List<MessageModel> data) {
        // The selection refers to a position in the old list, so it is cleared before the list is
        // swapped.
        exitEditingMode();
        mMessageList = data;
        AppLog.debug("ComposeActivity  onLoadFinished   " + data);
        mMessageAdapter.notifyDataSetChanged();
        if (mMessageList != null && mMessageList.size() > 0) {
            mRecyclerView.scrollToPosition(mMessageList.size() - 1);
        }
    }

    private BroadcastReceiver mMsgChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.debug("ComposeActivity   mMsgChangeReceiver");
            // restartLoader discards the current results and loads again; onLoadFinished then
            // replaces the list.
            LoaderManager.getInstance(ComposeActivity.this).restartLoader(1, null, ComposeActivity.this);
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Keeps sending disabled while the box is empty.
            mBtnSend.setEnabled(s.length() > 0);
        }
    };

    private class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {
        private LayoutInflater inflater;
        private Context context;

        MessageAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            // Any type other than incoming gets the outgoing layout and holder.
            if (viewType == MESSAGE_TYPE_IN) {
                view = inflater.inflate(R.layout.item_list_message_in, parent, false);
                return new IncomingMessageHolder(view);
            } else {
                view = inflater.inflate(R.layout.item_list_message_out, parent, false);
                return new OutgoingMessageHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull final MessageViewHolder holder, final int position) {
            MessageModel model = mMessageList.get(position);
            holder.timestampView.setText(DateUtil.formatMessageTime(model.getDate()));
            holder.bodyView.setText(model.getBody());
            // A new movement method is built on every bind and captures this holder. A link tap
            // only clears a selection, and a long press selects the row.
            holder.bodyView.setMovementMethod(new LinkTouchMethod(ComposeActivity.this, new LinkTouchMethod.LinkClickListener() {
                @Override
                public void onLinkClick(String linkUri, LinkTouchMethod.LinkType linkType) {
                    if (mEditingMode) {
                        exitEditingMode();
                    }
                }

                @Override
                public void onLinkLongPress() {
                    // The position is read when the press happens, not taken from the bind,
                    // because rows may have moved since then.
                    int adapterPos = holder.getAdapterPosition();
                    if (adapterPos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    mEditingMode = true;
                    int oldPosition = mEditingPosition;
                    mEditingPosition = adapterPos;
                    renderMenu();
                    // Rows are rebound only when the selection moved: the new row, and the old row
                    // unless it was -1. For example, with row 2 selected, a long press on row 5
                    // rebinds rows 5 and 2.
                    if (mEditingPosition != oldPosition) {
                        mMessageAdapter.notifyItemChanged(mEditingPosition);
                        if (oldPosition >= 0) {
                            mMessageAdapter.notifyItemChanged(oldPosition);
                        }
                    }
                }
            }));

            // Selection styling wins over the outbox and inbox styling.
            if (mEditingPosition == position) {
                holder.bodyView.setBackgroundResource(R.drawable.bg_message_select);
                holder.bodyView.setTextColor(context.getResources().getColor(R.color.white));
            } else if (model.isOutbox()) {
                holder.bodyView.setBackgroundResource(R.drawable.bg_message_out);
                holder.bodyView.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                holder.bodyView.setBackgroundResource(R.drawable.bg_message_in);
                holder.bodyView.setTextColor(context.getResources().getColor(R.color.text_primary));
            }

            // A tap on the row toggles the status line. It shows the sending text while the id is
            // in mSendingIds and the full date-time otherwise.
            if (model.isStatusVisible()) {
                holder.statusView.setVisibility(View.VISIBLE);
                if (mSendingIds.contains(model.getId())) {
                    holder.statusView.setText(R.string.sending);
                } else {
                    holder.statusView.setText(DateUtil.formatDateTime(model.getDate()));
                }
            } else {
                holder.statusView.setVisibility(View.GONE);
            }

            if (holder.isOutgoing()) {
                OutgoingMessageHolder outgoingHolder = (OutgoingMessageHolder) holder;
                // Status -1 marks a failed send, as set in onRequestEnd; only outgoing holders
                // have a resend button.
                if (model.getStatus() == -1) {
                    outgoingHolder.resendButton.setVisibility(View.VISIBLE);
                } else {
                    outgoingHolder.resendButton.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mMessageList == null ? 0 : mMessageList.size();
        }

        @Override
        public int getItemViewType(int position) {
            MessageModel message = mMessageList.get(position);
            return message.isOutbox() ? MESSAGE_TYPE_OUT : MESSAGE_TYPE_IN;
        }
    }

    /**
     * Base holder for both row types. Clicks on the whole row toggle the status line, and
     * subclasses reuse the same listener for their own buttons.
     */
    private abstract class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView timestampView;
        MyAutoLinkTextView bodyView;
        TextView statusView;

        MessageViewHolder(View itemView) {
            super(itemView);
            timestampView = itemView.findViewById(R.id.text_timestamp);
            bodyView = itemView.findViewById(R.id.text_body);
            statusView = itemView.findViewById(R.id.text_status);
            bodyView.setParentView(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The check against itemView keeps clicks from other views, such as the resend button,
            // out of the toggle.
            if (v == itemView) {
                final int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Tapping a different row clears the selection, but tapping the selected row keeps
                // it.
                if (position != mEditingPosition) {
                    exitEditingMode();
                }
                MessageModel model = mMessageList.get(position);
                model.setStatusVisible(!model.isStatusVisible());
                mMessageAdapter.notifyItemChanged(position);
            }
        }

        abstract boolean isOutgoing();
    }

    private class OutgoingMessageHolder extends MessageViewHolder {
        ImageButton resendButton;

        OutgoingMessageHolder(View itemView) {
            super(itemView);
            resendButton = itemView.findViewById(R.id.btn_resend);
            resendButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The superclass ignores clicks that are not on the row itself, so a resend click runs
            // only the branch below.
            super.onClick(v);
            if (v == resendButton) {
                resendButton.setVisibility(View.GONE);
                final int position = getAdapterPosition();
                final MessageModel model = mMessageList.get(position);
                // A resend follows the new-send path. The row is marked as sending, its status is
                // reset to 0 in the store and the model, its status line is shown, and it is sent
                // again with the same origin id as msgId.
                mSendingIds.add(model.getId());
                MessageStore.getInstance(mContext).updateMsgStatus(model.getId(), 0);
                model.setStatus(0);
                model.setStatusVisible(true);
                mMessageAdapter.notifyItemChanged(position);
                sendMessage(position, model);
            }
        }

        @Override
        boolean isOutgoing() {
            return true;
        }
    }

    private class IncomingMessageHolder extends MessageViewHolder {
        IncomingMessageHolder(View itemView) {
            super(itemView);
        }

        @Override
        boolean isOutgoing() {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        // Without a network nothing is stored, and the typed text stays in the box.
        if (!AppUtils.isNetworkAvailable(this)) {
            ToastUtils.showResId(R.string.no_network);
            return;
        }
        String body = mEditMessage.getText().toString();
        // The random UUID becomes the message's origin id and is sent as msgId, so a resend reuses
        // it.
        String UUID = java.util.UUID.randomUUID().toString();
        // The row is stored before the request, so the message stays in the outbox whatever the
        // request does.
        long id = MessageStore.getInstance(this).insertOutboxMsg(mAddress, body, UUID);
        mSendingIds.add(id);
        mEditMessage.setText("");
        MessageModel model = new MessageModel();
        model.setId(id);
        model.setMsgType(1);
        model.setAddress(mAddress);
        model.setDate(System.currentTimeMillis());
        model.setBody(body);
        // Status 0 while sending; onRequestEnd changes it to -1 only on failure.
        model.setStatus(0);
        model.setOriginId(UUID);
        model.setStatusVisible(true);
        // The message is appended locally instead of reloading. Its position is the new last
        // index; with 3 messages already shown, it goes in at 3.
        mMessageList.add(model);
        final int position = mMessageList.size() - 1;
        mMessageAdapter.notifyItemInserted(position);
        mRecyclerView.scrollToPosition(position);
        AppLog.debug("onClick, scrollToPosition: " + position);
        sendMessage(position, model);
    }

    private void sendMessage(final int position, final MessageModel message) {
        AppLog.debug("sendMessage, position:" + position +", message: " + message);
        // A TreeMap keeps the parameter keys in sorted order when they are passed to
        // setSecurityParams.
        TreeMap params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("content", message.getBody());
        params.put("msgId", message.getOriginId());
        params.put("callee", mAddress);
        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getGoipSmsSendUrl())
                .setSecurityParams(params)
                .enqueue(new ResultCallback() {
                    // Per-request flag. It stays false unless onSuccess ran, and onRequestEnd
                    // reads it to decide whether to record a failure.
                    private boolean succeeded = false;
                    @Override
                    public void onFailure2(ApiResultException e) {
                        ToastUtils.showShort(e.getMessage());
                    }

                    @Override
                    public void onSuccess(String body) {
                        succeeded = true;
                        ToastUtils.showResId(R.string.send_success);
                    }

                    @Override
                    public void onRequestEnd() {
                        super.onRequestEnd();
                        // The row leaves the sending set whatever the result, so its status line
                        // falls back to the time.
                        mSendingIds.remove(message.getId());
                        // A failure is saved to the store and to the captured model, so the resend
                        // button appears after a reload as well.
                        if (!succeeded) {
                            MessageStore.getInstance(mContext).updateMsgStatus(message.getId(), -1);
                            message.setStatus(-1);
                        }
                        // Looks up the message's current row, since a reload may have replaced
                        // the list since the send started.
                        for (int i = 0; i < mMessageList.size(); i++) {
                            MessageModel item = mMessageList.get(i);
                            if (item.getId() == message.getId()) {
                                // The current item may be a different object from the captured one
                                // after a reload, so the failure status is set on it too.
                                if (!succeeded) {
                                    item.setStatus(-1);
                                }
                                mMessageAdapter.notifyItemChanged(i);
                            }
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back first clears a selection and only closes the screen when nothing is selected.
        if (mEditingMode) {
            exitEditingMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Does nothing when not editing. The old position is kept before the reset so that row can be
     * rebound without its selection background.
     */
    private void exitEditingMode() {
        if (mEditingMode) {
            int oldPosition = mEditingPosition;
            mEditingMode = false;
            mEditingPosition = -1;
            renderMenu();
            mMessageAdapter.notifyItemChanged(oldPosition);
        }
    }

    private void renderMenu() {
        // Copy and delete are shown only while a message is selected.
        mToolbar.getMenu().findItem(R.id.copy).setVisible(mEditingMode);
        mToolbar.getMenu().findItem(R.id.delete).setVisible(mEditingMode);
    }

    private void delete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.dialog_msg_delete);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // The selection is read when OK is tapped; a position of -1 means nothing is deleted.
            MessageModel model = mEditingPosition < 0 ? null : mMessageList.get(mEditingPosition);
            AppLog.debug("delete at position: " + mEditingPosition + ", message: " + model);
            if (model != null) {
                long id = model.getId();
                MessageStore.getInstance(mContext).deleteMsg(id);
                // The row is removed from the store and the list, and the adapter is told about
                // the removal at the selected position.
                mMessageList.remove(model);
                mMessageAdapter.notifyItemRemoved(mEditingPosition);
            }
            exitEditingMode();
            // Deleting the last message closes the screen, since the conversation is then empty.
            if (mMessageList.size() == 0) {
                finish();
            }
        });
        // Cancelling also clears the selection.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> exitEditingMode());
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
