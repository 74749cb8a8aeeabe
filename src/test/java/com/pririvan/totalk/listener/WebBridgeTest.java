/*
 * Both tests open ChatActivity on a one-to-one conversation (chat type 1) and send
 * WebBridge.sendToNative a JSON request made of a method, an id and params. The first test reaches
 * the bridge the way a page does, through the JavaScript interface that a WebView inside the
 * message list registers as HybridAPI, and reads the reply from the script last evaluated on that
 * WebView. The second test builds a WebBridge directly and holds the kit's IO thread with a latch,
 * so the help dialog is closed before the user search goes on.
 */
package com.pririvan.totalk.listener;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.manager.EaseThreadManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.ChatTestBase;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.assistance.WebActivityHelpDialogFragment;
import com.pririvan.totalk.vo.WebChatRowVO;

import cn.hutool.crypto.SecureUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebBridgeTest extends ChatTestBase {

    /**
     * The page a web push shows in its chat row asks the app for the user through
     * window.HybridAPI; the answer it gets back names the account, signed over what it says.
     */
    @Test
    public void webPushPageGetsTheSignedUser() throws Exception {
        String me = signInToChat();
        String sender = peer("mctk1");
        // stored as the conversation list stores a web push
        WebChatRowVO vo = new WebChatRowVO();
        vo.setFrom(sender);
        vo.setDesc("Spring games");
        // Both page addresses point at the test backend, so the row's WebView loads a page served
        // by it.
        vo.setActivity_url(backend.url() + "/assistRules.html");
        vo.setMini_url(backend.url() + "/assistRules.html");
        EMMessage push = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        push.addBody(new EMTextMessageBody(JSON.toJSONString(vo)));
        // The JSON body of a WebChatRowVO together with this attribute is what marks the saved
        // message as a web push row.
        push.setAttribute("message_is_web", true);
        push.setFrom(sender);
        push.setTo(me);
        EMClient.getInstance().chatManager().saveMessage(push);

        Intent intent = new Intent(app, ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_CONVERSATION_ID, sender)
                .putExtra(ChatActivity.EXTRA_CHAT_TYPE, 1);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        RecyclerView list = find(chat.getWindow().getDecorView(), RecyclerView.class).get(0);
        // Each poll forces a measure and a layout 100,000 px tall, so that every row, the web row
        // included, is created and its WebView can be found.
        waitFor(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1080, 100_000);
            return !find(list, WebView.class).isEmpty();
        });
        WebView page = find(list, WebView.class).get(0);
        // The shadow WebView returns the object that the row registered under the name the page
        // calls, so the call below travels the page's path.
        WebBridge bridge = (WebBridge) shadowOf(page).getJavascriptInterface("HybridAPI");
        // The request id "7" must come back unchanged in the answer.
        bridge.sendToNative("{\"method\":\"getUserInfo\",\"id\":\"7\"}");

        String prefix = "window.HybridAPI.onReceiveData(";
        waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith(prefix));
        String script = shadowOf(page).getLastEvaluatedJavascript();
        // The script has the form prefix + argument + ")", so cutting off the prefix and the last
        // character leaves the argument. Wrapping it in [ ] and reading element 0 as a string
        // gives the JSON text whether the argument is an object or a quoted string holding one,
        // and parsing that text gives the answer.
        JSONObject answer = JSON.parseObject(JSON.parseArray(
                "[" + script.substring(prefix.length(), script.length() - 1) + "]").getString(0));
        JSONObject result = answer.getJSONObject("result");
        assertEquals("7", answer.getString("id"));
        assertEquals(me, result.getString("tkid"));
        // The sign is an MD5 over the answer's fields as key=value pairs in alphabetical key
        // order, joined by "&", with the salt appended right after the last value.
        assertEquals(SecureUtil.md5("fromThird=false&isNewUser=false&tkid=" + me + "YOUR_WEB_SIGN_SALT"),
                result.getString("sign"));
    }

    /**
     * The page asks for help for a user that the app has not cached; the helper closes the dialog
     * before the chat service's user search answers, and the answer lands on the closed dialog.
     */
    @Test
    public void helpDialogClosedBeforeTheUserSearchAnswers() throws Exception {
        signInToChat();
        String helped = peer("helped1");
        Intent intent = new Intent(app, ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_CONVERSATION_ID, helped)
                .putExtra(ChatActivity.EXTRA_CHAT_TYPE, 1);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // the search waits on the kit's IO thread until the dialog is closed
        CountDownLatch searchHeld = new CountDownLatch(1);
        EaseThreadManager.getInstance().runOnIOThread(() -> {
            try {
                searchHeld.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the kit's IO thread can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        });
        // The bridge is built on the activity with no WebView, and the request carries id 8, code
        // help and a peer the app has not cached.
        new WebBridge(chat, null).sendToNative(
                "{\"method\":\"userAction\",\"id\":\"8\",\"params\":{\"code\":\"help\",\"tkid\":\"" + helped + "\"}}");
        waitFor(() -> Screens.fragment(chat.getSupportFragmentManager(), WebActivityHelpDialogFragment.class) != null);
        WebActivityHelpDialogFragment help = Screens.fragment(chat.getSupportFragmentManager(), WebActivityHelpDialogFragment.class);
        help.getDialog().findViewById(R.id.iv_close).performClick();
        // Waiting until the fragment is no longer added makes sure the close has finished before
        // the held search is released.
        waitFor(() -> !help.isAdded());

        // Releasing the latch lets the held search run now that the dialog is closed.
        searchHeld.countDown();
        AtomicBoolean answered = new AtomicBoolean();
        // The flag is set from a task queued on the IO thread after the release, which then posts
        // to the main thread, so the test waits for both threads to reach that point; it passes if
        // nothing failed on the way.
        EaseThreadManager.getInstance().runOnIOThread(() -> EaseThreadManager.getInstance().runOnMainThread(() -> answered.set(true)));
        waitFor(answered::get);
    }
}
