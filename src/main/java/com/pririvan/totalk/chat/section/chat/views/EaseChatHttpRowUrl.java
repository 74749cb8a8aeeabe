/*
 * Renders a chat message that holds a link as a bubble with the message text, an optional
 * "forwarded from" header and a link preview card. The inherited row lifecycle runs in order: it
 * picks a sent or received layout, looks up the views, then binds them in onSetUpView through
 * showImageView. The preview comes from the message attribute em_attr_http_url_data. Stored JSON
 * is bound at once; a stored failure marker hides the card; otherwise UrlUtil parses the text in
 * the background and writes the result back onto the message. Tapping a link opens a bottom sheet
 * for a phone number, an email address or a web address, tracked in the shared dialog field.
 */
package com.pririvan.totalk.chat.section.chat.views;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.github.ybq.android.spinkit.SpinKitView;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.ChatManager;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.section.contact.activity.ContactDetailActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.EaseIM;
import com.hyphenate.easeui.LinkMovementClickMethod;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.modules.interfaces.IParseURl;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseImageUtils;
import com.hyphenate.easeui.utils.EaseSmileUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.utils.UrlUtil;
import com.hyphenate.easeui.vo.UrlParseVO;
import com.hyphenate.easeui.widget.EaseImageView;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;

import org.json.JSONObject;

public class EaseChatHttpRowUrl extends EaseChatRow {

    private TextView originalUrl;
    private ImageView smsIcon;
    private TextView forwardTitle;
    /**
     * Holds the most recently shown bottom sheet; the copy, send, dial and open helpers dismiss
     * whatever this field holds when they run.
     */
    private BottomSheetDialog dialog;
    private TextView forwardContent;
    private View titleClick;

    private TextView urlFrom, urlDesc, urlTag;
    private EaseImageView coverImage;
    private View contentLayout;
    /**
     * Loading indicator that stays visible while loadUrlPreview waits for the parse result.
     */
    protected SpinKitView spinKit;



    public EaseChatHttpRowUrl(Context context, EMMessage message, int position, Object adapter) {
        super(context, message, position, adapter);
    }

    public EaseChatHttpRowUrl(Context context, boolean isSender) {
        super(context, isSender);
    }

    @Override
    protected void onInflateView() {
        // Both layouts must provide every id looked up in onFindViewById, because only smsIcon is
        // null-checked later.
        inflater.inflate(!showSenderType ? R.layout.ease_row_received_http_url : R.layout.ease_row_sent_http_url, this);
    }

    @Override
    protected void onFindViewById() {
        spinKit = (SpinKitView) findViewById(R.id.spin_kit);
        smsIcon = (ImageView) findViewById(R.id.sms_icon_image);
        originalUrl = (TextView) findViewById(R.id.original_url);

        contentLayout = findViewById(R.id.url_content_layout);
        urlTag = findViewById(R.id.url_tag_tv);
        urlFrom = findViewById(R.id.url_from_tv);
        urlDesc = findViewById(R.id.url_desc_tv);
        coverImage = findViewById(R.id.video_cover_img);

        forwardTitle = (TextView) findViewById(R.id.tv_forward_title);
        forwardContent = (TextView) findViewById(R.id.tv_forward_content);
        titleClick = findViewById(R.id.title_click);
    }

    @Override
    protected void onSetUpView() {
        // The null check lets a layout leave out the SMS icon; the icon is shown only when the
        // message has em_sms_type set.
        if (smsIcon != null) {
            if (message.getBooleanAttribute("em_sms_type", false)) {
                EaseUserUtils.setMyPhoneNumberIcon(smsIcon, message);
            } else {
                smsIcon.setVisibility(View.GONE);
            }
        }

        showImageView(message);
    }

