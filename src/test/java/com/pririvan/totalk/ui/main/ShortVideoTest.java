/*
 * Checks the short-video feed end to end: the test signs in, opens the video tab and waits until
 * the app-scoped VideoVM holds a first page of videos. It then taps one row to start
 * ShowVideoActivity, and pages the player to its end to fetch more. The player reads the same
 * VideoVM list as the feed fragment. That shared list is why the second test can put a single
 * hand-made video into it and open the player directly.
 */
package com.pririvan.totalk.ui.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.other.ShowVideoActivity;
import com.pririvan.totalk.ui.other.TiktokAdapter;
import com.pririvan.totalk.vo.TiktokBean;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.content.ContentServer;

public class ShortVideoTest extends AppTestBase {

    /**
     * Pulling the video list loads the first page of short videos; a tap plays that video in the
     * full-screen pager, and reaching the last one loads the next page.
     */
    @Test
    public void videoTapPlaysItAndLastVideoLoadsNextPage() {
        Screens.signIn(app);
        // the phone's media framework plays any video it is given
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup().get();
        main.findViewById(R.id.tab_main_video).performClick();
        // The fragment is attached after the tab click is handled, so the test polls for it before
        // using it.
        Screens.until(() -> Screens.fragment(main.getSupportFragmentManager(), MainVideoFragment.class) != null);
        MainVideoFragment videos = Screens.fragment(main.getSupportFragmentManager(), MainVideoFragment.class);
        // The provider is app-scoped, so this is the same VideoVM instance the fragment fills and
        // the player reads.
        VideoVM vm = App.instance().getAppViewModelProvider().get(VideoVM.class);
        Screens.until(() -> {
            if (vm.getVideoData().getValue().isEmpty()) {
                // An empty list means no load has landed yet, so the refresh is asked for again on
                // each poll until data arrives.
                videos.onRefresh();
            }
            // Ten or more items marks the first page as loaded.
            return vm.getVideoData().getValue().size() >= 10;
        });
        RecyclerView list = videos.getView().findViewById(R.id.video_rv);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        // Without an explicit measure and layout the list binds no view holders, and position 3
        // would be null; 4000 px tall leaves room for at least four rows.
        list.layout(0, 0, 480, 4000);
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent play = Screens.started(main, ShowVideoActivity.class);
        String id = vm.getVideoData().getValue().get(3).getId();
        // The feed passes the tapped video's id, not its position, under the "index" extra.
        assertEquals(id, play.getStringExtra("index"));

        ShowVideoActivity player = Robolectric.buildActivity(ShowVideoActivity.class, play).setup().get();
        // mCurId is static, so the wait reads the id the player settled on without reaching into
        // the pager.
        Screens.until(() -> id.equals(ShowVideoActivity.mCurId));
        ViewPager pager = player.findViewById(R.id.view_pager);
        // Landing on the last page of the pager is what asks for the next page, which brings the
        // list to twenty or more.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        Screens.until(() -> vm.getVideoData().getValue().size() >= 20);
    }

    /** A video whose size the feed leaves out opens in the player too, its cover filling the page. */
    @Test
    public void videoWithoutSizeFillsThePage() {
        // as the main screen that leads here opens it
        DatabaseManager.getInstance(app).openNewsDatabase(Screens.signIn(app));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        TiktokBean video = new TiktokBean();
        video.setId("unsized");
        video.setVideoDownloadUrl(ContentServer.start().url() + "/media/0.mp4");
        // List.of gives an unmodifiable list, so it is copied into an ArrayList before the view
        // model holds it.
        App.instance().getAppViewModelProvider().get(VideoVM.class).getVideoData().setValue(new ArrayList<>(List.of(video)));
        ShowVideoActivity player = Robolectric.buildActivity(ShowVideoActivity.class,
                new Intent(app, ShowVideoActivity.class).putExtra("index", "unsized")).setup().get();
        Screens.until(() -> "unsized".equals(ShowVideoActivity.mCurId));
        // The first child of the pager is the page for the only video, and its tag holds the
        // adapter's view holder.
        View page = ((ViewPager) player.findViewById(R.id.view_pager)).getChildAt(0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT,
                ((TiktokAdapter.TiktokHolder) page.getTag()).thumbView.getLayoutParams().height);
    }
}
