/*
 * Shows one conversation thread and sends new messages to its peer. onCreate reads the thread id
 * and peer address from the intent and starts loader 1, whose result replaces mMessages in
 * updateMessages. While the screen is resumed, a local MSG_CHANGED broadcast restarts that loader.
 * A send inserts an outgoing row in MessageDatabase, appends a model to mMessages, keeps its id in
 * mPendingSendingMessages so the row shows "sending", and posts it; on completion a failure is
 * stored as status -1, which shows a resend button. A long press selects one row and exposes copy
 * and delete; MessageAdapter renders mMessages and reads the selection and pending state.
 */
package com.pririvan.totalk.ui;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.database.ContactsQuery;
import com.pririvan.totalk.database.MessageDatabase;
import com.pririvan.totalk.database.MessageLoader;
import com.pririvan.totalk.network.Api;
import com.pririvan.totalk.network.ApiException;
import com.pririvan.totalk.network.PostBuilder;
import com.pririvan.totalk.network.StringCallback;
import com.pririvan.totalk.util.AutoLinkMovementMethod;
import com.pririvan.totalk.util.CommonUtils;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.MyAutoLinkTextView;
import com.pririvan.totalk.vo.MessageModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

public class ComposeActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks, View.OnClickListener {

	/**
	 * Also stored as msgType on locally created outgoing models.
	 */
	private static final int VIEW_TYPE_OUT = 1;
	private static final int VIEW_TYPE_IN = 0;
	/**
	 * Intent keys: the peer address string and the int thread id read in onCreate.
	 */
	public static final String EXTRA_ADDRESS = "address";
	public static final String EXTRA_ID = "id";
	private Toolbar mToolbar;
	private View mSendButton;
	private EditText mMessageInput;
	private RecyclerView mMessageList;