    /**
     * Despite its name, this binds the forward header, the link text and the preview card, and it
     * runs again from onMessageSuccess.
     */
    @SuppressLint("StaticFieldLeak")
    private void showImageView(EMMessage message) {

        boolean isForward = message.getBooleanAttribute("message_is_forward", false);
        if (isForward) {
            titleClick.setVisibility(VISIBLE);

            forwardTitle.setText(R.string.forwarded_message);

            try {
                // A missing attribute or a missing nickname or user id key ends up in the catch
                // below, which clears the header text and removes its click handler.
                JSONObject userJson = message.getJSONObjectAttribute("message_ext_data");
                String nick = userJson.getString(EaseIM.MSG_USER_NICK_NAME);
                String userId = userJson.getString(EaseIM.MSG_USER_ID);

                // A name saved on this device for the user replaces the nickname carried in the
                // forwarded data.
                String localNickName = DatabaseManager.getInstance(App.instance()).getLocalName(userId);
                if (!TextUtils.isEmpty(localNickName)) {
                    nick = localNickName;
                }

                forwardContent.setText(String.format(context.getString(R.string.forwarded_from), nick));

                titleClick.setOnClickListener(v -> {
                    // Open the original sender's details unless it is the current user.
                    String me = ChatManager.getInstance().getCurrentUser();
                    if (!TextUtils.equals(userId, me)) {
                        EaseUser user = ChatManager.getInstance().getUser(userId);
                        if (user != null) {
                            ContactDetailActivity.actionStart(context, user);
                        }
                    }
                });
            } catch (Exception e) {
                forwardContent.setText("");
                titleClick.setOnClickListener(null);
                e.printStackTrace();
            }

        } else {
            titleClick.setVisibility(GONE);
        }

        String msgBody = EaseCommonUtils.decodeMsg(context, message);
        Spannable spannable = EaseSmileUtils.getSmiledText(context, msgBody);
        originalUrl.setText(spannable, TextView.BufferType.SPANNABLE);

        // Link taps go to handleLinkClick. Long presses are passed on to the bubble, so the
        // bubble's own long-click handling runs instead of the text view's.
        originalUrl.setMovementMethod(new LinkMovementClickMethod(url -> handleLinkClick(url), true, view -> {
            return triggerBubbleLongClick(view);
        }));

        String data = message.getStringAttribute("em_attr_http_url_data", "");
        UrlParseVO urlParseVO = null;
        // Values that are empty, start with "tk" or contain "failed" are not parsed as JSON, so
        // urlParseVO stays null for them.
        if (!(TextUtils.isEmpty(data) || data.startsWith("tk") || data.contains("failed"))) {
            urlParseVO = JSON.parseObject(data, UrlParseVO.class);
        }

        // The failed() callback stores the current user id in this attribute, so a match here
        // marks an earlier failed parse and the row is not parsed again.
        boolean isSelf = TextUtils.equals(EMClient.getInstance().getCurrentUser(), data);

        // Parsed data, a stored failure or a "failed" value goes straight to binding; a null
        // preview there hides the card. Anything else, such as an empty value or a "tk" value that
        // is not the user id, starts a new parse.
        if (urlParseVO != null || isSelf || data.contains("failed")) {
            bindUrlPreview(msgBody, urlParseVO);
        } else {
            loadUrlPreview(msgBody);
        }
    }

    @Override
    protected void onMessageSuccess() {
        super.onMessageSuccess();
        showImageView(message);
    }

    private boolean handleLinkClick(String url) {
        if (url == null) return true;
        Context context = originalUrl.getContext();
        if (url.startsWith("tel:")) {
            showPhoneDialog(context, url.replace("tel:", ""));
        } else if (url.startsWith("mailto:")) {
            showMailDialog(context, url.replace("mailto:", ""), url);
        } else {
            showUrlDialog(context, url.replace("http://", ""), url);
        }
        return true;
    }


    private boolean triggerBubbleLongClick(View view) {
        // bubbleLayout comes from EaseChatRow.
        bubbleLayout.performLongClick();
        return true;
    }

    private void showMailDialog(Context context, String email, String url) {

        dialog = new BottomSheetDialog(context);
        // Reuses the URL sheet layout and swaps its action label for the email one.
        View title = LayoutInflater.from(context).inflate(R.layout.dialog_click_url_span, null);

        TextView tv = title.findViewById(R.id.title);
        TextView urlOpen = title.findViewById(R.id.url_open);
        urlOpen.setText(R.string.open_email);
        final String mail = url.replace("mailto:", "");
        tv.setText(email);

        urlOpen.setOnClickListener(v -> sendEmail(url, mail, context, v));
        title.findViewById(R.id.copy).setOnClickListener(v -> copyEmail(context, mail, v));

        dialog.setContentView(title);
        dialog.show();
    }

    private void showPhoneDialog(Context context, String phone) {

        dialog = new BottomSheetDialog(context);
        View title = LayoutInflater.from(context).inflate(R.layout.dialog_click_phone_span, null);

        TextView tv = title.findViewById(R.id.title);
        tv.setText(phone);
        // The in-app call option sends a LocalBroadcastManager broadcast carrying the number, so
        // only receivers registered in this process get it.
        title.findViewById(R.id.app_out_call).setOnClickListener(v -> {
            Intent intent = new Intent("com.pririvan.totalk.MSG_CHANGED");
            intent.putExtra("number", phone);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            dialog.dismiss();
        });

        title.findViewById(R.id.system_out_call).setOnClickListener(v -> dialPhone(phone, context, v));
        title.findViewById(R.id.copy).setOnClickListener(v -> copyPhone(context, phone, v));

        dialog.setContentView(title);
        dialog.show();
    }


    private void showUrlDialog(Context context, String key, String url) {

        dialog = new BottomSheetDialog(context);

        View title = LayoutInflater.from(context).inflate(R.layout.dialog_click_url_span, null);

        TextView tv = title.findViewById(R.id.title);
        TextView urlOpen = title.findViewById(R.id.url_open);

        urlOpen.setText(R.string.open_url);

        tv.setText(key);
        urlOpen.setOnClickListener(v -> openUrl(url, context, v));
        title.findViewById(R.id.copy).setOnClickListener(v -> copyUrl(context, key, v));

        dialog.setContentView(title);
        dialog.show();
    }

    private void loadUrlPreview(String data) {
        spinKit.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);

