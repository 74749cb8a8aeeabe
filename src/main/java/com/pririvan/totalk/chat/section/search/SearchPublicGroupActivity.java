/*
 * Searches public groups by query and lists each group that comes back, then routes a tapped group
 * to a chat or to a detail screen. initData wires two view models: PublicGroupViewModel delivers
 * one EMGroup per successful lookup, which is appended to the adapter, and GroupContactViewModel
 * loads a group list into allJoinedGroups. searchMessages starts a lookup only for non-empty text.
 * onChildItemClick checks the tapped group's id against allJoinedGroups. If the id is listed, it
 * opens a group chat; if not, it opens GroupSimpleDetailActivity.
 */
package com.pririvan.totalk.chat.section.search;

import callback.ResourceCallback;

import groups.GroupUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.common.net.Resource;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;
import com.pririvan.totalk.chat.section.contact.viewmodels.GroupContactViewModel;
import com.pririvan.totalk.chat.section.contact.viewmodels.PublicGroupViewModel;
import com.pririvan.totalk.chat.section.group.activity.GroupSimpleDetailActivity;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.easeui.adapter.EaseBaseRecyclerViewAdapter;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.widget.EaseImageView;

import java.util.List;

public class SearchPublicGroupActivity extends SearchActivity {

    private PublicGroupViewModel viewModel;
    /**
     * Stays null until the all-groups observable first delivers a successful result, so a click
     * before then checks against null.
     */
    private List<EMGroup> allJoinedGroups;

    public static void actionStart(Context context) {
        context.startActivity(new Intent(context, SearchPublicGroupActivity.class));
    }

    @Override
    protected EaseBaseRecyclerViewAdapter getAdapter() {
        return new PublicGroupAdapter();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        titleBar.setTitle(getString(R.string.em_search_group_public));
        query.setHint(getString(R.string.em_search_group_public_hint));
    }

    @Override
    protected void initData() {
        super.initData();
        viewModel = new ViewModelProvider(this).get(PublicGroupViewModel.class);
        // This observer only appends: each successful lookup adds one group to the adapter, and
        // nothing here removes earlier results.
        viewModel.getGroupObservable()
                .observe(this, response ->
                        parseResource(response, new ResourceCallback<EMGroup>() {
                            @Override
                            public void onSuccess(EMGroup data) {
                                adapter.addData(data);
                            }
                        }));
        // The provider is built from mContext rather than this, while the observer below is still
        // bound to this activity's lifecycle.
        GroupContactViewModel groupContactViewModel = new ViewModelProvider(mContext).get(GroupContactViewModel.class);
        groupContactViewModel.getAllGroupsObservable().observe(this, response ->
                parseResource(response, new ResourceCallback<List<EMGroup>>() {
                    @Override
                    public void onSuccess(@Nullable List<EMGroup> data) {
                        allJoinedGroups = data;
                    }
                })
        );
        // Called after the observer is registered, so the loaded list reaches allJoinedGroups
        // through the callback above.
        groupContactViewModel.loadAllGroups();
    }

    @Override
    public void searchMessages(String query) {
        // TextUtils.isEmpty covers both null and "", so blank input never triggers a lookup.
        if (!TextUtils.isEmpty(query))
            viewModel.getGroup(query);
    }

    @Override
    protected void onChildItemClick(View view, int position) {
        EMGroup group = (EMGroup) adapter.getItem(position);
        String groupId = group.getGroupId();
        // Membership decides the destination: a listed id opens the group chat directly, and any
        // other id goes to the group detail screen.
        if (GroupUtils.containsGroup(allJoinedGroups, groupId)) {
            ChatActivity.actionStart(mContext, group.getGroupId(), EaseCommonUtils.CHAT_TYPE_GROUP);
        } else {
            GroupSimpleDetailActivity.actionStart(mContext, group.getGroupId());
        }
    }
    private class PublicGroupAdapter extends EaseBaseRecyclerViewAdapter<EMGroup> {

        @Override
        public ViewHolder getViewHolder(ViewGroup parent, int viewType) {
            return new GroupViewHolder(LayoutInflater.from(mContext).inflate(R.layout.demo_widget_contact_item, parent, false));
        }

        @Override
        public int getEmptyLayoutId() {
            return R.layout.demo_layout_no_data_show_nothing;
        }

        private class GroupViewHolder extends ViewHolder<EMGroup> {

            private TextView headerView;
            private EaseImageView avatarView;
            private TextView nameView;
            private TextView signatureView;
            private TextView unreadView;

            public GroupViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void setData(EMGroup item, int pos) {
                avatarView.setImageResource(R.drawable.vector_ease_group_icon);
                nameView.setText(item.getGroupName());
                signatureView.setVisibility(View.VISIBLE);
                signatureView.setText(item.getGroupId()+"");
            }

            @Override
            public void initView(View itemView) {
                // Runs when the holder is built and looks up the views that setData fills; the
                // header line is hidden because group rows have no section header.
                headerView = findViewById(R.id.header);
                avatarView = findViewById(R.id.avatar);
                nameView = findViewById(R.id.name);
                signatureView = findViewById(R.id.signature);
                unreadView = findViewById(R.id.unread_msg_number);
                headerView.setVisibility(View.GONE);
            }
        }
    }
}
