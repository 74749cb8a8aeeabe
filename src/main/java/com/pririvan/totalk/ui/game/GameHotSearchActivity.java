/*
 * Runs a game search screen with two panels: a hot-search panel and a results panel. The
 * hot-search panel holds label chips and the saved search history; the results panel lists
 * matching games. On create, the views are bound, the chips are filled from a label list cached in
 * a static field or fetched from the server, and the history rows are rebuilt from AppConfig. A
 * search can start from the keyboard's search action, a chip or a history row, and each goes
 * through gotoSearch, which saves the query, swaps the panels and posts the keyword. searchFinish
 * then fills the results with app-wall rows and server games, places a native ad and toggles the
 * "you may like" header. All clicks go through one onClick, which switches on the view id and
 * reads the query or history key from the view tag.
 */
package com.pririvan.totalk.ui.game;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSON;
import com.pririvan.tkmob.AppWallNativeAd;
import com.pririvan.tkmob.core.view.NiceImageView;
import com.pririvan.totalk.R;
import com.pririvan.totalk.ad.AdMessageHandler;
import com.pririvan.totalk.ad.LocalNativeAdManager;
import com.pririvan.totalk.cfg.ApiUrls;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.http.ApiResultException;
import com.pririvan.totalk.http.ResultCallback;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.http.PostRequest;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.KeyboardUtils;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.view.ExpandableLinearLayout;
import com.pririvan.totalk.view.FlowLayout;
import com.pririvan.totalk.vo.MultiMoreItemGameEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class GameHotSearchActivity extends BaseActivity implements TextView.OnEditorActionListener, View.OnClickListener {

    private EditText mEt;
    private FlowLayout mFl;
    private LinearLayout mHistoryLv;
    private RelativeLayout mYMLRv;
    private TextView mNoSearchData;
    private LinearLayout mAppWallLv;
    /**
     * initView shows this panel and hides mSearchResultLayout, and gotoSearch reverses that. The
     * shown code never switches back.
     */
    private LinearLayout mHotParentLayout;
    private ScrollView mSearchResultLayout;
    private ExpandableLinearLayout mSearchLv;
    private FrameLayout mAdLayout;
    /**
     * Static, so the label list outlives this screen and is shared by every later instance in the
     * process. It stays null until a fetch parses to a non-null list, so a failed fetch makes the
     * next screen ask again.
     */
    private static List<String> mLabs;

    /**
     * Appends one chip per label to mFl without clearing it first, so the caller must empty mFl
     * beforehand. Labels from AppWallNativeAd come first, then the given ones, with duplicates kept.
     * The "hot topic" header is hidden when both sources are empty or null.
     */
    private void disposeLabs(List<String> labs) {
        List<String> merge = new ArrayList<>();

        List<String> data = AppWallNativeAd.getInstance().getMintegralUnitIds(this);
        if (data != null) {
            merge.addAll(data);
        }

        if (labs != null) {
            merge.addAll(labs);
        }

        if (merge.size() <= 0) {
            findViewById(R.id.hot_topic_tv).setVisibility(View.GONE);
        }else {
            findViewById(R.id.hot_topic_tv).setVisibility(View.VISIBLE);
        }

        for (String str : merge) {
            View v = View.inflate(this, R.layout.tab_search_hot_game_flowlayout_item, null);
            TextView tabTv = v.findViewById(R.id.tab_tv);
            tabTv.setText(str);
            // The tag carries the label text. onClick reads it under the tab_tv id and starts a
            // search with it.
            tabTv.setTag(str);
            tabTv.setOnClickListener(this);
            mFl.addView(v);
        }
    }

    /**
     * When labels are already cached, this skips the request and uses the cache. Otherwise it
     * posts the account id to the hot-labels URL and shows progress from onStart until
     * onRequestEnd. A failure still calls disposeLabs(null), so the app-wall labels appear on
     * their own.
     */
    private void fetchHotGameLab() {
        if (mLabs != null) {
            disposeLabs(mLabs);
            return;
        }

        TreeMap<String, String> params = new TreeMap<>();

        params.put("accountId", AppConfig.getInstance().getAccountId());

        PostRequest wrapData = ApiHelper.newRequestBuilder().setUrl(ApiUrls.getHotGameLabsUrl());

        wrapData.setSecurityParams(params).enqueue(new ResultCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onSuccess(String t) {
                // Once a fetch succeeds, later screens take the cached branch above and send no
                // request.
                mLabs = JSON.parseArray(t, String.class);
                disposeLabs(mLabs);
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
            }

            @Override
            public void onFailure2(ApiResultException e) {
                disposeLabs(null);
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_game_hot_search);

        // initFlowLayout and initHistoryLayout use views bound in initView and return early if
        // those are still null, so initView must run first.
        initView();
        initFlowLayout();
        initHistoryLayout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // LocalNativeAdManager.isShowingDialog is a static flag that this screen, GameMoreListActivity and
        // GameMoreMultiAdapter all write. This destroys the ad only if the last show attempt
        // succeeded.
        if (LocalNativeAdManager.isShowingDialog) {
            LocalNativeAdManager.clearAndReload();
        }
    }

    private void initView() {
        setStatusBarColorWithDarkText(getResources().getColor(R.color.white));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mEt = findViewById(R.id.search_et);
        mHotParentLayout = findViewById(R.id.hot_search_layout);
        mSearchResultLayout = findViewById(R.id.search_result_layout);
        mFl = findViewById(R.id.flow_layout);
        mYMLRv = findViewById(R.id.you_may_like_layout);
        // Clear-all control. onClick asks for confirmation before wiping the history.
        RelativeLayout mDAlv = findViewById(R.id.delete_all_layout);
        mHistoryLv = findViewById(R.id.history_layout);
        mHotParentLayout.setVisibility(View.VISIBLE);
        mSearchResultLayout.setVisibility(View.GONE);
        mNoSearchData = findViewById(R.id.no_search_tv);
        mSearchLv = findViewById(R.id.search_lv);
        mAdLayout = findViewById(R.id.ad_fm);
        mAppWallLv = findViewById(R.id.app_wall_lv);

        mEt.setOnEditorActionListener(this);
        mDAlv.setOnClickListener(this);
        KeyboardUtils.showSoftInput(this, mEt);
        mNoSearchData.setVisibility(View.GONE);
    }

    private void initFlowLayout() {
        if (mFl == null) {
            return;
        }

        mFl.removeAllViews();
        fetchHotGameLab();
    }

    /**
     * Rebuilds every history row from scratch, which is why it is called again after deleting one
     * entry or clearing them all. A null or empty history hides the whole mYMLRv container and
     * adds no rows.
     */
    private void initHistoryLayout() {
        if (mHistoryLv == null) {
            return;
        }

        List<String> listH = AppConfig.getInstance().getSearchGameHistory();
        mHistoryLv.removeAllViews();

        if (listH == null || listH.size() <= 0) {
            mYMLRv.setVisibility(View.GONE);
            return;
        }

        mYMLRv.setVisibility(View.VISIBLE);
        for (String key: listH) {
            View view = View.inflate(this, R.layout.search_game_history_item, null);
            TextView mName = view.findViewById(R.id.search_name_tv);
            RelativeLayout mDeleteRv = view.findViewById(R.id.delete_rv);
            mName.setText(key);
            // The row tag is the query run when the row is tapped. The delete button's tag is the
            // entry that onClick removes.
            view.setTag(key);
            mDeleteRv.setTag(key);
            mHistoryLv.addView(view);
            view.setOnClickListener(this);
            mDeleteRv.setOnClickListener(this);
        }
    }

    /**
     * Runs after every search, but places an ad only while mAdLayout has no children, so later
     * searches keep the first ad. The result goes into the shared static flag that onDestroy
     * checks. On success the native-ad conversation is deleted; on failure the frame is hidden.
     */
    private void initAd() {
        if (mAdLayout != null && mAdLayout.getChildCount() <= 0) {
            LocalNativeAdManager.isShowingDialog = LocalNativeAdManager.displayAd(mAdLayout);

            if (LocalNativeAdManager.isShowingDialog) {
                AdMessageHandler.deleteAdConversationForAddress("totalk.address.ad_native");
            } else {
                mAdLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The keyboard is hidden even for a null or empty query, which then does nothing more. A chip
     * or history query is written into the field with the cursor at its end, so the field shows
     * what was searched.
     */
    private void gotoSearch(String query) {
        if (mEt == null) {
            return;
        }

        AppLog.debug("gotoSearch: " + query);
        KeyboardUtils.hideSoftInput(this, mEt);

        if (TextUtils.isEmpty(query)) {
            return;
        }

        mEt.setText(query);
        mEt.setSelection(query.length());
        AppConfig.getInstance().addSearchGameHistory(query);

        // Clears the previous search's rows before hiding the hot panel and showing the results.
        mSearchLv.reset();
        mHotParentLayout.setVisibility(View.GONE);
        mSearchResultLayout.setVisibility(View.VISIBLE);
        searchGame(query);
    }

    /**
     * Posts the account id and keyword. A failed request still calls searchFinish with null, so
     * app-wall rows, the ad and the empty message are still handled.
     */
    private void searchGame(final String query) {
        TreeMap<String, String> params = new TreeMap<>();

        params.put("accountId", AppConfig.getInstance().getAccountId());
        params.put("keyword", query);

        PostRequest wrapData = ApiHelper.newRequestBuilder().setUrl(ApiUrls.getSearchGameUrl());

        wrapData.setSecurityParams(params).enqueue(new ResultCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onSuccess(String t) {
                List<MultiMoreItemGameEntity> list = JSON.parseArray(t, MultiMoreItemGameEntity.class);

                searchFinish(list, query);
            }

            @Override
            public void onRequestEnd() {
                dismissProgress();
            }

            @Override
            public void onFailure2(ApiResultException e) {
                searchFinish(null, query);
            }
        });
    }

    private void searchFinish(List<MultiMoreItemGameEntity> data, String keyword) {
        if (mSearchLv == null) {
            return;
        }

        // AppWallNativeAd adds its own results to mSearchLv first. The server results below are
        // appended after them and count toward the same row limit.
        AppWallNativeAd.getInstance().installSearchGameAppWallWithString(this, keyword, mSearchLv);

        if (data != null && data.size() > 0) {
            // Server rows are limited three ways: by defaultAdCount, by the data size and by the
            // row count check. Example: if the app wall added 5 rows, i=0 adds a row (6) and i=1
            // adds a row (7). At i=2 the count 7 exceeds 6, so only two server games appear.
            for (int i = 0; i < AppWallNativeAd.defaultAdCount; i++) {

                // stop once the result list holds more than six entries
                if (mSearchLv.getChildCount() > 6) {
                    break;
                }

                if (data.size() <= i) {
                    break;
                }

                MultiMoreItemGameEntity vo = data.get(i);
                View gameItemView = View.inflate(this, R.layout.game_categories_more_item, null);
                setText(gameItemView, R.id.game_title, vo.getName());
                setText(gameItemView, R.id.game_desc, vo.getDesc());
                setText(gameItemView, R.id.game_type, vo.getType());
                // A type of "H5" labels the button PLAY; any other type, including null, shows
                // INSTALL.
                setText(gameItemView, R.id.game_play,
                        TextUtils.equals("H5", vo.getType()) ? "PLAY" : "INSTALL");
                NiceImageView gameIcon = gameItemView.findViewById(R.id.game_icon);

                gameIcon.setUrl(vo.getIcon());
                // vo is new on each pass, so every button opens and reports its own game's URL,
                // uid and showAd flag.
                gameItemView.findViewById(R.id.game_play).setOnClickListener(v -> {
                    ApiHelper.openWebAndReport(GameHotSearchActivity.this,
                            vo.getGameUrl(), vo.getUid(), vo.showAd());
                });

                mSearchLv.addView(gameItemView);
            }
        }

        // The no-data text appears only when neither the app wall nor the server added any row.
        if (mSearchLv.getChildCount() > 0){
            mNoSearchData.setVisibility(View.GONE);
        }else {
            mNoSearchData.setVisibility(View.VISIBLE);
        }

        initAd();

        // The app wall's boolean result decides whether its header is shown.
        if (AppWallNativeAd.getInstance().installSearchGameAppWall(this, mAppWallLv)) {
            findViewById(R.id.you_may_like_tv).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.you_may_like_tv).setVisibility(View.GONE);
        }
    }

    /**
     * Assumes the given view holds a TextView with this id.
     */
    public void setText(View view, @IdRes int id, CharSequence value) {
        TextView textView = view.findViewById(id);
        textView.setText(value);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_rv:
                // The delete button's tag is the history key. Removing it and rebuilding redraws
                // the list without that entry.
                String key = ((String) v.getTag());
                AppConfig.getInstance().removeSearchGameHistory(key);
                initHistoryLayout();
                break;
            case R.id.delete_all_layout:
                // Clearing happens only on OK; Cancel passes no listener and just closes the
                // dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.dialog_msg_delete);
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    AppConfig.getInstance().clearSearchGameHistory();
                    initHistoryLayout();
                });
                builder.setNegativeButton(R.string.cancel, null);
                AlertDialog ad = builder.create();
                ad.show();
                break;
            // A history row and a chip both carry their query in the tag, so one search path
            // serves both.
            case R.id.search_item:
            case R.id.tab_tv:
                gotoSearch((String) v.getTag());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is consumed. Returning false for any other action leaves it to
        // the default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            gotoSearch(v.getText().toString());
            return true;
        }
        return false;
    }
}
