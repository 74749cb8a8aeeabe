/*
 * Shows the account's reward records in an expandable list grouped by month, paging through the
 * server with a click-to-load footer. The intent action is compared with MyRewardActivity.a and
 * MyRewardActivity.b, which pick the title, the endpoint and the child row layout. fetchRewards
 * posts the account id and the cursor lastTime; showRewards parses the JSON answer and files the
 * whole batch under one month title. The adapter reads the same groupTitles list and rewardsByDate
 * map that the activity mutates, so notifyDataSetChanged follows each change.
 */
package com.pririvan.totalk.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.network.Api;
import com.pririvan.totalk.network.ApiException;
import com.pririvan.totalk.network.PostBuilder;
import com.pririvan.totalk.network.StringCallback;
import com.pririvan.totalk.util.CommonUtils;
import com.pririvan.totalk.util.Logger;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.swiperecyclerview.footerView.ClickLoadMoreFooterView;
import com.pririvan.totalk.vo.SharedRewardVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Share record list
 */
public class RewardListActivity extends BaseActivity {
    private ExpandableListView expandableListView;
    /**
     * Group titles in insertion order; adapter positions index this list, and each title is a key
     * of rewardsByDate.
     */
    private List<String> groupTitles;
    /**
     * Month title to its rewards; the adapter holds this same map instance.
     */
    private HashMap<String, List<SharedRewardVO>> rewardsByDate;
    private RewardExpandableAdapter adapter;
    private ClickLoadMoreFooterView footerView;

