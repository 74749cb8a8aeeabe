/*
 * Shows a paged list of the account's top-up records. The swipe list's refresh and load-more
 * callbacks call fetchTopUpHistory with an offset, and its success handler appends the parsed page
 * to mData and hands a copy to HistoryAdapter. mData is the shared running list: a refresh clears
 * it and requests offset 0, while load-more requests from its current size. Each bound row shows
 * an amount, a status text, a number and a time, and tapping a row opens TopUpDetailActivity with
 * that record.
 */
package com.pririvan.totalk.ui.wallet;

import android.app.Activity;
import android.content.Intent;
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
import com.pririvan.totalk.vo.TopUpHistoryVO;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TopUpHistoryActivity extends BaseActivity {

    private SwipeRecyclerView mRecyclerView;
    private HistoryAdapter mAdapter;
    /**
     * The page size is kept as a string; it is sent as the "size" parameter and parsed back with
     * Integer.valueOf to decide whether the last page was reached.
     */
    private String mMaxLoadSize = "20";
    /**
     * Holds every record loaded since the last refresh; its size is the offset for the next page
     * request.
     */
    private List<TopUpHistoryVO> mData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swipe_recycler);

        mRecyclerView = findViewById(R.id.swipeRecyclerView);
        mRecyclerView.getSwipeRefreshLayout().setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        mRecyclerView.getRecyclerView().setLayoutManager(new LinearLayoutManager(this));
        mData = new ArrayList<>();
        mAdapter = new HistoryAdapter();
        mRecyclerView.setAdapter(mAdapter);
        TextView emptyView = new TextView(this);
        emptyView.setText(R.string.no_top_up_history);
        mRecyclerView.setEmptyView(emptyView);
        // Hidden until a reply arrives, so the empty message is not shown before the first load
        // finishes.
        mRecyclerView.getEmptyView().setVisibility(View.GONE);

        mRecyclerView.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
            @Override
            public void onRefresh() {
                // Cleared before requesting so the page-0 result replaces the old records instead
                // of being appended; the adapter keeps showing its own copy until setData runs.
                mData.clear();
                fetchTopUpHistory(0);
            }
            @Override
            public void onLoadMore() {
                mRecyclerView.onLoadingMore();
                // For example, after two full pages mData holds 40 records, so this requests
                // start=40 with size 20.
                fetchTopUpHistory(mData.size());
            }
        });

        // Nothing here calls fetchTopUpHistory directly; the first page is requested only through
        // onRefresh, with start 0.
        mRecyclerView.setRefreshing(true);
    }

    private void fetchTopUpHistory(final int start) {
        // The TreeMap keeps the parameters sorted by key (accountId, size, start) when they are
        // passed to setSecurityParams.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("start", start + "");
        params.put("size", mMaxLoadSize + "");

        ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getTopUpFetchFlowsUrl())
                .setSecurityParams(params)
                .enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String data) {
                List<TopUpHistoryVO> list = JSON.parseArray(data, TopUpHistoryVO.class);
                // A short page ends paging: with size 20, a reply of 12 records calls onNoMore,
                // while a reply of exactly 20 leaves load-more enabled. A null or empty reply also
                // ends it.
                if (list == null || list.size() == 0 || list.size() < Integer.valueOf(mMaxLoadSize)) {
                    mRecyclerView.onNoMore();
                }
                if (list != null) {
                    mData.addAll(list);
                }
                // The empty message is shown only when no records have been loaded at all, and
                // only after a successful reply.
                if (mData.size() == 0) {
                    mRecyclerView.getEmptyView().setVisibility(View.VISIBLE);
                }
                mAdapter.setData(mData);
            }

            @Override
            public void onFailure2(ApiResultException e) {
                // On failure, neither mData nor the adapter's rows are changed.
                mRecyclerView.onError(e.getMessage());
            }

            @Override
            public void onRequestEnd() {
                mRecyclerView.complete();
            }
        });
    }

    /**
     * Status values compared against the record's status in onBindViewHolder's switch.
     */
    public static final String INIT = "Init";
    public static final String SUBMITTED = "Submitted";
    public static final String PROCESSING = "Processing";
    public static final String COMPLETE = "Complete";
    public static final String FAILED = "Failed";
    public static final String TIMEOUT = "Timeout";

    private class HistoryAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        private List<TopUpHistoryVO> items;

        @Override
        public void onBindViewHolder(@NonNull final ItemViewHolder holder, int position) {
            final TopUpHistoryVO item = items.get(position);
            if (null == item) return;
            String status = item.getStatus();
            String statusShow;
            // INIT, SUBMITTED, PROCESSING, TIMEOUT and any unlisted value all show the processing
            // text; only COMPLETE and FAILED get their own text.
            switch (status) {
                case INIT:
                case SUBMITTED:
                case PROCESSING:
                case TIMEOUT:
                    statusShow = getString(R.string.top_up_Processing);
                    break;
                case COMPLETE:
                    statusShow = getString(R.string.top_up_Complete);
                    break;
                case FAILED:
                    statusShow = getString(R.string.top_up_Failed);
                    break;
                default:
                    statusShow = getString(R.string.top_up_Processing);
                    break;
            }
            // For example, receive 10 with currency USD is shown as "10 USD".
            holder.amountView.setText(item.getReceive() + " " + item.getCurrency());
            holder.stateView.setText(statusShow);
            // Adds a leading plus, so a stored number 123 is shown as "+123".
            holder.mobileView.setText("+" + item.getGlobalMobileNo() + "");
            holder.timeView.setText(item.getCreatedTime());
            holder.itemView.setOnClickListener(view-> onItemClicked(item, view));
        }

        private void onItemClicked(TopUpHistoryVO item, View view) {
            onItemClick(item);
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(TopUpHistoryActivity.this).inflate(R.layout.top_up_history_layout_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Returns zero before the first setData call, while items is still null.
            return items == null ? 0 : items.size();
        }

        public void setData(List<TopUpHistoryVO> data) {
            // A null list leaves the current rows in place. A non-null list replaces them with a
            // new copy, so later changes to mData do not alter the rows until the next setData
            // call.
            if (data == null) return;
            items = new ArrayList<>();
            items.addAll(data);
            notifyDataSetChanged();
        }
    }

    // 每一笔交易都可以点 查看详情
    private void onItemClick(TopUpHistoryVO item) {
        Intent intent = new Intent(this, TopUpDetailActivity.class);
        intent.putExtra("data", item);
        safedkStartActivity(this, intent);
    }

    // Logs the call before starting the activity; a null intent is ignored
    public static void safedkStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }


    /**
     * Looks up the four TextViews once per inflated row so that onBindViewHolder can reuse them
     * for each position it binds.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView amountView;
        TextView mobileView;
        TextView timeView;
        TextView stateView;

        ItemViewHolder(View itemView) {
            super(itemView);
            amountView = itemView.findViewById(R.id.top_up_receive_amount_tv);
            mobileView = itemView.findViewById(R.id.top_up_mobile);
            timeView = itemView.findViewById(R.id.top_up_time);
            stateView = itemView.findViewById(R.id.top_up_state);
        }

    }


}
