/*
 * Lists games for the intent's "tag" extra in a pull-to-refresh list with paging. When the tag
 * equals the game_history string, it shows the game history instead. A refresh fetches from start
 * 0; a load-more fetches from the current row count minus the ad row, if present. Each response is
 * appended to mData, the list this activity also passes to the adapter. A native-ad placeholder is
 * inserted at index 2 when an ad is available. History mode sends no paging or tag params, uses
 * its own URL and turns load-more off.
 */
package com.pririvan.totalk.ui.game;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.alibaba.fastjson.JSON;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.view.swiperecyclerview.SwipeRecyclerView;
import com.pririvan.totalk.view.swiperecyclerview.WrapContentLinearLayoutManager;
import com.pririvan.totalk.vo.MultiMoreItemGameEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class GameMoreListActivity extends BaseActivity {
    /**
     * Kept as a string because it is sent as a request param. It is parsed back to an int to
     * detect the last page.
     */
    private final String mMaxLoadSize = "20";
    private SwipeRecyclerView mRecyclerView;
    private List<MultiMoreItemGameEntity> mData;
    private GameMoreMultiAdapter mAdapter;

    /**
     * mData is cleared only after a successful response with start 0, so a failed refresh keeps
     * the rows already shown.
     */
    private void fetchData(final int start) {
        TreeMap<String, String> params = new TreeMap<>();

        params.put("accountId", AppConfig.getInstance().getAccountId());

        String url = ApiUrls.getGameHistoryUrl();

        if (!TextUtils.equals(getString(R.string.game_history), getIntent().getStringExtra("tag"))) {
            params.put("start", start + "");
            params.put("limit", mMaxLoadSize);
            params.put("tag", getIntent().getStringExtra("tag"));
            url = ApiUrls.getGameListUrl();
        }

        PostRequest wrapData = ApiHelper.newRequestBuilder().setUrl(url);

        wrapData.setSecurityParams(params).enqueue(new ResultCallback() {
            @Override
            public void onSuccess(String o) {
                if (start == 0) {
                    mData.clear();
                }

                List<MultiMoreItemGameEntity> list = JSON.parseArray(o, MultiMoreItemGameEntity.class);

                // A short page ends paging. Example: a page of 13 rows is fewer than 20, so
                // onNoMore is called after this batch.
                if (list == null || list.size() == 0 || list.size() < Integer.parseInt(mMaxLoadSize)) {
                    mRecyclerView.onNoMore();
                }

                if (list != null) {
                    mData.addAll(list);
                }

                if (mData.size() == 0) {
                    mRecyclerView.getEmptyView().setVisibility(View.VISIBLE);
                }

                // item type 2 is the native ad slot
                if (mData.size() > 2
                        && mData.get(2).getItemType() != MultiMoreItemGameEntity.TYPE_CATEGORIES_AD
                        && LocalNativeAdManager.hasAd()) {
                    // The placeholder check at index 2 stops a second ad from being inserted on
                    // load-more. Example: 20 games plus the ad make 21 rows, so load-more asks for
                    // start 21-1=20.
                    MultiMoreItemGameEntity adEntity = new MultiMoreItemGameEntity(MultiMoreItemGameEntity.TYPE_CATEGORIES_AD);
                    mData.add(2, adEntity);
                }

                mAdapter.setList(mData);
            }

            @Override
            public void onRequestEnd() {
                mRecyclerView.complete();
            }

            @Override
            public void onFailure2(ApiResultException e) {
                // Only the message of the failure is passed to the list view.
                mRecyclerView.onError(e.getMessage());
            }

        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.framgent_game);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getIntent().getStringExtra("tag"));
        }

        mRecyclerView = findViewById(R.id.swipeRecyclerView);
        mRecyclerView.getSwipeRefreshLayout().setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        mRecyclerView.getRecyclerView().setLayoutManager(new WrapContentLinearLayoutManager(getApplicationContext()));
        mRecyclerView.setOnLoadListener(new SwipeRecyclerView.OnLoadListener() {
            @Override
            public void onLoadMore() {
                // The next page starts at the current list size, not counting the ad row.
                fetchData(mData.size() - (mData.size() > 2 && mData.get(2).getItemType() == MultiMoreItemGameEntity.TYPE_CATEGORIES_AD ? 1 : 0));
            }

            @Override
            public void onRefresh() {
                fetchData(0);
            }
        });

        mRecyclerView.setsIsDisposeEvent(true);

        TextView tv = new TextView(getApplicationContext());
        tv.setText(R.string.no_data);
        mRecyclerView.setEmptyView(tv);
        mRecyclerView.getEmptyView().setVisibility(View.GONE);

        mData = new ArrayList<>();
        mAdapter = new GameMoreMultiAdapter(GameMoreListActivity.this, mData);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setRefreshing(true);

        // The history URL has no paging, so load-more is turned off for it.
        if (TextUtils.equals(getString(R.string.game_history), getIntent().getStringExtra("tag"))) {
            mRecyclerView.setLoadMoreEnable(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleared only when the last ad show attempt, made by any of the screens sharing this
        // static flag, succeeded.
        if (LocalNativeAdManager.isShowingDialog) {
            LocalNativeAdManager.clearAndReload();
        }
    }
}
