/*
 * Shows the news list that VideoVM publishes through LiveData, with swipe-to-refresh. A tap opens
 * NewsActivity for that article's link. Before opening, a tap looks up stored detail JSON in
 * NewsDao. If none is found and the item has a link, the page is fetched with Jsoup on an IO
 * thread and handed to a parser picked by the item's source. Opening an article marks it read both
 * in the database and on the in-memory item.
 */
package com.pririvan.totalk.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.DemoApplication;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.NewsDao;
import com.pririvan.totalk.ui.base.BaseFragment;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.vo.NewsDetailVO;
import com.pririvan.totalk.vo.NewsVO;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class MainNewsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView mRv ;
    private MainNewsAdapter mAdapter ;
    private View mNoDataView ;
    private SwipeRefreshLayout mSwipeRefreshLayout ;
    VideoVM videoVM ;
    /**
     * Every non-empty emission is appended to this list. Only onRefresh empties it, so emissions
     * without a refresh accumulate.
     */
    private List<NewsVO> mData ; // Cache content
    /**
     * Holds the subscriptions of detail fetches so that onDestroyView can cancel them.
     */
    private final CompositeDisposable mDetailDisposables = new CompositeDisposable() ;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_main, container, false);
        mRv = view.findViewById(R.id.video_rv) ;
        mNoDataView = view.findViewById(R.id.no_data_layout) ;
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout) ;
        mNoDataView.setVisibility(View.GONE);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.colorAccent, R.color.colorPrimary);
        mRv.setLayoutManager(new LinearLayoutManager(mContext));
        videoVM = App.instance().getAppViewModelProvider().get(VideoVM.class) ;

        mData = new ArrayList<>() ;
        mAdapter = new MainNewsAdapter();
        mAdapter.getLoadMoreModule().setEnableLoadMore(false);
        mAdapter.getLoadMoreModule().setEnableLoadMoreIfNotFullPage(false);
        mAdapter.setOnItemClickListener((a, v, position) -> {
            // A position past the end of the data is ignored after the adapter is told to redraw.
            if (position >= a.getData().size()) {
                mAdapter.notifyDataSetChanged();
                return ;
            }
            NewsVO newsVo = (NewsVO) a.getData().get(position);
            NewsDao newsDao = DatabaseManager.getInstance(DemoApplication.getInstance()).getNewsDao() ;
            // Stored detail is keyed by the original link. A null or empty parse result means the
            // detail has not been stored yet.
            String content = newsDao.getNewsDetail(newsVo.getOriginalLink()) ;
            List<NewsDetailVO> list = JSON.parseArray(content, NewsDetailVO.class) ;
            if (list == null || list.size() < 1) {
                // Without a link there is nothing to fetch, so the detail screen opens directly.
                if (TextUtils.isEmpty(newsVo.getOriginalLink())) {
                    goDetail(newsVo, position);
                    return ;
                }
                showProgress();
                Observable.<String>create(emitter -> {
                    Document doc = Jsoup.connect(newsVo.getOriginalLink()).get() ;

                    // Only an exact "BBC" source uses the BBC parser, and every other source goes
                    // to the Fox parser. The empty string emitted afterwards only signals that the
                    // work is done.
                    if (TextUtils.equals("BBC", newsVo.getFrom())) {
                        VideoVM.Companion.parseBbcArticle(newsVo, doc) ;
                    } else {
                        VideoVM.Companion.parseFoxArticle(newsVo, doc) ;
                    }

                    emitter.onNext("");
                    emitter.onComplete();
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<String>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                mDetailDisposables.add(d);
                            }

                            @Override
                            public void onNext(String s) {
                                goDetail(newsVo, position);
                                dismissProgress();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // An error still opens the detail screen and dismisses the
                                // progress, just like a success does.
                                AppLogger.debug("bbc onError: " + e) ;
                                goDetail(newsVo, position);
                                dismissProgress();
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            } else {
                goDetail(newsVo, position);
            }
        });
        mRv.setAdapter(mAdapter);
        initData();
        return view;
    }

    /**
     * Only the link is passed as the "url" extra. The read flag is set in the database and on the
     * item, and notifyItemChanged redraws only that row.
     */
    private void goDetail(NewsVO newsVo, int position) {
        NewsDao newsDao = DatabaseManager.getInstance(DemoApplication.getInstance()).getNewsDao() ;
        AppLogger.debug("goDetail: " + position) ;
        Intent intent = new Intent(mContext, NewsActivity.class) ;
        intent.putExtra("url", newsVo.getOriginalLink()) ;
        startActivity(intent);
        // 更新到本地数据库
        newsDao.updateIsReade("Y", newsVo.getOriginalLink()) ;
        newsVo.setIsRead("Y"); // 标记为已读
        mAdapter.notifyItemChanged(position);
    }

    private void initData() {
        // 观察数据的变化
        VideoVM videoVM = App.instance().getAppViewModelProvider().get(VideoVM.class) ;
        // news list
        videoVM.getAllData() ;
        // The observer is tied to the view lifecycle. It stops the refresh spinner on every
        // emission, including a null one, before checking the data.
        videoVM.getNewsData().observe(getViewLifecycleOwner(), dataList -> {
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            if (dataList == null) {
                return ;
            }
            AppLogger.debug("news size: " + dataList.size()) ;
            if (dataList.size() >0) {
                mData.addAll(dataList) ;
                mAdapter.setList(mData);
            }

            // The empty view depends on the accumulated list, not on the latest emission.
            if (mData.size() == 0) {
                mNoDataView.setVisibility(View.VISIBLE);
                mRv.setVisibility(View.GONE);
            } else {
                mNoDataView.setVisibility(View.GONE);
                mRv.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // clear disposes any pending fetch so its callbacks can no longer navigate. Progress is
        // dismissed here because those callbacks will no longer do it.
        if (mDetailDisposables.size() > 0) {
            mDetailDisposables.clear();
            dismissProgress();
        }
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // The list is emptied before the fetch so that the next emission replaces the old items
        // instead of being appended to them.
        mData.clear();
        videoVM.fetchNewsData(true);
    }
}