    /**
     * Paging cursor sent as the time parameter: empty on the first request, then the first item's
     * time from the latest non-empty batch.
     */
    private String lastTime = "";
    /**
     * Intent action, compared with MyRewardActivity.a and MyRewardActivity.b to choose the title,
     * the endpoint and the row layout; it is set only here in onCreate.
     */
    private String action = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        action = intent.getAction();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if(TextUtils.equals(action, MyRewardActivity.a)){
                actionBar.setTitle(R.string.device_shared_reward);
            }else if(TextUtils.equals(action, MyRewardActivity.b)){
                actionBar.setTitle(R.string.active_reward);
            }
        }
        setContentView(R.layout.activity_record_list);
        expandableListView = findViewById(R.id.expandableListView);
        // Null removes the default indicator; getGroupView draws its own arrow instead.
        expandableListView.setGroupIndicator(null);
        footerView = new ClickLoadMoreFooterView(this);
        groupTitles = new ArrayList<>();
        rewardsByDate = new HashMap<>();
        // The adapter gets the same list and map instances, so later changes made in showRewards
        // are visible to it.
        adapter = new RewardExpandableAdapter(this, groupTitles, rewardsByDate);
        expandableListView.setAdapter(adapter);
        // Only this first call passes true, which adds the footer; the footer's click listener
        // below loads later pages with false, so the footer is added once.
        fetchRewards(true);

        footerView.loadMore(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchRewards(false);
            }
        });
    }

    /**
     * Three steps
     * 1. Fetch the reward list from the server
     * 2. Display rewards
     * 3. Expand the newest group(Contains latest month rewards)
     */
    private void fetchRewards(boolean isRefresh) {
        if(isRefresh) {
            expandableListView.addFooterView(footerView);
        }

        String sharedReward = ApiUrls.getSharedRewardUrl(this);
        // The MyRewardActivity.b mode switches to the active-reward endpoint; any other action
        // keeps the shared-reward one.
        if(TextUtils.equals(action, MyRewardActivity.b)) {
            sharedReward = ApiUrls.getActiveRewardUrl(this);
        }
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId(this));
        params.put("time", lastTime);

        ((PostBuilder) Api.getPostBuilder().url(sharedReward))
                .params(RewardListActivity.this, params).execute(new StringCallback(RewardListActivity.this) {
            @Override
            public void onStart() {
                super.onStart();
                footerView.loadingStart();
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onSuccess(String result) {
                // The body is expected to be a JSON array of SharedRewardVO.
                List<SharedRewardVO> shares = JSON.parseArray(result, SharedRewardVO.class);
                showRewards(shares);
            }

            @Override
            public void onError(ApiException exception) {
                ToastUtils.show(exception.getMessage());
                // Ends the footer's loading state that onStart began.
                footerView.loadingEnd();
            }
        });
    }

    public void showRewards(List<SharedRewardVO> shares) {
        // A null or empty batch is treated as the end of the data and leaves the groups and the
        // cursor unchanged.
        if(shares == null || shares.size() == 0){
            footerView.noData();
            return;
        }

        footerView.loadingEnd();
        try {
            String oneItemTime = shares.get(0).getTime();
            // The first item's time becomes the cursor for the next request.
            lastTime = shares.get(0).getTime();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // DateFormat.parse reads only as much of the string as the yyyy-MM-dd pattern matches;
            // a string that does not start in that shape throws ParseException, which the catch
            // below logs.
            Date date = dateFormat.parse(oneItemTime);
            long timeStamp = date.getTime();

            //Split the rewards by group
            SimpleDateFormat monthOfYear = new SimpleDateFormat(getString(R.string.month_of_year));
            // The first item's month names the group for the whole batch, so items from another
            // month in the same batch still land under this title.
            String groupTitle = monthOfYear.format(new Date(timeStamp));
            List<SharedRewardVO> groupRewards = rewardsByDate.get(groupTitle);
            // A new month appends a title at the end and a known month extends its list, so titles
            // stay unique and each has a list in the map.
            if (groupRewards == null) {
                groupTitles.add(groupTitle);
                // A new ArrayList is made so later addAll calls grow this group's own list rather
                // than the parsed one.
                rewardsByDate.put(groupTitle, new ArrayList<>(shares));
            } else {
                groupRewards.addAll(shares);
            }
            adapter.notifyDataSetChanged();

            // Opens the last title in groupTitles, which is the month added most recently.
            expandLatestGroup();
        } catch (Exception e) {
            Logger.error("fetchReward == " + e);
        }
    }

    public void expandLatestGroup() {
        if (groupTitles == null) {
            return;
        }
        // The group added last: with three titles this expands position 2.
        int lastGroupPosition = groupTitles.size() - 1;
        expandableListView.expandGroup(lastGroupPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the activity's group list and map directly and keeps no data of its own.
     */
    public class RewardExpandableAdapter extends BaseExpandableListAdapter {

        private Context context;
        private List<String> groups;
        private HashMap<String, List<SharedRewardVO>> rewardsByGroup;

        RewardExpandableAdapter(Context context, List<String> groups, HashMap<String, List<SharedRewardVO>> groupItems) {
            this.context = context;
            this.groups = groups;
            this.rewardsByGroup = groupItems;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Relies on every title having a list in the map, which showRewards ensures by adding
            // the title and its list together.
            return rewardsByGroup.get(groups.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Positions serve as ids; showRewards only appends titles and items, so a position
            // keeps referring to the same entry.
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Out-of-range positions and missing lists give zero children instead of throwing.
            if (rewardsByGroup == null || groups == null || groupPosition >= groups.size()) {
                return 0;
            }
            if (rewardsByGroup.get(groups.get(groupPosition)) == null) {
                return 0;
            } else {
                return rewardsByGroup.get(groups.get(groupPosition)).size();
            }
        }

        @Override
        public int getGroupCount() {
            if (groups == null) {
                return 0;
            }
            return groups.size();
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean b, View convertView, ViewGroup viewGroup) {
            ChildViewHolder holder;
            if (convertView == null) {
                int layResId = R.layout.share_record_child_item;
                // The layout is chosen only when a row is inflated; reused rows still fit, because
                // the action is fixed after onCreate.
                if(TextUtils.equals(action, MyRewardActivity.b)) {
                    layResId = R.layout.active_record_child_item;
                }
                convertView = View.inflate(context, layResId, null);
                holder = new ChildViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }
            SharedRewardVO share = (SharedRewardVO) getChild(groupPosition, childPosition);
            if (share == null) {
                return convertView;
            }
            // The amount is shown as a plus sign, the reward value and the DCT unit.
            holder.amountView.setText("+" + share.getReward() + " DCT");
            holder.dateView.setText(share.getTime());
            // Only a layout that contains call_min_tv shows the call duration; otherwise
            // findViewById left this view null.
            if(holder.minutesView != null) {
                holder.minutesView.setText(CommonUtils.formatDuration(context, share.getCallDuration()));
            }
            return convertView;
        }

        @Override
        public View getGroupView(int groupPosition, boolean b, View convertView, ViewGroup viewGroup) {
            GroupViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.share_record_group_item, null);
                holder = new GroupViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            String title = groups.get(groupPosition);
            holder.titleView.setText(title);

            // The arrow drawable follows the second argument: vector_expand when it is true,
            // vector_collapse when it is false.
            if (b) {
                holder.arrowView.setBackgroundResource(R.drawable.vector_expand);
            } else {
                holder.arrowView.setBackgroundResource(R.drawable.vector_collapse);
            }

            return convertView;
        }

        class GroupViewHolder {
            TextView titleView;
            ImageView arrowView;

            GroupViewHolder(View convertView) {
                titleView = convertView.findViewById(R.id.group_tv);
                arrowView = convertView.findViewById(R.id.group_img);
            }
        }

        class ChildViewHolder {
            TextView amountView;
            TextView dateView;
            TextView minutesView;

            ChildViewHolder(View convertView) {
                amountView = convertView.findViewById(R.id.dct_amount_tv);
                dateView = convertView.findViewById(R.id.share_date_tv);
                minutesView = convertView.findViewById(R.id.call_min_tv);
            }
        }
    }
}
