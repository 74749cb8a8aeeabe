/*
 * Lists the account's reward records for the category chosen by the launching intent's action,
 * grouped under month headers in an expandable list. onCreate reads the action to set the title,
 * wires the adapter to the shared mGroupData and mChildData collections, and triggers the first
 * fetch. Later pages load when the footer is clicked. fetchReward picks the endpoint by the same
 * action and sends mFetchTime as the paging cursor, and handleSuccess merges each page into the
 * shared collections. The inner adapter reads those same collections to draw headers with summed
 * rewards and their child rows.
 */
package com.pririvan.totalk.ui.reward;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.DateUtil;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.swiperecyclerview.footerView.ClickLoadMoreFooterView;
import com.pririvan.totalk.vo.RewardVO;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Pages through reward records. Each fetched page is added to the expandable group headed by the
 * month of its first record, and a new group is appended when that month has none yet.
 */
public class RewardListActivity extends BaseActivity {
    private ClickLoadMoreFooterView mClickLoadMoreFooterView;
    /**
     * Ordered header strings: each index is a group position and each entry is a key into
     * mChildData. The adapter holds these same instances, so the list updates by mutating them
     * here and then notifying the adapter.
     */
    private List<String> mGroupData;
    private HashMap<String, List<RewardVO>> mChildData;
    private RewardExpandableAdapter mExpandableListAdapter;
    private ExpandableListView mExpandableListView;
    /**
     * Paging cursor sent as "time". It is empty on the first request, then becomes the time of the
     * first record of the latest non-empty page.
     */
    private String mFetchTime = "";
    /**
     * Action from MyRewardActivity that selects the title, the query URL and the child row layout.
     * A null or unmatched action sets no title and falls back to the sharing endpoint and share
     * layout.
     */
    private String mIntentAction = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIntentAction = getIntent().getAction();

        if (TextUtils.equals(mIntentAction, MyRewardActivity.mActionShare)) {
            setTitle(R.string.device_shared_reward);
        } else if (TextUtils.equals(mIntentAction, MyRewardActivity.mActionActive)) {
            setTitle(R.string.active_reward);
        } else if (TextUtils.equals(mIntentAction, MyRewardActivity.mActionInvite)) {
            setTitle(R.string.invite_reward);
        }

        setContentView(R.layout.activity_record_list);

        mExpandableListView = findViewById(R.id.expandableListView);
        // The default arrow is removed because getGroupView draws its own expand or collapse
        // image.
        mExpandableListView.setGroupIndicator(null);

        mClickLoadMoreFooterView = new ClickLoadMoreFooterView(this);
        mGroupData = new ArrayList<>();
        mChildData = new HashMap<>();

        mExpandableListAdapter = new RewardExpandableAdapter(this, mGroupData, mChildData);
        mExpandableListView.setAdapter(mExpandableListAdapter);

        fetchReward(true);

