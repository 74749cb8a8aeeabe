package com.pririvan.totalk.ui.main;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NewsTest extends AppTestBase {

    /**
     * The news tab lists the feeds' articles; a tap opens the reader on that article, and
     * Summarize shows the completion endpoint's summary of the article's text.
     */
    @Test
    public void newsTabOpensArticleAndSummarizes() {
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
        View page = pageTitled(pages, title);
        page.findViewById(R.id.summarize_iv).performClick();
        TextView summary = page.findViewById(R.id.summarize_tv);
        Screens.until(() -> summary.getVisibility() == View.VISIBLE && summary.getText().length() > 0);
        TextView description = page.findViewById(R.id.news_content_tv);
        assertTrue(!summary.getText().toString().equals(description.getText().toString()));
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
