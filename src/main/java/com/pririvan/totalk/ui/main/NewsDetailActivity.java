/*
 * Shows one article's stored body blocks in a list, read from the news table by the link passed
 * under NEWS_DATA. The translate button hands those same block objects to the shared VideoVM. Its
 * hasNewTranslate signal then redraws the list, and the translation work is torn down when the
 * screen is destroyed.
 */
package com.pririvan.totalk.ui.main;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.DemoApplication;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.vo.NewsDetailVO;

import java.util.List;

public class NewsDetailActivity extends BaseActivity implements View.OnClickListener {

    public static final String NEWS_DATA = "news_data";

    private List<NewsDetailVO> data;
    private RecyclerView mRv;
    private MainNewsDetailsAdapter mAdapter;
    /**
     * Set at construction, before onCreate, from the application-wide provider, so it is the same
     * instance the news pager uses.
     */
    private VideoVM videoVM = App.instance().getAppViewModelProvider().get(VideoVM.class);

    private void initView() {
        mRv = findViewById(R.id.rv);
        findViewById(R.id.translate_iv).setOnClickListener(this);
        mRv.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MainNewsDetailsAdapter();
        mRv.setAdapter(mAdapter);
        findViewById(R.id.back).setOnClickListener(view -> finish());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.translate_iv) {
            // Passes the very list the adapter holds. The outcome arrives through the
            // hasNewTranslate observer registered in onCreate.
            videoVM.translateNews(data, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(getResources().getColor(R.color.white, null));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_news_details);
        initView();

        // The pager opens this screen only for a non-forced open when at least two blocks are
        // stored for the link.
        String uri = getIntent().getStringExtra(NEWS_DATA);
        String list = DatabaseManager.getInstance(DemoApplication.getInstance()).getNewsDao().getNewsDetail(uri);
        data = JSON.parseArray(list, NewsDetailVO.class);
        mAdapter.setList(data);
        videoVM.getHasNewTranslate().observe(this, hasTranslate -> {
            // A null value carries no news and is ignored. Only true triggers a full redraw.
            if (hasTranslate == null) {
                return;
            }
            if (hasTranslate) {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops translation work held by the shared VideoVM, which outlives this activity.
        videoVM.destroyTranslate();
    }
}
