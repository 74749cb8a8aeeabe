/*
 * Base of every chat message row. The constructor fixes the side, inflates the subclass's layout
 * through onInflateView and looks up the shared views by id. Any of those views may be absent from
 * a layout and then stays null. Each bind through setUpView fills time, avatar and nickname, lets
 * the subclass fill its content, wires clicks to the listener and the holder, and then shows the
 * message status. updateView repeats only that last step.
 */
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.R;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.interfaces.MessageListItemClickListener;
import com.hyphenate.easeui.model.styles.EaseMessageListItemStyle;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.viewholder.EaseChatRowViewHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One message of the chat list. A subclass inflates its layout for the side it shows
 * (showSenderType: sent by the user), finds its views and binds the message; the base binds the
 * common views found in that layout (time, avatar, nickname, bubble, progress, status and
 * percentage), passes clicks to the list's listener and shows the message's sending status.
 */
public abstract class EaseChatRow extends LinearLayout {

    protected final Context context;
    protected final LayoutInflater inflater;
    /** Whether the row shows a message sent by the user. */
    protected final boolean showSenderType;
    protected final boolean isSender;
    protected EMMessage message;
    protected int position;
    protected Object adapter;

    protected TextView timeStampView;
    protected ImageView userAvatarView;
    protected TextView usernickView;
    protected ViewGroup bubbleLayout;
    protected ProgressBar progressBar;
    protected ImageView statusView;
    protected TextView percentageView;

    protected MessageListItemClickListener itemClickListener;
    protected EaseMessageListItemStyle itemStyle;
    /**
     * Set by setUpView. Bubble clicks go through it, so a row must be bound before its bubble can
     * be clicked.
     */
    private EaseChatRowViewHolder holder;

    public EaseChatRow(Context context, boolean isSender) {
        super(context);
        this.context = context;
        this.isSender = isSender;
        // These fields must be set before initView, because onInflateView runs inside it and reads
        // inflater and showSenderType.
        this.showSenderType = isSender;
        this.inflater = LayoutInflater.from(context);
        // initView runs during each subclass's super constructor. Subclass fields assigned in
        // onFindViewById must therefore have no initializer, or Java resets them when this
        // constructor returns.
        initView();
    }

    public EaseChatRow(Context context, EMMessage message, int position, Object adapter) {
        super(context);
        this.context = context;
        this.message = message;
        this.position = position;
        this.adapter = adapter;
        // Here the side comes from the message: direction SEND shows as sent, and any other
        // direction as received.
        this.isSender = message.direct() == EMMessage.Direct.SEND;
        this.showSenderType = isSender;
        this.inflater = LayoutInflater.from(context);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        onInflateView();
        // Each lookup returns null when the subclass layout lacks that id, and every use below
        // checks for null.
        timeStampView = findViewById(R.id.timestamp);
        userAvatarView = findViewById(R.id.iv_userhead);
        usernickView = findViewById(R.id.tv_userid);
        bubbleLayout = findViewById(R.id.bubble);
        progressBar = findViewById(R.id.progress_bar);
        statusView = findViewById(R.id.msg_status);
        percentageView = findViewById(R.id.percentage);
        onFindViewById();
    }

    /** Binds a message to the row; its holder takes the bubble clicks. */
    public void setUpView(EMMessage message, int position, MessageListItemClickListener itemClickListener,
                          EaseMessageListItemStyle itemStyle, EaseChatRowViewHolder holder) {
        // The holder and message are stored first, because setUpBaseView, the subclass's
        // onSetUpView and the click lambdas all read these fields.
        this.holder = holder;
        this.message = message;
        this.position = position;
        this.itemClickListener = itemClickListener;
        this.itemStyle = itemStyle;
        setUpBaseView();
        onSetUpView();
        setClickListeners();
        onViewUpdate(message);
    }

    private void setUpBaseView() {
        if (timeStampView != null) {
            // A new formatter is built on each bind. The message time is read as epoch
            // milliseconds and shown to the minute in the default locale.
            timeStampView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(message.getMsgTime())));
        }
        if (userAvatarView != null) {
            // With no style, the avatar is shown. A style can hide it, and a hidden avatar is not
            // loaded.
            boolean showAvatar = itemStyle == null || itemStyle.isShowAvatar();
            userAvatarView.setVisibility(showAvatar ? VISIBLE : GONE);
            if (showAvatar) {
                EaseUserUtils.setUserAvatar(context, message.getFrom(), userAvatarView);
            }
        }
        if (usernickView != null) {
            // The nickname needs a style that asks for it, and it shows only on received rows. The
            // text is set even when hidden: the user's nickname when non-empty, otherwise the
            // sender id.
            boolean showNick = itemStyle != null && itemStyle.isShowNickname() && !showSenderType;
            usernickView.setVisibility(showNick ? VISIBLE : GONE);
            EaseUser user = EaseUserUtils.getUserInfo(message.getFrom());
            usernickView.setText(user != null && !TextUtils.isEmpty(user.getNickname()) ? user.getNickname() : message.getFrom());
        }
    }

    private void setClickListeners() {
        if (bubbleLayout != null) {
            // Bubble clicks go to the holder, which asks the listener first. A long click is
            // consumed only when the listener returns true.
            bubbleLayout.setOnClickListener(v -> holder.onBubbleClick(message));
            bubbleLayout.setOnLongClickListener(v -> itemClickListener != null && itemClickListener.onBubbleLongClick(v, message));
        }
        if (statusView != null) {
            // The status icon, shown on failure, asks the listener to resend the message.
            statusView.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    itemClickListener.onResendClick(message);
                }
            });
        }
        if (userAvatarView != null) {
            userAvatarView.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    itemClickListener.onUserAvatarClick(message.getFrom());
                }
            });
            // Returns true, consuming the long press, only when a listener exists.
            userAvatarView.setOnLongClickListener(v -> {
                if (itemClickListener != null) {
                    itemClickListener.onUserAvatarLongClick(message.getFrom());
                }
                return itemClickListener != null;
            });
        }
    }

    /** Shows the message's status again (after it changed). */
    public void updateView(EMMessage message) {
        this.message = message;
        onViewUpdate(message);
    }

    protected void onViewUpdate(EMMessage msg) {
        // SUCCESS hides both progress and status; FAIL shows only the status icon; INPROGRESS
        // shows only the progress. Any other status is treated as a new message, which also shows
        // only the progress.
        switch (msg.status()) {
            case SUCCESS:
                onMessageSuccess();
                break;
            case FAIL:
                onMessageError();
                break;
            case INPROGRESS:
                onMessageInProgress();
                break;
            default:
                onMessageCreate();
                break;
        }
    }

    protected void onMessageCreate() {
        setStatus(View.VISIBLE, View.GONE);
    }

    protected void onMessageSuccess() {
        setStatus(View.GONE, View.GONE);
    }

    protected void onMessageError() {
        setStatus(View.GONE, View.VISIBLE);
    }

    protected void onMessageInProgress() {
        setStatus(View.VISIBLE, View.GONE);
    }

    private void setStatus(int progressVisibility, int statusVisibility) {
        if (progressBar != null) {
            progressBar.setVisibility(progressVisibility);
        }
        if (statusView != null) {
            statusView.setVisibility(statusVisibility);
        }
    }

    /** Inflates the row's layout into the row. */
    protected abstract void onInflateView();

    /**
     * Called once from the constructor, after the shared views are looked up; subclasses find
     * their own views here.
     */
    protected abstract void onFindViewById();

    /**
     * Called on every bind after the shared views are filled and before clicks and status are set;
     * the message field already holds the new message.
     */
    protected abstract void onSetUpView();
}
