/*
 * Lays out a hidden blocked-user bar, the message list taking all spare height, and the input
 * menu. The constructor wires the send button, expression clicks, the text watcher and the default
 * copy, delete and recall items. init binds the conversation and wraps the screen's item listener.
 * Every outgoing chat message goes through sendMessage: it addresses the message to this
 * conversation, sets group or chat-room type, attaches a status callback that refreshes the list
 * or marks a failure, sends it and scrolls to the newest row. Typed texts are encoded by
 * createEncodedTextMessage. The long-press menu shows only the items that fit the message.
 */
package com.hyphenate.easeui.modules.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.beltanex.base.TurkeyMagic;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.easeui.interfaces.MessageListItemClickListener;
import com.hyphenate.easeui.modules.chat.interfaces.OnChatLayoutListener;
import com.hyphenate.easeui.modules.chat.interfaces.OnMenuChangeListener;
import com.hyphenate.easeui.modules.chat.interfaces.OnRecallMessageResultListener;
import com.hyphenate.easeui.modules.chat.presenter.EaseHandleMessagePresenterImpl;
import com.hyphenate.easeui.modules.menu.EasePopupWindowHelper;
import com.hyphenate.easeui.modules.menu.MenuItemBean;
import com.hyphenate.easeui.ui.Base64;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.vo.EditMsgVO;
import com.hyphenate.exceptions.HyphenateException;
import com.pririvan.totalk.R;

import java.io.File;

/**
 * The chat of one conversation: the blocked-user bar, the message list and the input menu. It
 * sends the messages (text, reply, edit, image, http image, video), resends, recalls and deletes
 * them, and shows the long-press menu of a message.
 */
public class EaseChatLayout extends LinearLayout {
    /** Sent at most this often while typing when the typing monitor is on. */
    private static final long TYPING_INTERVAL_MILLIS = 5000;
    public static final String ACTION_TYPING_BEGIN = "TypingBegin";
    public static final String ACTION_EDIT_MESSAGE = "em_edit_msg";

    private final TextView blackTv;
    private final EaseChatMessageListLayout messageListLayout;
    private final EaseChatInputMenu inputMenu;
    private final EasePopupWindowHelper menuHelper = new EasePopupWindowHelper();
    private String conversationId;
    private int chatType;
    private boolean typingMonitor;
    /**
     * When the last typing notice was sent. It starts at 0, so the first keystroke with the
     * monitor on always sends one.
     */
    private long lastTypingTime;
    private OnChatLayoutListener listener;
    private OnMenuChangeListener menuChangeListener;
    private OnRecallMessageResultListener recallListener;