        // Footer clicks pass false so the footer is not attached a second time.
        mClickLoadMoreFooterView.loadMore(v -> fetchReward(false));
    }

    private void fetchReward(boolean isFirstLoading) {
        if (isFirstLoading) {
            // Only the first load attaches the footer, and later loads reuse it.
            mExpandableListView.addFooterView(mClickLoadMoreFooterView);
        }

        // The sharing query is the default, used for the share action and for any action not
        // matched below.
        String url = ApiUrls.getSharingRewardQueryUrl();

        if (TextUtils.equals(mIntentAction, MyRewardActivity.mActionActive)) {
            url = ApiUrls.getActiveRewardQueryUrl();
        } else if (TextUtils.equals(mIntentAction, MyRewardActivity.mActionInvite)) {
            url = ApiUrls.getInvitationRewardQueryUrl();
        }

        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("time", mFetchTime);
        PostRequest builder = ApiHelper.newRequestBuilder().setUrl(url);
        PostRequest request = builder.setSecurityParams(params);

        request.enqueue(new ResultCallback() {

            @Override
            public void onStart() {
                mClickLoadMoreFooterView.loadingStart();
            }

            @Override
            public void onSuccess(String data) {
                // handleSuccess treats a null or empty list as the end of the data.
                List<RewardVO> newData = JSON.parseArray(data, RewardVO.class);
                handleSuccess(newData);
            }

            @Override
            public void onFailure2(ApiResultException apiException2) {
                ToastUtils.showShort(apiException2.getMessage());
                // Only the failure path resets the footer here; on success handleSuccess updates
                // it.
                mClickLoadMoreFooterView.loadingEnd();
            }
        });
    }

    @SuppressLint("SimpleDateFormat")
    public void handleSuccess(List<RewardVO> newData) {

        // An empty page marks the footer as having no more data and leaves the existing groups
        // unchanged.
        if (newData == null || newData.size() == 0) {
            mClickLoadMoreFooterView.noData();
        } else {
            mClickLoadMoreFooterView.loadingEnd();

            try {
                RewardVO rvo = newData.get(0);

                // The first record's time becomes the cursor sent with the next fetch.
                mFetchTime = rvo.getTime();
                // parse reads a year-month-day date from the start of the string and ignores any
                // text after it. That date is then reformatted with the localized month_of_year
                // pattern to produce the header.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                java.util.Date date = dateFormat.parse(rvo.getTime());
                long timestamp = date.getTime();

                SimpleDateFormat dateFormat1 = new SimpleDateFormat(getString(R.string.month_of_year));
                String headerDate = dateFormat1.format(new Date(timestamp));
                // Groups are keyed by header text. A page whose month header already exists has
                // its records appended to that group.
                List<RewardVO> existing = mChildData.get(headerDate);
                if (existing == null) {
                    mGroupData.add(headerDate);
                    mChildData.put(headerDate, new ArrayList<>(newData));
                } else {
                    existing.addAll(newData);
                }
                mExpandableListAdapter.notifyDataSetChanged();
                // Expands the last group, which holds the most recently fetched records.
                expandGroup();
            } catch (Exception e) {
                // Any failure, such as an unparsable time, is only logged. The page is then not
                // added, although the footer has already been reset.
                AppLog.error("fetchReward == " + e);
            }
        }
    }

    /**
     * Works on the same header list and header-to-records map as the activity. A group or child
     * position is resolved by taking the header string at that index and looking it up in the map.
     */
    public class RewardExpandableAdapter extends BaseExpandableListAdapter {
        private List<String> groupData;
        private HashMap<String, List<RewardVO>> childData;
        private Context context;

        RewardExpandableAdapter(Context context, List<String> listDataHeader,
                                HashMap<String, List<RewardVO>> listChildData) {
            this.context = context;
            this.groupData = listDataHeader;
            this.childData = listChildData;
        }

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            // Relies on every header having a list in the map, which handleSuccess keeps by always
            // adding a header and its list together.
            return Objects.requireNonNull(childData.get(groupData.get(groupPosition))).get(childPosititon);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            ChildViewHolder holder;
            if (convertView == null) {
                // Active and invite records use a layout with a call-duration view, and all other
                // actions use the share layout.
                int layoutId = (TextUtils.equals(mIntentAction, MyRewardActivity.mActionActive) ||
                        TextUtils.equals(mIntentAction, MyRewardActivity.mActionInvite)) ?
                        R.layout.active_record_child_item : R.layout.share_record_child_item;
                convertView = View.inflate(context, layoutId, null);
                holder = new ChildViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            final RewardVO shareRecord = (RewardVO) getChild(groupPosition, childPosition);
            if (shareRecord == null) return convertView;

            // The server's reward string is shown unchanged as "+<amount> DCT".
            String amountStr = "+" + shareRecord.getReward() + " DCT";
            holder.amountTv.setText(amountStr);
            holder.dateTv.setText(shareRecord.getTime());

            // findViewById returns null when the inflated layout has no call_min_tv, so the
            // duration is filled only for layouts that include it.
            if (holder.durationTv != null) {
                holder.durationTv.setText(DateUtil.formatCallDuration(context, shareRecord.getCallDuration()));
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Out-of-range positions and headers without a list report zero children instead of
            // throwing.
            if (childData == null || groupData == null || groupPosition >= groupData.size() ||
                    childData.get(groupData.get(groupPosition)) == null) {
                return 0;
            }
            return Objects.requireNonNull(childData.get(groupData.get(groupPosition))).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupData.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            if (groupData == null) return 0;
            return groupData.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            GroupViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.share_record_group_item, null);
                holder = new GroupViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            // The header text is also the map key, so the sum below covers exactly the records
            // shown under this group.
            String headerTitle = groupData.get(groupPosition);
            holder.dateTv.setText(headerTitle);

            List<RewardVO> list = childData.get(headerTitle);
            if (list != null && list.size() > 0) {

                // The running total is kept as a string and rebuilt as a BigDecimal at each step,
                // so rewards add exactly without floating-point error.
                String sum = "0";

                for (int i = 0; i < list.size(); i++) {

                    // Exact "0" strings are skipped, and any other reward text must parse as a
                    // BigDecimal.
                    if (TextUtils.equals("0", list.get(i).getReward())) continue;

                    BigDecimal decimalAmount = new BigDecimal(list.get(i).getReward());
                    // Each partial sum is truncated to 8 decimal places: rewards "0.5" and "1.25"
                    // give "0.50000000" and then "1.75000000".
                    sum = new BigDecimal(sum).add(decimalAmount).setScale(8, BigDecimal.ROUND_DOWN).toString();
                }
                String amount = "+ " + sum;

                holder.contentTv.setText(amount);
            }


            // This image stands in for the group indicator removed in onCreate.
            if (isExpanded)
                holder.groupImage.setBackgroundResource(R.drawable.vector_expand);
            else
                holder.groupImage.setBackgroundResource(R.drawable.vector_collapse);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows are display-only and cannot be selected.
            return false;
        }

        class GroupViewHolder {
            TextView dateTv;
            TextView contentTv;
            ImageView groupImage;

            GroupViewHolder(View view) {
                dateTv = view.findViewById(R.id.group_date_tv);
                contentTv = view.findViewById(R.id.group_content_tv);
                groupImage = view.findViewById(R.id.group_img);
            }
        }

        class ChildViewHolder {
            TextView amountTv;
            TextView dateTv;
            TextView durationTv;

            ChildViewHolder(View view) {
                amountTv = view.findViewById(R.id.dct_amount_tv);
                dateTv = view.findViewById(R.id.share_date_tv);
                durationTv = view.findViewById(R.id.call_min_tv);

            }
        }
    }

    public void expandGroup() {
        if (mGroupData == null) return;
        // Called after notifyDataSetChanged, so the adapter already knows the group at this index.
        int groupPosition = mGroupData.size() - 1;
        mExpandableListView.expandGroup(groupPosition);
    }
}
