/*
 * Lists the account's call recordings in a paged, swipe-to-refresh list that loads mMaxLoadSize
 * records per request from the server. mData holds every page received so far, and its size is the
 * offset for the next load-more request. The adapter keeps its own copy, which setData replaces
 * after each page. Tapping a ready recording requests its playback link and opens
 * MyRecordActivity. Long-pressing asks for confirmation and then deletes the recording on the
 * server. Whether leaving the page shows an interstitial ad depends on sIsShowInterstitial, which
 * is cleared once a playback link has been requested successfully.
 */
package com.pririvan.totalk.ui.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.pririvan.totalk.AppLifecycleManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.InterstitialAd;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.DateUtil;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.swiperecyclerview.SwipeRecyclerView;
import com.pririvan.totalk.vo.RecordsVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的录音列表
 */
public class MyRecordListActivity extends BaseActivity {


    /**
     * Holds a separate copy of the records, so any change to the list must be made both here and
     * in mData.
     */
    private RecordAdapter mAdapter;
    //最大查询条数
    private String mMaxLoadSize = "20";


    /**
     * Every record loaded so far, in server order. It is cleared on refresh, and its size is the
     * start offset of the next page.
     */
    private List<RecordsVO> mData;

    private SwipeRecyclerView mRecyclerView;