    public EaseChatLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        blackTv = new TextView(context);
        blackTv.setText(R.string.chat_in_blacklist);
        blackTv.setVisibility(GONE);
        blackTv.setOnClickListener(view -> {
            if (listener != null) {
                listener.onBankTvClicked();
            }
        });
        addView(blackTv);
        messageListLayout = new EaseChatMessageListLayout(context);
        // Height 0 with weight 1 makes the list take all the space between the bar and the input
        // menu.
        addView(messageListLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        inputMenu = new EaseChatInputMenu(context);
        addView(inputMenu);
        // The built-in items, ordered 1 to 3. showItemMenu matches these ids to decide what a
        // click does.
        menuHelper.addItemMenu(new MenuItemBean(0, R.id.action_chat_copy, 1, context.getString(R.string.action_copy)));
        menuHelper.addItemMenu(new MenuItemBean(0, R.id.action_chat_delete, 2, context.getString(R.string.action_delete)));
        menuHelper.addItemMenu(new MenuItemBean(0, R.id.action_chat_recall, 3, context.getString(R.string.action_recall)));
        inputMenu.getPrimaryMenu().getSendBtn().setOnClickListener(view -> {
            // Empty input is ignored, but the text is not trimmed, so spaces alone are still sent.
            // The input is cleared first. A listener returning true takes over the sending;
            // otherwise an encoded text is sent.
            String content = getInputContent();
            if (!TextUtils.isEmpty(content)) {
                inputMenu.getPrimaryMenu().getEditText().setText("");
                if (listener == null || !listener.onSendTextMessage(content)) {
                    sendTextMessage(content);
                }
            }
        });
        inputMenu.getEmojiconMenuView().setOnExpressionClickListener(this::sendBigExpressionMessage);
        inputMenu.getPrimaryMenu().getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    listener.onTextChanged(s, start, before, count);
                }
                // Every change is reported to the screen and may send a typing notice.
                sendTypingBegin(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /** Binds the layout to a conversation (chat type 1 single, 2 group, 3 chat room, 4 SMS, 5 OpenAI). */
    public void init(String conversationId, int chatType, MessageListItemClickListener itemClickListener) {
        this.conversationId = conversationId;
        this.chatType = chatType;
        // itemClickListener is called without a null check, so it must not be null. Every handler
        // passes straight through except the long click.
        messageListLayout.init(conversationId, chatType, new MessageListItemClickListener() {
            @Override
            public boolean onBubbleClick(EMMessage message) {
                return itemClickListener.onBubbleClick(message);
            }

            @Override
            public boolean onBubbleLongClick(View v, EMMessage message) {
                // If the screen does not take the long click, the built-in menu is shown. It
                // returns true either way, so the row always treats the long click as handled.
                if (!itemClickListener.onBubbleLongClick(v, message)) {
                    showItemMenu(v, message);
                }
                return true;
            }

            @Override
            public void onResendClick(EMMessage message) {
                itemClickListener.onResendClick(message);
            }

            @Override
            public void onUserAvatarClick(String username) {
                itemClickListener.onUserAvatarClick(username);
            }

            @Override
            public void onUserAvatarLongClick(String username) {
                itemClickListener.onUserAvatarLongClick(username);
            }
        });
        messageListLayout.refreshToLatest();
    }

    public void setOnChatLayoutListener(OnChatLayoutListener listener) {
        this.listener = listener;
        // The attach grid gets a wrapper that hides the grid and then forwards the click. The
        // listener passed in is used by the wrapper without a null check, so it must not be null.
        inputMenu.getExtendMenuView().setOnChatLayoutListener(new OnChatLayoutListener() {
            @Override
            public void onChatExtendMenuItemClick(View view, int itemId) {
                inputMenu.hideExtendMenu();
                listener.onChatExtendMenuItemClick(view, itemId);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                listener.onTextChanged(s, start, before, count);
            }

            @Override
            public void onOtherTyping(String action) {
                listener.onOtherTyping(action);
            }

            @Override
            public void onChatError(int code, String errorMsg) {
                listener.onChatError(code, errorMsg);
            }

            @Override
            public void onBankTvClicked() {
                listener.onBankTvClicked();
            }
        });
    }

    public void setOnMenuChangeListener(OnMenuChangeListener menuChangeListener) {
        this.menuChangeListener = menuChangeListener;
    }

    public void setOnRecallMessageResultListener(OnRecallMessageResultListener recallListener) {
        this.recallListener = recallListener;
    }

    public EaseChatInputMenu getChatInputMenu() {
        return inputMenu;
    }

    public EaseChatMessageListLayout getChatMessageListLayout() {
        return messageListLayout;
    }

    public void addItemMenu(MenuItemBean item) {
        menuHelper.addItemMenu(item);
    }

    public String getInputContent() {
        return inputMenu.getPrimaryMenu().getEditText().getText().toString();
    }

    /** Puts "@username " into the input, at the cursor. */
    public void inputAtUsername(String username, boolean autoAddAtSymbol) {
        if (TextUtils.isEmpty(username)) {
            return;
        }
        android.widget.EditText editText = inputMenu.getPrimaryMenu().getEditText();
        String text = (autoAddAtSymbol ? "@" : "") + username + " ";
        // Inserts at the selection start, and -1 (no selection) is clamped to 0. Example: with "hi
        // " and the cursor at 3, inputAtUsername("bob", true) gives "hi @bob ".
        editText.getText().insert(Math.max(editText.getSelectionStart(), 0), text);
    }

    /** Shows the bar telling that the other user is blocked. */
    public void setBlackTv(boolean isBlack) {
        blackTv.setVisibility(isBlack ? VISIBLE : GONE);
    }

    /** While on, the other side of a single chat is told when the user types. */
    public void turnOnTypingMonitor(boolean turnOn) {
        typingMonitor = turnOn;
    }

    private void sendTypingBegin(CharSequence s) {
        long now = System.currentTimeMillis();
        // A notice is sent only when the monitor is on, the chat is single, the text is not empty,
        // and at least 5000 ms have passed. Example: changes at 1000 ms (sent, since the last is
        // 0), 4000 ms (skipped) and 6500 ms (sent).
        if (!typingMonitor || chatType != EaseCommonUtils.CHAT_TYPE_SINGLE || TextUtils.isEmpty(s) || now - lastTypingTime < TYPING_INTERVAL_MILLIS) {
            return;
        }
        // The time is stored before sending, so a failed send still holds back the next notice.
        lastTypingTime = now;
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.CMD);
        message.addBody(new EMCmdMessageBody(ACTION_TYPING_BEGIN));
        message.setTo(conversationId);
        // Sent straight to the chat manager, not through sendMessage, so it has no status callback
        // and does not refresh the list.
        EMClient.getInstance().chatManager().sendMessage(message);
    }

