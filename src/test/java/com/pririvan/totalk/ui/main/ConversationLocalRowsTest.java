package com.pririvan.totalk.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.ads.AdActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.easeui.modules.conversation.EaseConversationListLayout;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.pririvan.tkmob.LocalNativeAd;
import com.pririvan.tkmob.TkInterstitialAd;
import com.pririvan.tkmob.TkMobManager;
import com.pririvan.tkmob.core.AdSdkConfig;
import com.pririvan.tkmob.core.TkMobProvider;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.ChatTestBase;
import com.pririvan.totalk.chat.LoginVM;
import com.pririvan.totalk.chat.common.utils.AppUserManager;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;
import com.pririvan.totalk.database.MessageStore;
import com.pririvan.totalk.push.MyFcmMessagingService;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.ad.NativeAdActivity;
import com.pririvan.totalk.ui.message.SystemMsgActivity;
import com.pririvan.totalk.util.PermissionRequest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import standin.adserver.AdServer;

/**
 * The conversation list's local rows, each put in by the program's own path and opened by a tap:
 * system notices and web pages that pushes bring, the offer-wall row that a login seeds, the ad
 * rows of the main screen's native and interstitial ads, and the OpenAI greeting, which asks for a
 * key while none is set.
 */
public class ConversationLocalRowsTest extends ChatTestBase {

    private MainActivity activity;
    private ConversationListFragment fragment;
    private RecyclerView list;

    @Test
    public void pushedSystemNoticeAndWebPageShowAsRowsAndOpenTheirScreens() throws Exception {
        openList();
        push("sys-1", MessageStore.TOTALK_TEAM_ADDRESS, "rates drop on Monday");
        View notice = waitForRow("rates drop on Monday");
        assertEquals(app.getString(R.string.totalk_team), texts(notice).get(0));
        notice.performClick();
        Intent opened = Screens.started(activity, SystemMsgActivity.class);
        assertEquals(MessageStore.getInstance(app).getThreadIdByOriginId(3, "sys-1"),
                opened.getIntExtra(SystemMsgActivity.KEY_THREAD_ID, -1));

        JSONObject page = new JSONObject();
        page.put("from", "mctk7");
        page.put("nick_name", "Spring Games");
        page.put("desc", "the spring games are on");
        page.put("activity_url", backend.url() + "/assistRules.html");
        page.put("isTest", "n");
        // Pages for testers, from senders other than the "mctk" ones, or for other regions are dropped.
        push("web-0", "totalk.address.dhn_team", webPush(page, "from", "mctk8", "isTest", "y"));
        push("web-0", "totalk.address.dhn_team", webPush(page, "from", "news1"));
        push("web-0", "totalk.address.dhn_team", webPush(page, "from", "mctk9", "to_area", "ZZ/YY"));
        push("web-1", "totalk.address.dhn_team", webPush(page));
        View web = waitForRow("the spring games are on");
        for (String dropped : new String[]{"mctk8", "news1", "mctk9"}) {
            assertNull(EMClient.getInstance().chatManager().getConversation(dropped));
        }
        assertEquals("Spring Games", texts(web).get(0));
        web.performClick();
        assertEquals("mctk7", Screens.started(activity, ChatActivity.class).getStringExtra(ChatActivity.EXTRA_CONVERSATION_ID));
    }