    /**
     * Starts true and is set to false once a playback link response arrives. onDestroy shows the
     * ad only while it is still true.
     */
    private boolean sIsShowInterstitial = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swipe_recycler);

        mRecyclerView = findViewById(R.id.swipeRecyclerView);


        // Gives the pull-to-refresh spinner the app's primary colour.
        mRecyclerView.getSwipeRefreshLayout().setColorSchemeColors(getResources().getColor(R.color.colorPrimary));

        RecyclerView receiverView = mRecyclerView.getRecyclerView();
        receiverView.setLayoutManager(new LinearLayoutManager(this));

        mData = new ArrayList<>();

        mAdapter = new RecordAdapter();

        mRecyclerView.setAdapter(mAdapter);


        Context context = MyRecordListActivity.this;
        // The "no data" view starts hidden. fetchRecords makes it visible only when no record at
        // all has been loaded.
        TextView textView = new TextView(context);
        textView.setText(R.string.no_data);
        mRecyclerView.setEmptyView(textView);
        mRecyclerView.getEmptyView().setVisibility(View.GONE);

        mRecyclerView.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
            @Override
            public void onLoadMore() {
                mRecyclerView.onLoadingMore();
                // The next page starts after the records already held. For example, after two full
                // pages of 20 the request sends start=40.
                fetchRecords(mData.size());
            }

            @Override
            public void onRefresh() {
                // The list is cleared before requesting offset 0, so the fresh first page replaces
                // the old rows instead of being appended to them.
                mData.clear();
                fetchRecords(0);
            }
        });
        mRecyclerView.setRefreshing(true);
    }

    /**
     * Returning true consumes the long press, so no ordinary click fires after it.
     */
    private boolean handleLongClick(RecordsVO newData, int position, View v) {
        onLongClick(newData, position);
        return true;
    }

    private void handleClick(RecordsVO data, String start, String erase, View view) {
        onClick(data, start, erase);
    }

    /**
     * 长按删除录音记录
     */
    private void onLongClick(RecordsVO data, int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.dialog_msg_delete);
        // The deletion request is sent only when the user confirms. Cancel just closes the dialog.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> deleteItem(data, pos));
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Removes the recording on the server, identified by its appCallId sent under key "x". The
     * local lists change only after the server reports success.
     */
    private void deleteItem(RecordsVO data, int position) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("x", data.getAppCallId());
        PostRequest request = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getRecordRemoveUrl())
                .setSecurityParams(params);
        request.enqueue(new ResultCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
            }

            @Override
            public void onSuccess(String json) {
                try {
                    // Both lists must change: the adapter's copy by position and mData by object.
                    // Otherwise the next page load, which copies mData back into the adapter,
                    // would restore the row, and the load-more offset would be one too high. The
                    // position is the one captured when the row was bound.
                    mAdapter.removeItem(position);
                    mData.remove(data);
                } catch (Exception e) {
                    AppLog.error("MyRecordListActivity, deleteItem e: " + e);
                }
            }

            @Override
            public void onFailure2(ApiResultException e) {
                ToastUtils.showShort(e.getMessage());
            }
        });
    }


    /**
     * 点击查看录音
     */
    private void onClick(RecordsVO data, String start, String erase) {
        // Only recordings flagged as existing can be opened. The adapter also removes the click
        // listener from rows that are still processing.
        if (data != null && data.sIsRecordExists()) {
            fetchRecordUrl(data, start, erase);
        }
    }

    /**
     * 从API获取该录音的地址
     */
    private void fetchRecordUrl(RecordsVO vo, String start, String erase) {
        // With type "listen", the server is asked for a link to play this call's recording.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("appCallId", vo.getAppCallId());
        params.put("type", "listen");
        PostRequest request = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getFetchRecordLinkUrl())
                .setSecurityParams(params);
        request.enqueue(new ResultCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
            }

            @Override
            public void onSuccess(String json) {
                try {
                    // The flag is cleared before parsing, so even a malformed response stops the
                    // interstitial ad from showing when the page is left.
                    sIsShowInterstitial = false;
                    JSONObject obj = new JSONObject(json);

                    // getString throws JSONException when "url" is absent. The handler below only
                    // logs it, and no player opens.
                    String url = obj.getString("url");
                    Intent intent = new Intent(MyRecordListActivity.this, MyRecordActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("mobile", vo.getCalleeMobile());
                    intent.putExtra("appCallId", vo.getAppCallId());
                    // The formatted start time and the erase-time text built in onBindViewHolder
                    // are passed on. The erase text goes under the key "expire".
                    intent.putExtra("start", start);
                    intent.putExtra("expire", erase);
                    startActivityForResult(intent, 1);
                } catch (JSONException e) {
                    AppLog.error("MyRecordListActivity, fetchRecordUrl e: " + e);
                }
            }

            @Override
            public void onFailure2(ApiResultException e) {
                ToastUtils.showShort(e.getMessage());
            }
        });
    }

    /**
     * 获取录音记录列表
     */
    private void fetchRecords(int start) {
        // start is the zero-based offset of the first record to return, and size is the page
        // length (mMaxLoadSize).
        TreeMap<String, String> params = new TreeMap<>();
        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("start", start + "");
        params.put("size", mMaxLoadSize);
        PostRequest request = ApiHelper.newRequestBuilder()
                .setUrl(ApiUrls.getFetchRecordsUrl())
                .setSecurityParams(params);
        request.enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String json) {
                List<RecordsVO> newData = JSON.parseArray(json, RecordsVO.class);
                // A missing, empty or short page ends paging. For example, 7 records against a
                // size of 20 calls onNoMore, while a full 20 leaves load-more enabled.
                if (newData == null || newData.size() == 0 || newData.size() < Integer.parseInt(mMaxLoadSize)) {
                    mRecyclerView.onNoMore();
                }
                if (newData != null) mData.addAll(newData);
                // The empty view is shown only when nothing at all has been loaded. This callback
                // never hides it again.
                if (mData.size() == 0) mRecyclerView.getEmptyView().setVisibility(View.VISIBLE);
                // The adapter copies the whole accumulated list, not just the new page.
                mAdapter.setData(mData);
            }

            @Override
            public void onFailure2(ApiResultException e) {
                mRecyclerView.onError(e.getMessage());
            }

            @Override
            public void onRequestEnd() {
                // Clears the list's refreshing or loading-more state when the request finishes.
                mRecyclerView.complete();
            }
        });
    }


    /**
     * 未打开录音播放页时，离开本页展示插屏广告
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ad is shown against the MainActivity instance found through AppLifecycleManager, not
        // against this closing page.
        if (sIsShowInterstitial) {
            InterstitialAd.showInterstitialIfEligible(AppLifecycleManager.getInstance().findActivity(MainActivity.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_action, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens the help page for recordings, in Chinese or English depending on
        // AppUtils.isChinese.
        if (id == R.id.action_room) {
            if (AppUtils.isChinese()) {
                ApiHelper.openWebView(this, ApiUrls.getZhRecordUrl());
            } else {
                ApiHelper.openWebView(this, ApiUrls.getEnRecordUrl());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Caches the four text views of one row, so binding does not look them up again.
     */
    class RecordViewHolder extends RecyclerView.ViewHolder {

        TextView startView;

        TextView mobileView;

        TextView endView;

        TextView durationView;

        RecordViewHolder(View itemView) {
            super(itemView);
            startView = itemView.findViewById(R.id.record_start_tv);
            mobileView = itemView.findViewById(R.id.record_mobile_tv);
            endView = itemView.findViewById(R.id.record_end_tv);
            durationView = itemView.findViewById(R.id.record_duration_tv);

        }
    }

    /**
     * Binds each record to a row, showing its number, start time, duration and erase time, and
     * wires the row's click and long-press actions.
     */
    private class RecordAdapter extends RecyclerView.Adapter<RecordViewHolder> {
        private List<RecordsVO> records;

        @NonNull
        @Override
        public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(MyRecordListActivity.this)
                    .inflate(R.layout.records_layout_item, parent, false);
            return new RecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecordViewHolder holder, int position) {
            RecordsVO newData = records.get(position);

            // A null entry is left unbound, with no text or listeners set.
            if (newData == null) return;

            //设置电话号码的显示方向
            holder.mobileView.setTextDirection(View.TEXT_DIRECTION_LTR);

            //电话号码前面加上+号
            String phone = "+" + newData.getCalleeMobile();

            // The callee number is shown with a leading "+" and written left to right, so the "+"
            // stays in front even in right-to-left layouts.
            holder.mobileView.setText(AppUtils.formatDisplayName(phone, newData.getAppCallId()));

            // 绑定数据到holder.view中,用于显示日期
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // The start and expire times are epoch milliseconds, as Date(long) expects.
            Date startDate = new Date(newData.getCallStartTime());
            Date erase = new Date(newData.getExpireTime());
            String start = sdf.format(startDate);
            holder.startView.setText(start);
            // Duration is end minus start in milliseconds, converted to seconds. For example,
            // 125000 ms gives 125 seconds for DateUtil.formatHms.
            long time = newData.getCallEndTime() - newData.getCallStartTime();
            holder.durationView.setText(DateUtil.formatHms(time / 1000));

            String end1 = String.format(getString(R.string.record_erased_time), sdf.format(erase));
            // The listeners capture this bind's position. The full refresh in removeItem rebinds
            // the rows so that later long presses use current positions.
            holder.itemView.setOnLongClickListener(v -> handleLongClick(newData, position, v));
            holder.itemView.setOnClickListener(v -> handleClick(newData, start, end1, v));

            //录音已生成，可以收听
            if (newData.sIsRecordExists()) {
                //设置可以听的颜色
                holder.mobileView.setTextColor(getResources().getColor(R.color.black));
                // A ready recording shows its number and start time in black and its secondary
                // details in grey.
                holder.startView.setTextColor(getResources().getColor(R.color.black));

                //设置置灰颜色
                holder.endView.setTextColor(getResources().getColor(R.color.color_838383));
                holder.durationView.setTextColor(getResources().getColor(R.color.color_838383));
                holder.endView.setText(end1);
            } else {

                //设置置灰颜色
                holder.mobileView.setTextColor(getResources().getColor(R.color.color_838383));
                holder.startView.setTextColor(getResources().getColor(R.color.color_838383));
                holder.endView.setTextColor(getResources().getColor(R.color.color_838383));
                holder.durationView.setTextColor(getResources().getColor(R.color.color_838383));
                // A recording still being generated greys out the whole row and shows a processing
                // label in place of the erase time.
                holder.endView.setText(R.string.processing);

                //不响应点击事件
                holder.itemView.setOnClickListener(null);
            }
        }

        public void removeItem(int position) {
            // Does nothing when there is no list or the position is beyond its size. Any exception
            // from remove is caught and logged by deleteItem.
            if (records == null || records.size() < position) return;
            records.remove(position);
            notifyItemRemoved(position);
            // Follows the removal animation with a full rebind, so every row's captured position
            // matches the shortened list.
            notifyDataSetChanged();
        }


        @Override
        public int getItemCount() {
            return records == null ? 0 : records.size();
        }

        /**
         * A null list leaves the current rows untouched. A non-null list is copied, so later
         * changes to mData do not reach the adapter until setData runs again.
         */
        public void setData(List<RecordsVO> records) {
            if (records == null) return;

            this.records = new ArrayList<>();

            this.records.addAll(records);

            notifyDataSetChanged();
        }
    }


}