	private String mPeerAddress;
	private int mThreadId;
	private Context mContext;
	private MessageAdapter mAdapter;
	private List<MessageModel> mMessages = new ArrayList<>();
	/**
	 * Selection state moves together: mSelectedPosition is -1 whenever mInSelectionMode is false,
	 * and clearSelection resets both.
	 */
	private boolean mInSelectionMode;
	private int mSelectedPosition = -1;
	/**
	 * Database ids of messages whose send has not completed; kept only in memory and read by the
	 * adapter to show "sending".
	 */
	private HashSet<Long> mPendingSendingMessages = new HashSet<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_compose);
		mContext = this;

		mToolbar = findViewById(R.id.toolbar);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mToolbar.setElevation(10.0f);
		}
		setSupportActionBar(mToolbar);

		Intent intent = this.getIntent();
		// Defaults to 0 when the extra is absent; the loader and markThreadAsRead both use this
		// id.
		mThreadId = intent.getIntExtra(EXTRA_ID, 0);
		mPeerAddress = this.getIntent().getStringExtra(EXTRA_ADDRESS);
		ContactsQuery query = ContactsQuery.getInstance(this);
		String name = query.getDisplayName(mPeerAddress);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			getSupportActionBar().setElevation(10.0f);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(name);
		}

		mAdapter = new MessageAdapter(this);
		LinearLayoutManager manager = new LinearLayoutManager(this);
		// The list fills from the top, so jumping to the newest message is done explicitly after
		// each load and each send.
		manager.setStackFromEnd(false);

		mMessageList = this.findViewById(R.id.recyclerView_message);
		mMessageList.setHasFixedSize(true);
		mMessageList.setItemAnimator(new DefaultItemAnimator());
		mMessageList.setLayoutManager(manager);
		mMessageList.setAdapter(mAdapter);

		mMessageInput = this.findViewById(R.id.edit_message);
		mMessageInput.addTextChangedListener(mTextWatcher);

		mSendButton = this.findViewById(R.id.btn_send);
		mSendButton.setOnClickListener(this);
		// Matches the initial text; after this, the watcher below keeps the button in step with
		// the input.
		mSendButton.setEnabled(mMessageInput.getText().length() > 0);
		// Loader id 1 must match the id restarted by mMsgChangeReceiver.
		getSupportLoaderManager().initLoader(1, null, this);

		mMessageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Hide the keyboard when the user scrolls up through the history
				if (dy <= -1) {
					CommonUtils.hideKeyboard(ComposeActivity.this, mMessageInput);
				}
			}
		});
	}

	/**
	 * Only afterTextChanged acts, so an empty field disables sending, while text made only of
	 * spaces still enables it.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			mSendButton.setEnabled(s.length() > 0);

		}
	};

	/**
	 * A reload replaces mMessages wholesale and clears any selection, through updateMessages.
	 */
	private BroadcastReceiver mMsgChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug("ComposeActivity   mMsgChangeReceiver");
			getSupportLoaderManager().restartLoader(1, null, ComposeActivity.this);
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pririvan.totalk.MSG_CHANGED");
		LocalBroadcastManager.getInstance(this).registerReceiver(mMsgChangeReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();

		try {
			// The thread is marked read each time the screen leaves the foreground.
			MessageDatabase.getInstance(this).markThreadAsRead(mThreadId);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMsgChangeReceiver);
		} catch (Exception e) {
			Logger.warn("unregister MsgChangeReceiver error: " + e.getMessage());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_compose, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == android.R.id.home) {
			CommonUtils.hideKeyboard(this, mMessageInput);
			finish();
			return true;
		} else if (id == R.id.copy) {
			ClipboardManager cm = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
			if (cm != null) {
				// Depends on selection mode, where mSelectedPosition holds the long-pressed row.
				MessageModel message = mMessages.get(mSelectedPosition);
				if (message != null) {
					ClipData clip = ClipData.newPlainText("message", message.getBody());
					cm.setPrimaryClip(clip);
					ToastUtils.showToast(R.string.copy_success);
					clearSelection();
				}
			}
		} else if (id == R.id.delete) {
			showDeleteDialog();
		}
		return super.onOptionsItemSelected(item);
	}

	private void updateMenuVisibility() {
		// Copy and delete are shown exactly while a row is selected.
		mToolbar.getMenu().findItem(R.id.copy).setVisible(mInSelectionMode);
		mToolbar.getMenu().findItem(R.id.delete).setVisible(mInSelectionMode);
	}

	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.dialog_msg_delete);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// The negative-position guard lets the dialog tolerate having no selection.
				MessageModel message = mSelectedPosition < 0 ? null : mMessages.get(mSelectedPosition);
				Logger.debug("delete at position: " + mSelectedPosition + ", message: " + message);
				if (message != null) {
					long id = message.getId();
					MessageDatabase.getInstance(mContext).deleteMsg(id);
					// Removes by object, then notifies at the old index so the rows below shift
					// up.
					mMessages.remove(message);
					mAdapter.notifyItemRemoved(mSelectedPosition);
				}

				clearSelection();
				// Deleting the last message closes the screen.
				if (mMessages.size() == 0) {
					finish();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				clearSelection();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Checked before anything is stored, so an offline tap writes no row and keeps the typed
		// text.
		if (!CommonUtils.isNetworkAvailable(this)) {
			ToastUtils.showToast(R.string.no_network);
			return;
		}

		String msgContent = mMessageInput.getText().toString();
		// The random UUID is the msgId sent to the server and kept as originId; the long returned
		// by the insert is the local row id used everywhere else.
		String msgId = UUID.randomUUID().toString();
		long id = MessageDatabase.getInstance(this).insertOutgoingMsg(mPeerAddress, msgContent, msgId);
		// Added before the model is bound, so its first bind shows "sending".
		mPendingSendingMessages.add(id);
		mMessageInput.setText("");

		MessageModel message = new MessageModel();
		message.setId(id);
		message.setMsgType(VIEW_TYPE_OUT);
		message.setAddress(mPeerAddress);
		message.setDate(System.currentTimeMillis());
		message.setBody(msgContent);
		// Status 0 is also the value resend restores; -1 marks a failed send and makes the adapter
		// show the resend button.
		message.setStatus(0);
		message.setOriginId(msgId);
		message.setStatusVisible(true);
		mMessages.add(message);
		// The appended item is the last index; for example, 5 messages put it at 4.
		int position = mMessages.size() - 1;
		mAdapter.notifyItemInserted(position);
		mMessageList.scrollToPosition(position);
		Logger.debug("onClick, scrollToPosition: " + position);

		sendMessage(position, message);
	}

	/**
	 * The callback finds the row again by id rather than trusting position, which may be stale by
	 * the time the request completes.
	 */
	private void sendMessage(final int position, final MessageModel message) {
		Logger.debug("sendMessage, position:" + position + ", message: " + message);

		// TreeMap iterates keys in sorted order: accountId, callee, content, msgId.
		TreeMap<String, String> params = new TreeMap<>();
		params.put("accountId", AppConfig.getInstance().getAccountId(this));
		params.put("content", message.getBody());
		params.put("msgId", message.getOriginId());
		params.put("callee", mPeerAddress);
		((PostBuilder) Api.getPostBuilder().url(ApiUrls.getSendMessageUrl(this))).signParams(this, params)
				.execute(new StringCallback(this) {
					// A separate flag for each request; any ending without parseResponse counts as
					// a failure.
					private boolean sent = false;

					@Override
					public void parseResponse(String response) {
						sent = true;
						ToastUtils.showToast(R.string.send_success);
					}

					@Override
					public void onError(ApiException e) {
						ToastUtils.showToast(e.getMessage());
					}

					@Override
					public void onComplete() {
						super.onComplete();

						mPendingSendingMessages.remove(message.getId());
						// The failure is stored both in the database and on the captured model.
						if (!sent) {
							MessageDatabase.getInstance(mContext).updateMsgStatus(message.getId(), -1);
							message.setStatus(-1);
						}

						// Looks up the message's current row, since the list may have changed
						// since the send started.
						for (int i = 0; i < mMessages.size(); i++) {
							MessageModel item = mMessages.get(i);
							// After a loader reload the list holds new objects, so the matching
							// item's status is set as well, not only the captured model's.
							if (Long.valueOf(item.getId()).equals(message.getId())) {
								if (!sent) {
									item.setStatus(-1);
								}
								mAdapter.notifyItemChanged(i);
							}
						}
					}
				});
	}

	@Override
	public Loader<List<MessageModel>> onCreateLoader(int i, Bundle args) {
		// The loader is tied to mThreadId; args are ignored.
		return new MessageLoader(this, mThreadId);
	}

	@Override
	public void onLoadFinished(Loader loader, Object o) {
		updateMessages(loader, (List<MessageModel>) o);
	}

	/**
	 * The selection is cleared first because old positions don't map onto the new list; result may
	 * be null, which getItemCount treats as empty.
	 */
	public void updateMessages(Loader<List<MessageModel>> loader, List<MessageModel> result) {
		clearSelection();
		mMessages = result;
		Logger.debug("ComposeActivity  onLoadFinished   " + mMessages);

		mAdapter.notifyDataSetChanged();
		if (mMessages != null && mMessages.size() > 0) {
			mMessageList.scrollToPosition(mMessages.size() - 1);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Cleared in place, so the adapter sees a count of 0 from the same list object.
		if (mMessages != null) {
			mMessages.clear();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves selection mode and only then leaves the screen.
		if (mInSelectionMode) {
			clearSelection();
		} else {
			super.onBackPressed();
		}
	}

	private void clearSelection() {
		if (mInSelectionMode) {
			int oldSelection = mSelectedPosition;
			mInSelectionMode = false;
			mSelectedPosition = -1;

			updateMenuVisibility();

			// Rebinds the formerly selected row so it loses the highlight.
			mAdapter.notifyItemChanged(oldSelection);
		}
	}

	private abstract class MessageViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnLongClickListener {

		TextView timestampView;
		MyAutoLinkTextView bodyView;
		TextView statusView;

		/**
		 * onBindViewHolder uses this to decide whether the holder can be cast to OutboxViewHolder.
		 */
		abstract boolean canResend();

		MessageViewHolder(View itemView) {
			super(itemView);

			timestampView = itemView.findViewById(R.id.text_timestamp);
			bodyView = itemView.findViewById(R.id.text_body);
			statusView = itemView.findViewById(R.id.text_status);

			bodyView.setParentView(itemView);

			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (v == itemView) {
				int position = getAdapterPosition();
				if (position == RecyclerView.NO_POSITION) {
					return;
				}
				// Tapping a row other than the selected one cancels selection; each tap toggles
				// that row's status line.
				if (position != mSelectedPosition) {
					clearSelection();
				}

				MessageModel message = mMessages.get(position);
				message.setStatusVisible(!message.isStatusVisible());
				mAdapter.notifyItemChanged(position);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			// Selecting a row rebinds both the new and the old row so the highlight moves;
			// returning true consumes the press so no click follows.
			mInSelectionMode = true;
			int oldSelection = mSelectedPosition;
			mSelectedPosition = getAdapterPosition();

			updateMenuVisibility();

			if (mSelectedPosition != oldSelection) {
				mAdapter.notifyItemChanged(mSelectedPosition);
				if (oldSelection >= 0) {
					mAdapter.notifyItemChanged(oldSelection);
				}
			}

			return true;
		}
	}

	private class InboxViewHolder extends MessageViewHolder {
		@Override
		boolean canResend() {
			return false;
		}

		InboxViewHolder(View itemView) {
			super(itemView);
		}
	}

	private class OutboxViewHolder extends MessageViewHolder {

		ImageButton resendButton;

		@Override
		boolean canResend() {
			return true;
		}

		OutboxViewHolder(View itemView) {
			super(itemView);

			resendButton = itemView.findViewById(R.id.btn_resend);
			resendButton.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// The parent handles only taps on itemView, so a tap on the resend button runs just
			// the branch below.
			super.onClick(v);
			if (v == resendButton) {
				// Hidden at once; with status 0 and the id pending, the row shows "sending" until
				// the repeated post completes with the same msgId.
				v.setVisibility(View.GONE);
				int position = this.getAdapterPosition();
				MessageModel message = mMessages.get(position);
				mPendingSendingMessages.add(message.getId());

				MessageDatabase.getInstance(mContext).updateMsgStatus(message.getId(), 0);
				message.setStatus(0);
				message.setStatusVisible(true);
				mAdapter.notifyItemChanged(position);

				sendMessage(position, message);
			}
		}
	}

	private class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {

		private LayoutInflater inflater;
		private Context context;

		MessageAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getItemViewType(int position) {
			// The layout is chosen from isOutbox, not from msgType.
			return mMessages.get(position).isOutbox() ? VIEW_TYPE_OUT : VIEW_TYPE_IN;
		}

		@Override
		public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			MessageViewHolder vh;
			if (viewType == VIEW_TYPE_IN) {
				View view = inflater.inflate(R.layout.item_list_message_in, parent, false);
				vh = new InboxViewHolder(view);
			} else {
				View view = inflater.inflate(R.layout.item_list_message_out, parent, false);
				vh = new OutboxViewHolder(view);
			}
			return vh;
		}

		@Override
		public void onBindViewHolder(MessageViewHolder holder, int position) {
			MessageModel message = mMessages.get(position);
			holder.timestampView.setText(CommonUtils.formatTimestamp(context,
					message.getDate()));
			holder.bodyView.setText(message.getBody());
			holder.bodyView.setMovementMethod(new AutoLinkMovementMethod(
					ComposeActivity.this));

			// The selection highlight overrides the in/out styling.
			if (mSelectedPosition == position) {
				holder.bodyView.setBackgroundResource(R.drawable.bg_message_select);
				holder.bodyView.setTextColor(context.getResources().getColor(
						R.color.white));
			} else if (message.isOutbox()) {
				holder.bodyView.setBackgroundResource(R.drawable.bg_message_out);
				holder.bodyView.setTextColor(context.getResources().getColor(
						R.color.white));
			} else {
				holder.bodyView.setBackgroundResource(R.drawable.bg_message_in);
				holder.bodyView.setTextColor(context.getResources().getColor(
						R.color.text_primary));
			}

			if (message.isStatusVisible()) {
				holder.statusView.setVisibility(View.VISIBLE);
				// A pending send shows "sending" instead of the time.
				if (mPendingSendingMessages.contains(message.getId())) {
					holder.statusView.setText(R.string.sending);
				} else {
					holder.statusView.setText(CommonUtils.formatTime(message.getDate()));
				}
			} else {
				holder.statusView.setVisibility(View.GONE);
			}

			if (holder.canResend()) {
				OutboxViewHolder outbox = (OutboxViewHolder) holder;
				// The resend button is visible only for failed sends (status -1); rebinding hides
				// it on recycled holders.
				if (message.getStatus() == -1) {
					outbox.resendButton.setVisibility(View.VISIBLE);
				} else {
					outbox.resendButton.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public int getItemCount() {
			return mMessages == null ? 0 : mMessages.size();
		}
	}
}
