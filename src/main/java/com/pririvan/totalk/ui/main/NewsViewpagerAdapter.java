/*
 * Builds one page per news item for a ViewPager and ties each page's buttons to the news table
 * (NewsDao) and the shared VideoVM. Pulling a page down or up goes through go. go first makes sure
 * the article body is stored, fetching and parsing the web page on an IO thread when it is not. It
 * then calls goDetail, which opens either the detail screen or a Custom Tab and marks the item
 * read. Translate and summarize reuse text cached in the table and call VideoVM only when nothing
 * is cached, storing the result for the next click.
 */
package com.pririvan.totalk.ui.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.DemoApplication;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.dao.NewsDao;
import com.pririvan.totalk.ui.base.BaseActivity;
import com.pririvan.totalk.util.AppLog;
import com.pririvan.totalk.util.AppUtils;
import com.pririvan.totalk.util.ToastUtils;
import com.pririvan.totalk.view.DefaultFooterView;
import com.pririvan.totalk.view.DefaultHeaderView;
import com.pririvan.totalk.vo.NewsDetailVO;
import com.pririvan.totalk.vo.NewsVO;
import com.hyphenate.easeui.widget.CircleTextImageView;
import com.liaoinstan.springview.widget.SpringView;
import com.safedk.android.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class NewsViewpagerAdapter extends PagerAdapter {

    /**
     * The activity's own list is kept, not copied, so changes to its NewsVO objects, such as the
     * read flag, also show in the caller's list.
     */
    private List<NewsVO> mData;
    /**
     * Same application-wide instance as the activities use, so translate and summary calls go
     * through one shared model.
     */
    VideoVM videoVM = App.instance().getAppViewModelProvider().get(VideoVM.class);
    NewsDao mDao = DatabaseManager.getInstance(DemoApplication.getInstance()).getNewsDao();


    public NewsViewpagerAdapter(List<NewsVO> list) {
        mData = list;
    }

    /**
     * force comes from the spring gesture: false for pull-down refresh, true for pull-up
     * load-more. Every non-null path ends with onFinishFreshAndLoad, so the header or footer
     * animation is released.
     */
    private void go(SpringView springView, NewsVO newsVO, boolean force) {
        if (newsVO == null) {
            return;
        }
        List<NewsDetailVO> list = JSON.parseArray(mDao.getNewsDetail(newsVO.getOriginalLink()), NewsDetailVO.class);

        // A stored list that is null or empty counts as missing. An item without a link cannot be
        // fetched, so it goes straight to goDetail.
        if (list == null || list.size() < 1) {
            if (TextUtils.isEmpty(newsVO.getOriginalLink())) {
                goDetail(springView.getContext(), newsVO, force);
                springView.onFinishFreshAndLoad();
                return;
            }
            // Jsoup.connect(...).get() does blocking network I/O, so it runs on Schedulers.io().
            // Results come back on the main thread because they start activities and touch the
            // SpringView.
            Observable.<String>create(emitter -> {
                Document document = Jsoup.connect(newsVO.getOriginalLink()).get();
                // Only a source exactly equal to "BBC" uses the BBC parser. Any other source,
                // including null, uses the Fox parser.
                if (TextUtils.equals("BBC", newsVO.getFrom())) {
                    VideoVM.Companion.parseBbcArticle(newsVO, document);
                } else {
                    VideoVM.Companion.parseFoxArticle(newsVO, document);
                }
                emitter.onNext("");
                emitter.onComplete();
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                @Override
                public void onSubscribe(@NonNull Disposable d) {

                }

                @Override
                public void onNext(@NonNull String content) {
                    // goDetail reads the table again, so it sees whatever the parser stored.
                    goDetail(springView.getContext(), newsVO, force);
                    springView.onFinishFreshAndLoad();
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    AppLog.debug("bbc onError: " + e);
                    // A failed fetch still opens the item and releases the spring view. If fewer
                    // than two blocks are stored, goDetail falls back to the Custom Tab.
                    goDetail(springView.getContext(), newsVO, force);
                    springView.onFinishFreshAndLoad();
                }

                @Override
                public void onComplete() {

                }
            });
            return;
        }
        goDetail(springView.getContext(), newsVO, force);
        springView.onFinishFreshAndLoad();
    }

    /**
     * Chooses where to open the item from how many body blocks the table holds, then records it as
     * read.
     */
    private void goDetail(Context context, NewsVO newsVO, boolean force) {
        AppLog.debug("goDetail: " + newsVO);
        List<NewsDetailVO> list = JSON.parseArray(mDao.getNewsDetail(newsVO.getOriginalLink()), NewsDetailVO.class);

        // For example, with force false and three stored blocks, the detail activity opens with
        // the link. With one block, or on load-more, the link opens in a Custom Tab with a white
        // toolbar.
        if (force || list == null || list.size() < 2) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                    .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                            .setToolbarColor(ContextCompat.getColor(context, R.color.white))
                            .setSecondaryToolbarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                            .build())
                    .build();
            safeLaunchUrl(customTabsIntent, context, Uri.parse(newsVO.getOriginalLink()));
        } else {
            Intent intent = new Intent(context, NewsDetailActivity.class);
            intent.putExtra(NewsDetailActivity.NEWS_DATA, newsVO.getOriginalLink());
            safeStartActivity(context, intent);   }

        // Both branches reach this line, so the item is marked read in the table and on the object
        // whichever way it opened.
        DatabaseManager.getInstance(DemoApplication.getInstance()).getNewsDao().updateIsReade("Y",newsVO.getOriginalLink());
        newsVO.setIsRead("Y");
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // instantiateItem returns the page view itself as the key, so an identity check is enough.
        return view == o;
    }

    @Override
    public int getCount() {
        // A null list gives an empty pager.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key is the view, so removing it undoes the addView in instantiateItem.
        container.removeView((View) object);
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        // Every listener below captures this item and this page's views, so each page acts only on
        // its own article.
        NewsVO newsVO = mData.get(position);
        @SuppressLint("InflateParams") View view = View.inflate(container.getContext(), R.layout.item_viewpager_news, null);
        ImageView imgView = view.findViewById(R.id.news_img_iv);
        TextView titleTv = view.findViewById(R.id.news_title_tv);
        TextView timeTv = view.findViewById(R.id.news_time_tv);
        TextView contentTv = view.findViewById(R.id.news_content_tv);
        SpringView springView = view.findViewById(R.id.springview);
        View backView = view.findViewById(R.id.back_img);
        View translateView = view.findViewById(R.id.translate_iv);
        View summarizeView = view.findViewById(R.id.summarize_iv);
        View authorLayout = view.findViewById(R.id.author_layout);
        ImageView authorIv = (CircleTextImageView) view.findViewById(R.id.author_iv);
        TextView authorTv = view.findViewById(R.id.author_tv);
        TextView summarizeTv = view.findViewById(R.id.summarize_tv);

        // Click handlers cast the view's context to Activity or BaseActivity. The page is inflated
        // with the container's context, so the pager must be hosted by a BaseActivity.
        backView.setOnClickListener(v -> ((Activity)v.getContext()).finish());

        translateView.setOnClickListener(v -> {
            // Nothing is requested unless ensureApiKey passes.
            if (!AppUtils.ensureApiKey((BaseActivity) v.getContext())) {
                return;
            }
            String translateStr = mDao.getTranslate(newsVO.getOriginalLink());
            if (TextUtils.isEmpty(translateStr)) {
                // title and description go out in one request, separated by the [IMP] marker
                String queryStr = newsVO.getTitle() + ".[IMP]" + newsVO.getDescription();
                ((BaseActivity)v.getContext()).showProgress();
                videoVM.translateStr(queryStr, newsStr -> {
                    ((BaseActivity)v.getContext()).dismissProgress();
                    if (newsStr != null) {
                        // The brackets are escaped because split takes a regular expression. For
                        // example, the reply "Title.[IMP]Body" gives "Title." and "Body". Any
                        // other part count shows a failure toast and stores nothing.
                        String[] split = newsStr.split("\\[IMP\\]");
                        if (split.length == 2) {
                            // The whole marked string is stored, not its parts, so the cached
                            // branch can split it again.
                            newsVO.setTranslate(newsStr);
                            mDao.updateTranslate(newsStr, newsVO.getOriginalLink());
                            titleTv.setText(split[0]);
                            contentTv.setText(split[1]);
                        } else {
                            ToastUtils.showResId(R.string.request_failed);
                        }
                    } else {
                        ToastUtils.showResId(R.string.request_failed);
                    }

                });
            } else  {
                // Stored text is split on the [IMP] marker with empty parts removed. Exactly two parts
                // fill title and description; otherwise the original texts are shown.
                String[] split = translateStr.split("\\[IMP\\]");
                List<String> strs = videoVM.removeEmptyStrings(split);
                if (strs.size() == 2) {
                    titleTv.setText(strs.get(0));
                    contentTv.setText(strs.get(1));
                } else {
                    titleTv.setText(newsVO.getTitle());
                    contentTv.setText(newsVO.getDescription());
                }
            }
        });

        summarizeView.setOnClickListener(v -> {
            if (!AppUtils.ensureApiKey((BaseActivity) v.getContext())) {
                return;
            }
            // A non-empty stored summary is shown without calling VideoVM.
            String news = mDao.getSummarize(newsVO.getOriginalLink());
            if (TextUtils.isEmpty(news)) {
                String detail = mDao.getNewsDetail(newsVO.getOriginalLink());
                List<NewsDetailVO> list = JSON.parseArray(detail, NewsDetailVO.class);
                ((BaseActivity)v.getContext()).showProgress();
                if (list == null || list.size() == 0) {
                    // Same fetch-and-parse as in go, but here a failure ends with a parse-error
                    // toast instead of opening the article.
                    Observable.<String>create(emitter -> {
                        Document document = Jsoup.connect(newsVO.getOriginalLink()).get();
                        if (TextUtils.equals("BBC", newsVO.getFrom())) {
                            VideoVM.Companion.parseBbcArticle(newsVO, document);
                        } else {
                            VideoVM.Companion.parseFoxArticle(newsVO, document);
                        }
                        emitter.onNext("");
                        emitter.onComplete();
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {

                        }

                        @Override
                        public void onNext(@NonNull String content) {
                            // Reads the table again after parsing, so the summary uses the blocks
                            // the parser just stored.
                            List<NewsDetailVO> list = JSON.parseArray(mDao.getNewsDetail(newsVO.getOriginalLink()), NewsDetailVO.class);
                            summarizeNews(summarizeTv, newsVO.getOriginalLink(), list);
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            AppLog.debug("bbc onError: " + e);
                            ToastUtils.showResId(R.string.em_error_parse_error);
                            ((BaseActivity)v.getContext()).dismissProgress();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
                } else {
                    summarizeNews(summarizeTv, newsVO.getOriginalLink(), list);
                }
            } else {
                summarizeTv.setVisibility(View.VISIBLE);
                summarizeTv.setText(news);
            }

        });

        springView.setHeader(new DefaultHeaderView(container.getContext()));
        springView.setFooter(new DefaultFooterView(container.getContext()));
        String orgImg = mDao.getOrgImage(newsVO.getOriginalLink());
        // The default picture goes in first, so the slot is filled before any remote image
        // arrives. Non-BBC items without a cached image keep it.
        Glide.with(container.getContext()).load(R.drawable.game_default_img).into(imgView);
        // Only BBC items with no cached image look one up.
        if (TextUtils.isEmpty(orgImg) && TextUtils.equals("BBC", newsVO.getFrom())) {
            VideoVM.Companion.loadNewsImage(newsVO, url -> {
                // An empty URL from the lookup hides the image slot rather than keeping the
                // default picture.
                if (TextUtils.isEmpty(url)) {
                    imgView.setVisibility(View.GONE);
                } else {
                    imgView.setVisibility(View.VISIBLE);
                    Glide.with(container.getContext()).load(url)
                            .error(R.drawable.game_default_img).placeholder(R.drawable.game_default_img).into(imgView);
                }
            });
        } else if (!TextUtils.isEmpty(orgImg)) {
            Glide.with(container.getContext()).load(orgImg)
                    .error(R.drawable.game_default_img).placeholder(R.drawable.game_default_img).into(imgView);
        }

        titleTv.setText(newsVO.getTitle());
        contentTv.setText(newsVO.getDescription());
        // The summary stays hidden until the summarize button produces text.
        summarizeTv.setVisibility(View.GONE);

        String authorUrl = mDao.getAuthorImage(newsVO.getOriginalLink());
        String authorName = mDao.getAuthorName(newsVO.getOriginalLink());

        // The author row is hidden only when both avatar and name are missing. Otherwise each part
        // shows only if present.
        if (TextUtils.isEmpty(authorUrl) && TextUtils.isEmpty(authorName)) {
            authorLayout.setVisibility(View.GONE);
        } else {
            authorLayout.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(authorUrl)) {
                authorIv.setVisibility(View.GONE);
            } else {
                authorIv.setVisibility(View.VISIBLE);
                Glide.with(container.getContext()).load(authorUrl)
                        .placeholder(R.drawable.ease_default_avatar).error(R.drawable.ease_default_avatar).into(authorIv);
            }

            if (TextUtils.isEmpty(authorName)) {
                authorTv.setVisibility(View.GONE);
            } else {
                authorTv.setVisibility(View.VISIBLE);
                authorTv.setText(authorName.trim());
            }
        }
        timeTv.setText(newsVO.getTime().trim());

        // Refresh sends force false and load-more sends true, and true always opens the Custom
        // Tab.
        springView.setListener(new SpringView.OnFreshListener() {
            @Override
            public void onRefresh() {
                go(springView, newsVO, false);
            }

            @Override
            public void onLoadmore() {
                go(springView, newsVO, true);
            }
        });

        // The pager only shows pages its adapter has added to the container.
        container.addView(view);

        return view;
    }

    /**
     * Needs more than one block: one or none ends with a parse-error toast and dismisses the
     * progress. Only "text-block" entries are joined, each followed by a newline, so other block
     * types are not sent.
     */
    private void summarizeNews(TextView tv, String link, List<NewsDetailVO> list) {
        if (tv == null) {
            return;
        }
        if (list == null || list.size() <= 1) {
            ToastUtils.showResId(R.string.em_error_parse_error);
            ((BaseActivity)tv.getContext()).dismissProgress();
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (NewsDetailVO item : list) {
            if (TextUtils.equals(item.getType(), "text-block")) {
                stringBuilder.append(item.getContent());
                stringBuilder.append("\n");
            }
        }
        videoVM.summarizeNews(stringBuilder.toString(), newsStr -> {
            ((BaseActivity)tv.getContext()).dismissProgress();
            // The reply is stored even when empty. Because an empty stored summary is treated as
            // missing, the next click asks again.
            mDao.updateSummarize(newsStr, link);
            if (TextUtils.isEmpty(newsStr)) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
                tv.setText(newsStr);
            }
        });
    }

    /**
     * Logs the call, then starts the activity. A null intent returns without starting anything.
     */
    public static void safeStartActivity(Context context, Intent intent){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        
        context.startActivity(intent);
    }

    /**
     * Logs the call, then opens the URI in a Custom Tab. A null URI is skipped.
     */
    public static void safeLaunchUrl(CustomTabsIntent customTabsIntent, Context context, Uri uri){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/browser/customtabs/CustomTabsIntent;->launchUrl(Landroid/content/Context;Landroid/net/Uri;)V");
        if (uri == null)
            return;
        
        customTabsIntent.launchUrl(context, uri);
    }

}
