package com.hyphenate.easeui.modules.conversation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.easeui.R;
import com.hyphenate.easeui.modules.conversation.model.EaseConversationInfo;

import java.util.List;

/**
 * The conversation list screen: the list layout, set up in steps (views, listeners, data). A tap
 * marks the conversation read; a long press opens the row menu (pin or unpin, delete, and for
 * one's own group the end of its call), the title button the menu of new chats. The app's screen
 * handles the menu items in onMenuItemClick.
 */
public class EaseConversationListFragment extends Fragment implements EaseConversationListLayout.OnConversationListener {

    protected Activity mContext;
    protected EaseConversationListLayout conversationListLayout;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = (Activity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        conversationListLayout = new EaseConversationListLayout(mContext);
        return conversationListLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(savedInstanceState);
        initListener();
        initData();
    }

    public void initView(Bundle savedInstanceState) {
    }

    public void initListener() {
        conversationListLayout.setOnConversationListener(this);
    }

    public void initData() {
        conversationListLayout.loadDefaultData();
    }

    @Override
    public void onItemClick(View view, int position) {
        EaseConversationInfo info = conversationListLayout.getItem(position);
        if (info != null) {
            conversationListLayout.makeConversationRead(position, info);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        EaseConversationInfo info = conversationListLayout.getItem(position);
        if (info == null || !(info.getInfo() instanceof EMConversation)) {
            return;
        }
        EMConversation conversation = (EMConversation) info.getInfo();
        PopupMenu popupMenu = new PopupMenu(mContext, view);
        popupMenu.inflate(R.menu.ease_conversation_menu);
        Menu menu = popupMenu.getMenu();
        menu.findItem(R.id.action_con_make_top).setVisible(!info.isTop());
        menu.findItem(R.id.action_con_cancel_top).setVisible(info.isTop());
        EMGroup group = conversation.getType() == EMConversation.EMConversationType.GroupChat
                ? EMClient.getInstance().groupManager().getGroup(conversation.conversationId()) : null;
        menu.findItem(R.id.action_chat_room_destroy).setVisible(group != null
                && TextUtils.equals(group.getOwner(), EMClient.getInstance().getCurrentUser()));
        popupMenu.setOnMenuItemClickListener(item -> onMenuItemClick(item, position, conversation.conversationId()));
        popupMenu.show();
    }

    /** The menu of new chats, from the title bar's button. */
    protected void showDefaultMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(mContext, view);
        popupMenu.inflate(R.menu.ease_conversation_add_menu);
        popupMenu.setOnMenuItemClickListener(item -> onMenuItemClick(item, -1, null));
        popupMenu.show();
    }

    /**
     * A menu item picked; position and username are those of the row, -1 and null for the menu of
     * new chats. True when handled.
     */
    public boolean onMenuItemClick(MenuItem item, int position, String username) {
        return false;
    }

    @Override
    public void loadDataFinish(List<EaseConversationInfo> data) {
    }

    @Override
    public void notifyItemChange(int position) {
    }

    @Override
    public void notifyAllChange() {
    }

    protected void runOnUiThread(Runnable runnable) {
        if (mContext != null) {
            mContext.runOnUiThread(runnable);
        }
    }
}