    public void sendTextMessage(String content) {
        sendTextMessage(content, false);
    }

    public void sendTextMessage(String content, boolean isNeedGroupAck) {
        EMMessage message = createEncodedTextMessage(content, conversationId);
        // Asks for group read acknowledgements only when isNeedGroupAck is true.
        message.setIsNeedGroupAck(isNeedGroupAck);
        sendMessage(message);
    }

    /** A text from the user, its body encoded as the app sends texts. */
    public static EMMessage createEncodedTextMessage(String content, String to) {
        // The content's bytes, in the platform default charset, are Base64-encoded and passed to
        // func0x01 with the current user's id. The result becomes the text body. The "encoded"
        // attribute tells setText and readers that the body is in this form, and "ver" records the
        // format version.
        String cipher = TurkeyMagic.func0x01(Base64.encode(content.getBytes()), EMClient.getInstance().getCurrentUser());
        EMMessage message = EMMessage.createTxtSendMessage(cipher, to);
        message.setAttribute("encoded", true);
        message.setAttribute("ver", EaseHandleMessagePresenterImpl.MSG_VER_1);
        return message;
    }

    /** An expression: a text of its name, with its identity code for the expression row. */
    private void sendBigExpressionMessage(com.hyphenate.easeui.domain.EaseEmojicon emojicon) {
        // The body is the name in brackets and is not encoded. The expression row is selected by
        // the two attributes.
        EMMessage message = EMMessage.createTxtSendMessage("[" + emojicon.getName() + "]", conversationId);
        message.setAttribute("em_is_big_expression", true);
        message.setAttribute("em_expression_id", emojicon.getIdentityCode());
        sendMessage(message);
    }

    /** A text that answers the message replyMessageId. */
    public void sendReplyTextMessage(String content, String replyMessageId) {
        EMMessage message = createEncodedTextMessage(content, conversationId);
        // The reply marks use the attribute names exactly as written. "message_ext_data" holds the
        // id of the message being answered.
        message.setAttribute("message_is_replay", true);
        message.setAttribute("message_ext_data", replyMessageId);
        sendMessage(message);
    }

