/*
 * Shows the signed-in account's chat room rewards as a paged list with pull-to-refresh and
 * load-more. The load listener asks loadRewards for one page, starting at 0 on refresh or at the
 * count already held on load-more. The callback appends each page to the shared rewardList and
 * hands a copy to the adapter. It also tells the swipe view when no rows remain, when the request
 * fails and when it ends. rewardList therefore holds every page loaded since the last refresh, and
 * its size is the offset for the next request.
 */
package com.pririvan.totalk.ui.me;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.view.swiperecyclerview.SwipeRecyclerView;
import com.pririvan.totalk.vo.RewardVO;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class ChatRoomRewardActivity extends BaseActivity {

    SwipeRecyclerView swipeRecyclerView;
    RewardAdapter adapter;
    List<RewardVO> rewardList;
    /**
     * Kept as a string because it goes straight into the request map; the callback parses it back
     * to an int to spot the last page.
     */
    String pageSize = "20";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swipe_recycler);
        swipeRecyclerView = findViewById(R.id.swipeRecyclerView);
        swipeRecyclerView.getSwipeRefreshLayout().setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        swipeRecyclerView.getRecyclerView().setLayoutManager(new LinearLayoutManager(this));
        rewardList = new ArrayList<>();
        adapter = new RewardAdapter();
        swipeRecyclerView.setAdapter(adapter);

        TextView emptyView = new TextView(this);
        emptyView.setText(R.string.no_data);
        swipeRecyclerView.setEmptyView(emptyView);
        // Keeps the no-data text hidden until a reply comes back empty.
        swipeRecyclerView.getEmptyView().setVisibility(View.GONE);
        swipeRecyclerView.setOnLoadListener(new RewardLoadListener(this));
        swipeRecyclerView.setRefreshing(true);
    }

    /**
     * Asks for pageSize rows from offset start for this account; after two full pages rewardList
     * holds 40 rows and load-more calls this with start 40.
     */
    private void loadRewards(int start) {
        TreeMap<String, String> map = new TreeMap<>();
        map.put("accountId", AppConfig.getInstance().getAccountId());
        map.put("start", "" + start);
        map.put("size", pageSize);
        ApiHelper.newRequestBuilder().setUrl(ApiUrls.getRoomRewardQueryUrl())
                .setSecurityParams(map).enqueue(new RewardCallback(this, this));
    }

    class RewardViewHolder extends RecyclerView.ViewHolder {
        TextView amountView;
        TextView dateView;

        RewardViewHolder(View view) {
            super(view);
            amountView = view.findViewById(R.id.dct_amount_tv);
            dateView = view.findViewById(R.id.share_date_tv);
        }
    }

    class RewardAdapter extends RecyclerView.Adapter<RewardViewHolder> {

        private List<RewardVO> data;

        private RewardAdapter() {
        }

        /**
         * A null list leaves the current rows in place; otherwise the adapter takes its own copy,
         * so later changes to rewardList show only after the next call.
         */
        public void setData(List<RewardVO> shareChatRooms) {
            if (shareChatRooms == null) {
                return;
            }
            data = new ArrayList<>();
            data.addAll(shareChatRooms);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return data == null ? 0 : data.size();
        }

        @NonNull
        @Override
        public RewardViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(ChatRoomRewardActivity.this).inflate(R.layout.active_record_child_item, viewGroup, false);
            return new RewardViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RewardViewHolder holder, int position) {
            // Returns without binding when the row is null, leaving the holder's earlier text.
            RewardVO VO = data.get(position);
            if (VO == null) {
                return;
            }
            // A reward of 5 shows as "+5 DCT".
            String amount = "+" + VO.getReward() + " DCT";
            holder.amountView.setText(amount);
            holder.dateView.setText(VO.getTime());
        }
    }

    /**
     * Pull-to-refresh starts the list again from 0; loading more asks for the rows after those
     * already held.
     */
    class RewardLoadListener implements SwipeRecyclerView.OnLoadListener {

        RewardLoadListener(ChatRoomRewardActivity activity) {
        }

        @Override
        public void onRefresh() {
            // Clears the held rows first, so the new first page replaces them rather than being
            // appended after them.
            rewardList.clear();
            loadRewards(0);
        }

        @Override
        public void onLoadMore() {
            swipeRecyclerView.onLoadingMore();
            // The row count is the offset, so the next page starts right after the last row held.
            loadRewards(rewardList.size());
        }
    }

    /**
     * Appends a page of RewardVO rows. A page shorter than pageSize ends the list; with no rows at
     * all the empty view shows.
     */
    class RewardCallback extends ResultCallback {

        RewardCallback(Context context, ChatRoomRewardActivity activity) {
        }

        @Override
        public void onSuccess(String data) {
            List<RewardVO> page = JSON.parseArray(data, RewardVO.class);
            // A reply of 7 rows is below 20, so the swipe view is told there is no more; a null
            // reply is treated the same way.
            if (page == null || page.size() < Integer.parseInt(pageSize)) {
                swipeRecyclerView.onNoMore();
            }
            if (page != null) {
                rewardList.addAll(page);
            }
            if (rewardList.isEmpty()) {
                swipeRecyclerView.getEmptyView().setVisibility(View.VISIBLE);
            }
            // Passes the whole accumulated list, not only this page, so the adapter's copy covers
            // every row loaded since the last refresh.
            adapter.setData(rewardList);
        }

        @Override
        public void onFailure2(ApiResultException e) {
            // Hands the error message to the swipe view to show.
            swipeRecyclerView.onError(e.getMessage());
        }

        @Override
        public void onRequestEnd() {
            // Completes the swipe view's loading state once the request is over.
            swipeRecyclerView.complete();
        }
    }
}
