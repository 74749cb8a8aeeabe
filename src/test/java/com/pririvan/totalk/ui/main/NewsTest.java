package com.pririvan.totalk.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.chat.common.db.entity.NewsEntity;
import com.pririvan.totalk.testing.Await;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.vo.NewsDetailVO;
import com.liaoinstan.springview.widget.SpringView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NewsTest extends AppTestBase {

    /**
     * The news tab lists the feeds' articles; a tap opens the reader on that article, and
     * Summarize shows the completion endpoint's summary of the article's text.
     */
    @Test
    public void newsTabOpensArticleAndSummarizes() {
        View page = openReader();
        page.findViewById(R.id.summarize_iv).performClick();
        TextView summary = page.findViewById(R.id.summarize_tv);
        Screens.until(() -> summary.getVisibility() == View.VISIBLE && summary.getText().length() > 0);
        TextView description = page.findViewById(R.id.news_content_tv);
        assertTrue(!summary.getText().toString().equals(description.getText().toString()));
    }

    /**
     * Pulling the reader's page down fetches the article's page and opens its blocks in the
     * detail screen; Translate there fills each text block with the endpoint's translation.
     */
    @Test
    public void pullOpensArticleDetailWhichTranslates() {
        View page = openReader();
        SpringView spring = page.findViewById(R.id.springview);
        long now = SystemClock.uptimeMillis();
        spring.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 0, 0));
        spring.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 100, 0));
        spring.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 2000, 0));
        spring.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 2000, 0));
        Intent started = Screens.started((Activity) page.getContext(), NewsDetailActivity.class);

        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, started).setup().get();
        RecyclerView blocks = detail.findViewById(R.id.rv);
        List<NewsDetailVO> data = ((MainNewsDetailsAdapter) blocks.getAdapter()).getData();
        assertTrue(data.size() >= 2);
        detail.findViewById(R.id.translate_iv).performClick();
        // the article goes out in batches; each block gets its piece of the answers
        Screens.until(() -> data.stream().allMatch(block -> !"text-block".equals(block.getType())
                || block.getTranslate() != null));
        // the endpoint's answers are kept under the article's link, marked with the language
        // that the instruction names (by its name, not its code)
        String stored = DatabaseManager.getInstance(app).getNewsDao().getTranslate(data.get(0).getOriginalLink());
        assertTrue(stored.startsWith("[English] "));
    }

    /**
     * An article whose block after the title is alone over a request's budget: the title is
     * translated once and the translation ends there, not asked for again and again.
     */
    @Test
    public void blockOverTheBudgetEndsTheTranslationAfterTheTitle() {
        String link = "https://news.example/long";
        VideoVM vm = newsVm(link);
        NewsDetailVO title = block(link, "title-block", "Harbour reopens after storm");
        vm.translateNews(List.of(title, block(link, "text-block", "The harbour reopened on Monday morning. ".repeat(40))), true);
        Screens.until(() -> title.getTranslate() != null);
        String once = vm.getNewsDao().getTranslate(link);
        long end = System.currentTimeMillis() + 2000;
        Await.until(() -> System.currentTimeMillis() > end);
        assertEquals(once, vm.getNewsDao().getTranslate(link));
    }

    /**
     * A title and a paragraph go out in one request; each takes its own piece of the answer, the
     * paragraph not the title's.
     */
    @Test
    public void titleAndParagraphEachTakeTheirOwnPiece() {
        String link = "https://news.example/short";
        VideoVM vm = newsVm(link);
        NewsDetailVO title = block(link, "title-block", "Harbour reopens after storm");
        NewsDetailVO text = block(link, "text-block", "The harbour reopened on Monday morning.");
        vm.translateNews(List.of(title, text), true);
        Screens.until(() -> text.getTranslate() != null);
        assertEquals("The harbour reopened on Monday morning.", text.getTranslate());
        assertTrue(title.getTranslate().contains("Harbour reopens after storm"));
    }

    /** The news view model of a signed-in account, with a stored row for the article at link. */
    private VideoVM newsVm(String link) {
        // as the main screen opens it
        DatabaseManager.getInstance(app).openNewsDatabase(Screens.signIn(app));
        AppConfig.getInstance().setOpenAiKey("sk-test");
        VideoVM vm = App.instance().getAppViewModelProvider().get(VideoVM.class);
        NewsEntity row = new NewsEntity();
        row.setOriginalLink(link);
        vm.getNewsDao().insertAll(new ArrayList<>(List.of(row)));
        return vm;
    }

    private static NewsDetailVO block(String link, String type, String content) {
        NewsDetailVO block = new NewsDetailVO();
        block.setOriginalLink(link);
        block.setType(type);
        block.setContent(content);
        return block;
    }

    /** Opens the news tab and taps its first article; the reader's page showing it. */
    private View openReader() {
        Screens.signIn(app);
        AppConfig.getInstance().setOpenAiKey("sk-test");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup().get();
        main.findViewById(R.id.tab_main_video).performClick();
        Screens.until(() -> main.findViewById(R.id.video_rv) != null
                && ((RecyclerView) main.findViewById(R.id.video_rv)).getAdapter().getItemCount() >= 3);
        RecyclerView list = main.findViewById(R.id.video_rv);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = Screens.started(main, NewsActivity.class);

        NewsActivity reader = Robolectric.buildActivity(NewsActivity.class, started).setup().get();
        ViewPager pages = reader.findViewById(R.id.vp);
        String title = App.instance().getAppViewModelProvider().get(VideoVM.class).getAllData()
                .get(pages.getCurrentItem()).getTitle();
        return pageTitled(pages, title);
    }

    private static View pageTitled(ViewPager pages, String title) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            TextView titleView = pages.getChildAt(i).findViewById(R.id.news_title_tv);
            if (title.contentEquals(titleView.getText())) {
                return pages.getChildAt(i);
            }
        }
        throw new AssertionError("no page shows " + title);
    }
}