    /** Changes the text of a sent message here and tells the other side of the change. */
    public void sendEditTextMessage(EMMessage message, String content) {
        // The local copy is changed first and saved with updateMessage. Then a CMD with action
        // em_edit_msg carries an EditMsgVO (message id, new text, current time) as JSON to the
        // conversation. This CMD does not go through sendMessage, so it gets no status callback.
        setText(message, content);
        EMClient.getInstance().chatManager().updateMessage(message);
        EditMsgVO editMsgVO = new EditMsgVO();
        editMsgVO.setMsgId(message.getMsgId());
        editMsgVO.setNewString(content);
        editMsgVO.setTime(System.currentTimeMillis());
        EMMessage cmd = EMMessage.createSendMessage(EMMessage.Type.CMD);
        cmd.addBody(new EMCmdMessageBody(ACTION_EDIT_MESSAGE));
        cmd.setAttribute("message_ext_data", JSON.toJSONString(editMsgVO));
        cmd.setTo(conversationId);
        // The CMD needs the same chat type as the conversation. Single chats keep the type the
        // message was created with.
        if (chatType == EaseCommonUtils.CHAT_TYPE_GROUP) {
            cmd.setChatType(EMMessage.ChatType.GroupChat);
        } else if (chatType == EaseCommonUtils.CHAT_TYPE_CHAT_ROOM) {
            cmd.setChatType(EMMessage.ChatType.ChatRoom);
        }
        EMClient.getInstance().chatManager().sendMessage(cmd);
        messageListLayout.refreshMessages();
    }

    /** Gives a text message new text, in the encoded form when the message was sent encoded. */
    public static void setText(EMMessage message, String content) {
        // The key argument is the message's sender. For a message this user sent, that is the
        // current user, the same value createEncodedTextMessage used. Messages without "encoded"
        // get the plain text.
        message.setBody(new EMTextMessageBody(message.getBooleanAttribute("encoded", false)
                ? TurkeyMagic.func0x01(Base64.encode(content.getBytes()), message.getFrom()) : content));
    }