    @Test
    public void openAiGreetingAsksForAKeyWhileNoneIsSet() throws Exception {
        openList();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForRow("How can I assist you?").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fragment.getChildFragmentManager().findFragmentByTag("UpOpenAIKeyDialogFragment"));
        assertNull(lastStarted(ChatActivity.class));
    }

    @Test
    public void offerWallRowOpensAWallOnceAndGoes() throws Exception {
        openList();
        // Each login seeds the row with even odds, until it is there.
        LoginVM loginVM = App.instance().getAppViewModelProvider().get(LoginVM.class);
        for (int i = 0; i < 40 && EMClient.getInstance().chatManager().getMessage("offerwall") == null; i++) {
            loginVM.getEmLoginSate().setValue(LoginVM.IM_LOG_SUCCESS);
        }
        boolean tapjoy = EMClient.getInstance().chatManager().getMessage("offerwall").getBooleanAttribute("message_is_tapjoy", false);
        waitForRow(app.getString(tapjoy ? R.string.tapjoy_msg : R.string.pollfish_msg)).performClick();
        waitFor(() -> EMClient.getInstance().chatManager().getConversation("offerwall") == null);
        assertNotNull(lastStarted(AdActivity.class));
    }

    @Test
    public void adRowsFromTheMainScreensAdsOpenTheirAdOnce() throws Exception {
        AdServer adServer = AdServer.start();
        AdSdkConfig.setFetchUrl(adServer.fetchUrl());
        TkMobManager.getInstance().reset();
        // A new process has no native ad loading (an earlier test's main screen asked with no ad server).
        LocalNativeAd.getInstance().reset();
        openList();
        waitFor(() -> positionOf("native") >= 0);
        row(positionOf("native")).performClick();
        assertNotNull(lastStarted(NativeAdActivity.class));
        waitFor(() -> positionOf("native") < 0);
        assertNull(EMClient.getInstance().chatManager().getConversation("native"));

        // The main screen's interstitial is loaded; when the ad link drops, its timer puts the row in 20 s later.
        waitFor(() -> TkInterstitialAd.getInstance().isReady());
        TkMobManager.getInstance().reset();
        waitFor(() -> adServer.openConnections() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor(() -> positionOf("interstitial") >= 0);
        assertEquals(app.getString(R.string.ad_interstitial_title), texts(row(positionOf("interstitial"))).get(0));
        row(positionOf("interstitial")).performClick();
        assertNotNull(lastStarted(AdActivity.class));
        waitFor(() -> positionOf("interstitial") < 0);
    }

    /** Signs in to chat with a nickname and opens the main screen on its chat tab. */
    private void openList() throws Exception {
        signInToChat();
        AppUserManager.getInstance().setNickname("Me");
        shadowOf(app).grantPermissions(PermissionRequest.BASIC_PERMISSIONS);
        if (TkMobProvider.get() == null) {
            Robolectric.setupContentProvider(TkMobProvider.class);
        }
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation_view);
        tabs.setSelectedItemId(R.id.tab_main_call);
        tabs.setSelectedItemId(R.id.tab_main_im);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment each : activity.getSupportFragmentManager().getFragments()) {
            if (each instanceof ConversationListFragment) {
                fragment = (ConversationListFragment) each;
            }
        }
        list = find(fragment.getView(), RecyclerView.class).get(0);
    }

    /** A push as the platform hands it to the app's messaging service (a system notice from an address), handled. */
    private void push(String id, String from, String content) {
        JSONObject data = new JSONObject();
        data.put("id", id);
        data.put("time", System.currentTimeMillis());
        data.put("from", from);
        data.put("content", content);
        data.put("contentZh", content);
        JSONObject body = new JSONObject();
        body.put("type", "system_msg_push");
        body.put("data", data);
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app, MyFcmMessagingService.class);
        intent.putExtra("from", "totalk-push");
        intent.putExtra("msg", body.toJSONString());
        Robolectric.buildService(MyFcmMessagingService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A web page push's content: the page with the given fields changed, encoded as the backend sends it. */
    private static String webPush(JSONObject page, String... changes) {
        JSONObject changed = (JSONObject) page.clone();
        for (int i = 0; i < changes.length; i += 2) {
            changed.put(changes[i], changes[i + 1]);
        }
        return EaseUserUtils.setBase4Str(changed.toJSONString());
    }

    private View row(int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row of a conversation, -1 when the list has none. */
    private int positionOf(String conversationId) {
        EaseConversationListLayout layout = (EaseConversationListLayout) fragment.getView();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            Object info = layout.getItem(i) == null ? null : layout.getItem(i).getInfo();
            if (info instanceof EMConversation && conversationId.equals(((EMConversation) info).conversationId())) {
                return i;
            }
        }
        return -1;
    }

    private int indexOf(String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (texts(row(i)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    private View waitForRow(String text) {
        waitFor(() -> indexOf(text) >= 0);
        return row(indexOf(text));
    }
}
