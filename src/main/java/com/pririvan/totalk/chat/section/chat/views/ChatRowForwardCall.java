/*
 * Renders a chat row that quotes another message, in one of two modes chosen by the
 * message_is_forward attribute. A forwarded message shows its text body, or the image when it is
 * flagged as a web image, plus a "forwarded from" line whose tap opens the sender's contact page.
 * Otherwise the row is a reply: message_ext_data holds the id of the quoted message, which is
 * looked up locally and summarised as "sender: content", and a tap opens a dialog for that id.
 */
package com.pririvan.totalk.chat.section.chat.views;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.ChatManager;
import com.pririvan.totalk.chat.ShowMsgDialogFragment;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.section.contact.activity.ContactDetailActivity;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseImageUtils;
import com.hyphenate.easeui.widget.EaseImageView;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowText;

import org.json.JSONObject;

public class ChatRowForwardCall extends EaseChatRowText {

    private TextView titleText;
    private TextView contentText;
    private EaseImageView imageView;
    private View titleClickView;

    public ChatRowForwardCall(Context context, boolean isSender) {
        super(context, isSender);
    }

    /**
     * Opens the contact page only for someone other than the logged-in user, and only when
     * ChatManager knows that user; otherwise the tap does nothing.
     */
    private void openContactDetail(String userId, View v) {
        if (!TextUtils.equals(userId, ChatManager.getInstance().getCurrentUsername())) {
            EaseUser userInfo = ChatManager.getInstance().getUser(userId);
            if(userInfo != null) {
                ContactDetailActivity.actionStart(context, userInfo);
            }
        }
    }

    /**
     * The hosting context must be an AppCompatActivity, because the cast is how the code reaches
     * its fragment manager; the dialog receives the id under the msg_id key.
     */
    private void showMessageDialog(String id, View v) {
        Bundle bundle = new Bundle();
        bundle.putString("msg_id", id);
        ShowMsgDialogFragment.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), bundle);
    }

    @Override
    protected void onFindViewById() {
        super.onFindViewById();
        titleText = (TextView) findViewById(R.id.tv_forward_title);
        contentText = (TextView) findViewById(R.id.tv_forward_content);
        titleClickView = findViewById(R.id.title_click);
        imageView = (EaseImageView)findViewById(R.id.image);
        // Defaults are text shown and image hidden; onSetUpView flips them for web-image forwards.
        imageView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onInflateView() {
        inflater.inflate(showSenderType ? R.layout.ease_row_sent_forward : R.layout.ease_row_received_forward, this);
    }

    @Override
    public void onSetUpView() {
        super.onSetUpView();
        // The reply branch hides this header when the quoted message is missing, so it is made
        // visible again on every setup.
        titleClickView.setVisibility(VISIBLE);
        boolean isForward = message.getBooleanAttribute("message_is_forward", false);
        if(isForward) {
            titleText.setText(R.string.forwarded_message);
            try {
                // A web-image forward carries the image URL as its text body, with optional size
                // attributes that default to 0 when absent.
                boolean isHttp = message.getBooleanAttribute("em_is_http_img", false);
                if(isHttp) {
                    imageView.setVisibility(View.VISIBLE);
                    contentView.setVisibility(View.GONE);
                    String url = ((EMTextMessageBody)message.getBody()).getMessage();
                    int width = message.getIntAttribute("em_is_http_img_w", 0);
                    int height =  message.getIntAttribute("em_is_http_img_h", 0);
                    EaseImageUtils.showImage(context, imageView, url, width, height);
                } else {
                    imageView.setVisibility(View.GONE);
                    contentView.setVisibility(View.VISIBLE);
                }

                // Missing or malformed attributes throw here; the catch logs them and clears the
                // sender text and tap action.
                JSONObject object = message.getJSONObjectAttribute("message_ext_data");
                String nick = object.getString(EaseIM.MSG_USER_NICK_NAME);
                String userId = object.getString(EaseIM.MSG_USER_ID);
                object.getString(EaseIM.MSG_USER_NUMBER);
                String localName = DatabaseManager.getInstance(App.instance()).getLocalName(userId);
                String displayName = "";
                // The locally stored name for the sender wins over the nickname carried in the
                // message; for example, local name "Ann" with nick "a_1" shows "Ann".
                if(!TextUtils.isEmpty(localName)) {
                    displayName = localName;
                } else {
                    displayName = nick;
                }

                contentText.setText(String.format(context.getString(R.string.forwarded_from), displayName));
                // The listener captures the userId from this setup, so a tap opens the sender of
                // the message now shown.
                titleClickView.setOnClickListener( v -> openContactDetail(userId, v));
            } catch (Exception e) {
                e.printStackTrace();
                contentText.setText("");
                titleClickView.setOnClickListener(null);
            }
        } else {
            titleText.setText(R.string.replay_message);
            imageView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            // In reply mode the same message_ext_data key is read as a plain string holding the
            // quoted message id, or an empty string when it is absent.
            String msgId = message.getStringAttribute("message_ext_data","");
            EMMessage replayMsg = EMClient.getInstance().chatManager().getMessage(msgId);
            if(replayMsg == null) {
                // The quoted message is not in the local store, so the header is hidden and its
                // text is cleared.
                titleClickView.setVisibility(GONE);
                contentText.setText("");
            } else {
                String from = DatabaseManager.getInstance(context).getUserNickname(replayMsg.getFrom());
                String content = null;
                boolean isHttp = replayMsg.getBooleanAttribute("em_is_http_img", false);
                if(isHttp) {
                    String description = replayMsg.getStringAttribute("em_is_http_img_description", "");
                    // A web image with the description "cat" shows as "[cat]"; without a
                    // description, the generic expression label is used.
                    if(TextUtils.isEmpty(description)) {
                        description = context.getString(R.string.expression);
                    } else {
                        description = "[" + description + "]";
                    }
                    content = description;
                } else {
                    content = EaseCommonUtils.decodeMsg(context, replayMsg);
                }
                contentText.setText(from + ": " + content);
                titleClickView.setOnClickListener( v -> showMessageDialog(msgId, v));
            }
        }
    }
}