    public void sendImageMessage(String imagePath) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
        message.addBody(new EMImageMessageBody(Uri.fromFile(new File(imagePath))));
        message.setTo(conversationId);
        sendMessage(message);
    }

    /** An image on the web with a description, sent as a text holding its address. */
    public void sendHttpImageMessage(String url, String description) {
        // The body is the plain address, not encoded. A null description is stored as "".
        EMMessage message = EMMessage.createTxtSendMessage(url, conversationId);
        message.setAttribute("em_is_http_img", true);
        message.setAttribute("em_is_http_img_description", description == null ? "" : description);
        sendMessage(message);
    }

    public void sendVideoMessage(Uri videoUri, int duration) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VIDEO);
        message.addBody(new EMVideoMessageBody(videoUri, null, duration));
        message.setTo(conversationId);
        sendMessage(message);
    }

    /** Sends to this conversation; the list shows the message at once and its result when it ends. */
    public void sendMessage(EMMessage message) {
        if (message == null) {
            return;
        }
        // Overrides any recipient set earlier. Only group and chat-room conversations change the
        // chat type; other types keep what the message was created with.
        message.setTo(conversationId);
        if (chatType == EaseCommonUtils.CHAT_TYPE_GROUP) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        } else if (chatType == EaseCommonUtils.CHAT_TYPE_CHAT_ROOM) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
        }
        // On success the list is refreshed. On error the message is marked FAIL and the screen
        // gets the code and text.
        message.setMessageStatusCallback(new EMCallBack() {
            @Override
            public void onSuccess() {
                sendMessageFinish(message);
            }

            @Override
            public void onError(int code, String error) {
                onPresenterMessageError(message, code, error);
            }
        });
        EMClient.getInstance().chatManager().sendMessage(message);
        // Refreshes right after handing the message off, so its row appears while it is still
        // sending.
        messageListLayout.refreshToLatest();
    }

    public void resendMessage(EMMessage message) {
        // Resetting the status to CREATE lets the message go out again. Going through sendMessage
        // also gives it a fresh status callback.
        message.setStatus(EMMessage.Status.CREATE);
        sendMessage(message);
    }

    public void sendMessageFinish(EMMessage message) {
        messageListLayout.refreshMessages();
    }

    public void onPresenterMessageError(EMMessage message, int code, String error) {
        if (message != null) {
            // Marks the message as failed before the refresh, so the list shows it failed.
            message.setStatus(EMMessage.Status.FAIL);
        }
        messageListLayout.refreshMessages();
        if (listener != null) {
            listener.onChatError(code, error);
        }
    }

    public void recallMessage(EMMessage message) {
        try {
            // recallMessage throws HyphenateException when the recall fails. In that case no
            // notice is saved, the list is not refreshed, and the recall listener gets the error
            // code and description.
            EMClient.getInstance().chatManager().recallMessage(message);
            saveRecallNotice(message, getContext().getString(R.string.msg_recall_by_self));
            messageListLayout.refreshMessages();
            if (recallListener != null) {
                recallListener.recallSuccess(message);
            }
        } catch (HyphenateException e) {
            if (recallListener != null) {
                recallListener.recallFail(e.getErrorCode(), e.getDescription());
            }
        }
    }

    /** Leaves a notice (the recall row) where a recalled message was, in its conversation. */
    public static void saveRecallNotice(EMMessage recalled, String notice) {
        // The notice is stored locally only, as a received text that copies the recalled message's
        // sender, recipient, chat type and time. It is marked read and successful, and
        // "message_recall" selects the recall row. The direction is SEND when the current user
        // sent the recalled message. recalled.getFrom() must not be null.
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.addBody(new EMTextMessageBody(notice));
        message.setFrom(recalled.getFrom());
        message.setTo(recalled.getTo());
        message.setChatType(recalled.getChatType());
        message.setDirection(recalled.getFrom().equals(EMClient.getInstance().getCurrentUser())
                ? EMMessage.Direct.SEND : EMMessage.Direct.RECEIVE);
        message.setMsgTime(recalled.getMsgTime());
        message.setStatus(EMMessage.Status.SUCCESS);
        message.setUnread(false);
        message.setAttribute("message_recall", true);
        EMClient.getInstance().chatManager().saveMessage(message);
    }

    public void deleteMessage(EMMessage message) {
        // Removes the message from the local conversation by its id. If the conversation is
        // missing, the list is only refreshed.
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(conversationId);
        if (conversation != null) {
            conversation.removeMessage(message.getMsgId());
        }
        messageListLayout.refreshMessages();
    }

    /** The long-press menu: the screen hides what does not apply, then handles a click or leaves it here. */
    private void showItemMenu(View anchor, EMMessage message) {
        // Every item is made visible again, then filtered: copy only for text messages, recall
        // only for messages this user sent, delete always. onPreMenu may then change what shows.
        // Example: a received image shows only delete, plus any items the screen adds.
        menuHelper.showAllItems();
        menuHelper.findItemVisible(R.id.action_chat_copy, message.getType() == EMMessage.Type.TXT);
        menuHelper.findItemVisible(R.id.action_chat_recall, message.direct() == EMMessage.Direct.SEND);
        if (menuChangeListener != null) {
            menuChangeListener.onPreMenu(menuHelper, message);
        }
        PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
        for (MenuItemBean item : menuHelper.getVisibleItems()) {
            // Items go into the popup in their order value. An icon is set only for a non-zero
            // resource id.
            android.view.MenuItem menuItem = popupMenu.getMenu().add(Menu.NONE, item.getItemId(), item.getOrder(), item.getTitle());
            if (item.getResourceId() != 0) {
                menuItem.setIcon(item.getResourceId());
            }
        }
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            MenuItemBean item = menuHelper.findItem(menuItem.getItemId());
            if (item == null) {
                // An id the helper does not know is left unhandled.
                return false;
            }
            // The screen gets the click first, and true means it handled it.
            if (menuChangeListener != null && menuChangeListener.onMenuItemClick(item, message)) {
                return true;
            }
            if (item.getItemId() == R.id.action_chat_copy && message.getBody() instanceof EMTextMessageBody) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the text from EaseCommonUtils.decodeMsg, not the raw body, which for
                // encoded messages is not the typed text.
                clipboard.setPrimaryClip(ClipData.newPlainText(null, EaseCommonUtils.decodeMsg(getContext(), message)));
            } else if (item.getItemId() == R.id.action_chat_delete) {
                deleteMessage(message);
            } else if (item.getItemId() == R.id.action_chat_recall) {
                recallMessage(message);
            }
            // Returns true even for screen-added items that the screen did not handle, so the
            // popup treats every known item as handled.
            return true;
        });
        popupMenu.show();
    }
}
