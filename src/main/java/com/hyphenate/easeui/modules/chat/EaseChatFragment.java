/*
 * Builds a vertical screen: an ad frame, hidden at first, above an EaseChatLayout that fills the
 * rest. onCreateView reads the conversation id and chat type from the arguments. onViewCreated
 * then binds the layout, wires this fragment in as its layout, menu and item-click listener, and
 * scrolls to the newest message, in that order. Most callbacks are empty hooks, and the bubble
 * handlers return false, so the layout keeps its own long-press menu. The picture, camera and file
 * pickers are started with startActivityForResult. onActivityResult turns what comes back into a
 * message and sends it through the chat layout.
 */
package com.hyphenate.easeui.modules.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMNormalFileMessageBody;
import com.hyphenate.easeui.interfaces.MessageListItemClickListener;
import com.hyphenate.easeui.modules.chat.interfaces.OnChatLayoutListener;
import com.hyphenate.easeui.modules.chat.interfaces.OnMenuChangeListener;
import com.hyphenate.easeui.modules.menu.EasePopupWindowHelper;
import com.hyphenate.easeui.modules.menu.MenuItemBean;
import com.hyphenate.easeui.utils.EaseCommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The chat screen of one conversation, from the arguments "conversationId" and "chatType": an ad
 * bar over the chat layout. It picks pictures (also burn-after-read ones), camera shots and files
 * and sends them; the app's chat fragment adds the rest.
 */
public class EaseChatFragment extends Fragment implements OnChatLayoutListener, OnMenuChangeListener,
        MessageListItemClickListener {
    /**
     * onActivityResult uses these request codes to tell which picker answered, so they must stay
     * distinct.
     */
    protected static final int REQUEST_CODE_CAMERA = 2;
    protected static final int REQUEST_CODE_LOCAL = 3;
    protected static final int REQUEST_CODE_SELECT_FILE = 12;
    /** selectPicFromLocal type of a picture that is burnt after it is read. */
    protected static final int PICTURE_TYPE_FIRE = 5;

    protected Activity mContext;
    protected EaseChatLayout chatLayout;
    protected FrameLayout mAdLayout;
    protected String conversationId;
    protected int chatType;
    /**
     * Set by selectPicFromLocal and read when the picture comes back. A cancelled pick does not
     * reset it, so it keeps its value until the next selectPicFromLocal call.
     */
    private int pictureType;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be an Activity; with any other host this cast throws ClassCastException.
        mContext = (Activity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        // With no arguments, conversationId stays null and chatType stays 0. With arguments that
        // lack "chatType", the type defaults to a single chat.
        if (args != null) {
            conversationId = args.getString("conversationId");
            chatType = args.getInt("chatType", EaseCommonUtils.CHAT_TYPE_SINGLE);
        }
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        mAdLayout = new FrameLayout(mContext);
        mAdLayout.setVisibility(View.GONE);
        root.addView(mAdLayout);
        chatLayout = new EaseChatLayout(mContext);
        // The chat layout fills the space under the ad frame. The frame takes no room while it is
        // GONE.
        root.addView(chatLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initView binds the conversation before listeners are wired and before
        // initData refreshes the list.
        initView();
        initListener();
        initData();
    }

    public void initView() {
        // Passes this fragment as the item-click listener. The layout wraps it, and if
        // onBubbleLongClick returns false, the layout shows its own long-press menu.
        chatLayout.init(conversationId, chatType, this);
    }

    public void initListener() {
        chatLayout.setOnChatLayoutListener(this);
        chatLayout.setOnMenuChangeListener(this);
    }

    public void initData() {
        // Scrolls the list to the newest message once the view is set up.
        chatLayout.getChatMessageListLayout().refreshToLatest();
    }

    /** Back from another screen (a picture burnt after reading, a forward): the list as it is now. */
    @Override
    public void onResume() {
        super.onResume();
        chatLayout.getChatMessageListLayout().refreshMessages();
    }

    @Override
    public void onChatExtendMenuItemClick(View view, int itemId) {
        // Here an attach item only hides the keyboard. Subclasses override this method to act on
        // itemId.
        hideKeyboard();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onOtherTyping(String action) {
    }

    @Override
    public void onChatError(int code, String errorMsg) {
    }

    @Override
    public void onBankTvClicked() {
    }

    /** A call started (true) or ended: the record button is kept from recording meanwhile. */
    public void onPressToSpeakBtnTouch(boolean onRecordTouch) {
    }

    /** A picture picked from the keyboard (its content uri, its web address and description). */
    public void onGboardImgSelect(Uri contentOri, Uri uriStr, String mDesc) {
    }

    @Override
    public void onPreMenu(EasePopupWindowHelper helper, EMMessage message) {
    }

    @Override
    public boolean onMenuItemClick(MenuItemBean item, EMMessage message) {
        // Returning false leaves the click to the layout, which handles copy, delete and recall
        // itself.
        return false;
    }

    @Override
    public boolean onBubbleClick(EMMessage message) {
        return false;
    }

    @Override
    public boolean onBubbleLongClick(View v, EMMessage message) {
        // Returning false makes the layout show its long-press menu for the message.
        return false;
    }

    @Override
    public void onResendClick(EMMessage message) {
        // The layout resets the message's status to CREATE and sends it again through its normal
        // send path.
        chatLayout.resendMessage(message);
    }

    @Override
    public void onUserAvatarClick(String username) {
    }

    @Override
    public void onUserAvatarLongClick(String username) {
    }

    protected void hideKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (mContext == null || mContext.getCurrentFocus() == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(mContext.getCurrentFocus().getWindowToken(), 0);
    }

    protected void selectPicFromCamera() {
        // Without an output uri, the camera returns only a small thumbnail bitmap in the "data"
        // extra, which onActivityResult saves and sends.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAMERA);
    }

    /** Picks a picture to send; type 5 sends it to be burnt after reading. */
    protected void selectPicFromLocal(int type) {
        pictureType = type;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_LOCAL);
    }

    /** The app's chat fragment opens its own video picker after this. */
    protected void selectVideoFromLocal() {
        hideKeyboard();
    }

    protected void selectFileFromLocal() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Accepts any MIME type. CATEGORY_OPENABLE asks only for uris that can be opened as a
        // stream.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
    }

    /** The app has no map screen; locations are not sent. */
    protected void startMapLocation(int requestCode) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result sends nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_CODE_LOCAL && data.getData() != null) {
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
            message.addBody(new EMImageMessageBody(data.getData()));
            // Example: after selectPicFromLocal(5), the picture is sent with "fire" set to true;
            // after selectPicFromLocal(1), it is sent without that attribute.
            if (pictureType == PICTURE_TYPE_FIRE) {
                message.setAttribute("fire", true);
            }
            chatLayout.sendMessage(message);
        } else if (requestCode == REQUEST_CODE_CAMERA && data.getExtras() != null
                && data.getExtras().get("data") instanceof Bitmap) {
            // The thumbnail is saved as JPEG at quality 90 in the cache directory, named "camera_"
            // plus the current milliseconds, and that file path is sent as an image.
            File file = new File(mContext.getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
                chatLayout.sendImageMessage(file.getAbsolutePath());
            } catch (IOException e) {
                // A failed write is reported to onChatError with code -1, and nothing is sent.
                onChatError(-1, e.getMessage());
            }
        } else if (requestCode == REQUEST_CODE_SELECT_FILE && data.getData() != null) {
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.FILE);
            // The file goes out as a normal file body built from its content uri.
            message.addBody(new EMNormalFileMessageBody(data.getData()));
            chatLayout.sendMessage(message);
        }
    }
}