        // The message is captured because the row may be bound to another message before the parse
        // finishes. The result is still stored on this message, and the identity checks below keep
        // it from being drawn over the other one.
        final EMMessage targetMessage = message;
        UrlUtil.parse(data, new IParseURl() {

            @Override
            public void success(UrlParseVO urlParseVO) {
                // Serialises the parsed preview back into the same attribute, so the next bind
                // takes the JSON path in showImageView instead of parsing again.
                targetMessage.setAttribute("em_attr_http_url_data", JSON.toJSONString(urlParseVO));
                // Marks the data as a parsed video, which is how the player (EaseShowHttpVideoActivity) reads it.
                targetMessage.setAttribute("em_is_http_url", true);
                // Only the sender's own, non-forwarded messages are passed to EaseIM's sendMessage
                // once the preview data is attached; received and forwarded copies are only
                // updated locally.
                if (isSender && !targetMessage.getBooleanAttribute("message_is_forward", false)) {
                    EaseIM.getInstance().sendMessage(targetMessage);
                }

                // Saves the changed attributes to the local message store, so the result outlasts
                // this view.
                EMClient.getInstance().chatManager().updateMessage(targetMessage);
                if (targetMessage == message) {
                    bindUrlPreview(data, urlParseVO);
                }
            }

            @Override
            public void failed() {
                // Stores the current user id as the failure marker that the isSelf check in
                // showImageView recognises.
                targetMessage.setAttribute("em_attr_http_url_data", EMClient.getInstance().getCurrentUser());
                if (isSender && !targetMessage.getBooleanAttribute("message_is_forward", false)) {
                    EaseIM.getInstance().sendMessage(targetMessage);
                }
                EMClient.getInstance().chatManager().updateMessage(targetMessage);
                if (targetMessage == message) {
                    // On failure both the spinner and the card are hidden, leaving only the link
                    // text.
                    spinKit.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    private void copyEmail(Context context, String email, View view) {
        copyString(context, email);
        dialog.dismiss();
    }

    private void copyPhone(Context context, String url, View view) {
        copyString(context, url);
        dialog.dismiss();
    }

    private void copyUrl(Context context, String url, View view) {
        copyString(context, url);
        dialog.dismiss();
    }

    private void sendEmail(String url, String mail, Context context, View view) {
        // ACTION_SENDTO with the mailto: uri limits the chooser to apps that handle that scheme.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
        // Set recipients.
        intent.putExtra(Intent.EXTRA_EMAIL, mail);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.select_email)));
        dialog.dismiss();
    }

    private void dialPhone(String phone, Context context, View view) {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        // FLAG_ACTIVITY_NEW_TASK allows starting it from a context that is not an activity.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        dialog.dismiss();
    }

    private void openUrl(String url, Context context, View view) {
        // Links containing "messenger.example" are sent as a local broadcast with a "url" extra
        // instead of being opened with ACTION_VIEW.
        if (url.contains("messenger.example")) {
            Intent intent = new Intent("com.pririvan.totalk.MSG_CHANGED");
            intent.putExtra("url", url);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            Uri uri = Uri.parse(url);
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        dialog.dismiss();
    }

    private void copyString(Context context, String content) {
        // A null context or null content does nothing and shows no toast.
        if (context != null && content != null) {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

            ClipData clipData = ClipData.newPlainText("message", content);
            clipboardManager.setPrimaryClip(clipData);

            Toast.makeText(context, R.string.copy_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the card first, then hides it again when there is no parsed data. This also clears a
     * spinner that loadUrlPreview left visible.
     */
    private void bindUrlPreview(String data, UrlParseVO urlParseVO) {
        spinKit.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);

        if (urlParseVO == null) {
            contentLayout.setVisibility(View.GONE);
            return;
        }

        String from = urlParseVO.getNickName();
        if (!TextUtils.isEmpty(from)) {
            urlFrom.setVisibility(View.VISIBLE);
            // Fills the url_from format string with the nickname and the source, and shows the
            // line only when a nickname is present.
            String fromStr = String.format(context.getString(R.string.url_from), from, urlParseVO.getUrlFrom());
            urlFrom.setText(fromStr);
        } else {
            urlFrom.setVisibility(View.GONE);
        }

        String desc = urlParseVO.getDesc();
        if (TextUtils.isEmpty(desc)) {
            urlDesc.setVisibility(View.GONE);
        } else {
            urlDesc.setVisibility(View.VISIBLE);
            urlDesc.setText(desc);
        }
        urlTag.setText(urlParseVO.getUrlFrom());

        // Sizes the cover from its reported width and height within the chat's maximum image size.
        // Glide's override then decodes the image at exactly the laid-out size.
        int[] chatContentSize = EaseImageUtils.getImageMaxSize(context);
        ViewGroup.LayoutParams layoutParams = EaseImageUtils.getLayoutParams(context, chatContentSize, coverImage, urlParseVO.getCoverWidth(), urlParseVO.getCoverHeight());

        Glide.with(context).load(urlParseVO.getCover())
                .placeholder(R.drawable.defalut_chat_item_bg)
                .error(R.drawable.ease_default_image)
                .override(layoutParams.width, layoutParams.height)
                .into(coverImage);
    }

}
