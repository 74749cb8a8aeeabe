/*
 * Lists users from the local user store in a RecyclerView and reloads them in each onResume.
 * Subclasses change the title, the empty text and which users load through getTitleId,
 * getEmptyTextId and loadUsers. The adapter shows each user's stored nickname and avatar and opens
 * ContactDetailActivity on a tap. initView sets titleBar and adapter, which initListener and
 * onResume then use.
 */
package com.pririvan.totalk.chat.section.contact.activity;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.adapter.EaseBaseRecyclerViewAdapter;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.CircleTextImageView;
import com.hyphenate.easeui.widget.EaseTitleBar;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.UserDao;
import com.pririvan.totalk.chat.section.base.BaseInitActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's friends (stored users marked as friends, blocked ones left out); a tap opens the
 * friend's detail.
 */
public class ContactListActivity extends BaseInitActivity {
    /**
     * Protected so that subclasses can reach the title bar once initView has set it.
     */
    protected EaseTitleBar titleBar;
    private UserAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_contact_list;
    }

    @Override
    protected void initView(android.os.Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        titleBar = findViewById(R.id.title_bar);
        // The title comes from the subclass hook, so the blacklist screen shows its own title.
        titleBar.setTitle(getString(getTitleId()));
        RecyclerView rvList = findViewById(R.id.rv_list);
        rvList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new UserAdapter();
        rvList.setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        super.initListener();
        titleBar.setOnBackPressListener(view -> onBackPressed());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each return, as the detail screen may block, unblock or rename the user.
        UserDao userDao = DatabaseManager.getInstance(this).getUserDao();
        // With no user store the list is set empty instead of calling loadUsers with null.
        adapter.setData(userDao == null ? new ArrayList<>() : loadUsers(userDao));
    }

    /**
     * Hook for subclasses; this screen uses the contacts title.
     */
    protected int getTitleId() {
        return R.string.contacts;
    }

    protected int getEmptyTextId() {
        return R.string.contact_empty;
    }

    /**
     * Keeps a user only when isFriend is 1, contact is not 1 and the username is not the signed-in
     * account, so a friend with contact 1, the mark ContactBlackViewModel sets on a block, is
     * skipped. ChatRoomViewModel applies the same rule, so keep the two in step if it changes.
     */
    protected List<EaseUser> loadUsers(UserDao userDao) {
        List<EaseUser> users = new ArrayList<>();
        String me = EMClient.getInstance().getCurrentUser();
        for (EaseUser user : userDao.getAllUsers()) {
            if (user.getIsFriend() == 1 && user.getContact() != 1 && !TextUtils.equals(me, user.getUsername())) {
                users.add(user);
            }
        }
        return users;
    }

    private class UserAdapter extends EaseBaseRecyclerViewAdapter<EaseUser> {

        @Override
        public int getEmptyLayoutId() {
            return R.layout.demo_layout_no_data_show_nothing;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder = super.onCreateViewHolder(parent, viewType);
            // A holder whose view type is not 0 and whose root is a TextView gets the screen's
            // empty text, so each subclass shows its own empty message; type 0 holders are left as
            // made.
            if (viewType != 0 && holder.itemView instanceof TextView) {
                ((TextView) holder.itemView).setText(getEmptyTextId());
            }
            return holder;
        }

        @Override
        public ViewHolder getViewHolder(ViewGroup parent, int viewType) {
            return new UserViewHolder(LayoutInflater.from(mContext).inflate(R.layout.ease_widget_contact_item, parent, false));
        }

        private class UserViewHolder extends ViewHolder<EaseUser> {
            private CircleTextImageView avatar;
            private TextView name;

            UserViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void initView(View itemView) {
                avatar = findViewById(R.id.avatar);
                name = findViewById(R.id.name);
            }

            @Override
            public void setData(EaseUser item, int position) {
                // The shown name is looked up by username through the database manager, not read
                // from the item's own fields.
                String showName = DatabaseManager.getInstance(mContext).getUserNickname(item.getUsername());
                name.setText(showName);
                EaseUserUtils.setUserAvatar(mContext, item.getUsername(), avatar);
                // The listener is set on every bind, so a recycled view opens the user it now
                // shows.
                itemView.setOnClickListener(v -> ContactDetailActivity.actionStart(mContext, item));
            }
        }
    }
}
