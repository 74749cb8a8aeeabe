/*
 * Robolectric tests of the 1:1 chat screen and the kit screens it opens. Messages are planted with
 * saveMessage, or sent through the input and extend menus. The tests then check the list's row
 * classes, the texts in those rows, the intents started and the stored messages. The helpers at
 * the end build received cards, encoded texts and flagged web texts, and drive the edit and reply
 * dialog and the forward picker. Media playback is faked with ShadowMediaPlayer, while video
 * downloads and link previews are served by a loopback HttpServer and by ContentServer. Each
 * planted message must be saved before the chat opens, because the list loads them when the
 * activity is set up.
 */
package com.pririvan.totalk.chat.section.chat.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMCustomMessageBody;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMUserInfo;
import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.down.DownloadService;
import com.hyphenate.easeui.modules.chat.EaseChatFragment;
import com.hyphenate.easeui.modules.chat.EaseChatLayout;
import com.hyphenate.easeui.modules.menu.EasePopupWindowHelper;
import com.hyphenate.easeui.modules.menu.MenuItemBean;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.ui.EaseShowBigImageActivity;
import com.hyphenate.easeui.ui.EaseShowHttpVideoActivity;
import com.hyphenate.easeui.vo.UrlParseVO;
import com.hyphenate.easeui.widget.chatrow.EaseChatHttpRowImage;
import com.hyphenate.easeui.widget.chatrow.EaseChatHttpRowVideo;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowFile;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowHttpVoice;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowHttpVoicePlayer;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowImage;
import com.hyphenate.easeui.widget.chatrow.EaseChatRowVideo;
import com.hyphenate.easeui.widget.video.MyStandardVideoController;
import com.hyphenate.easeui.widget.video.MyVideoView;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.ChatManager;
import com.pririvan.totalk.chat.EditMsgDialogFragment;
import com.pririvan.totalk.chat.common.db.DatabaseManager;
import com.pririvan.totalk.R;
import com.pririvan.totalk.chat.ChatTestBase;
import com.pririvan.totalk.chat.section.chat.activity.ChatActivity;
import com.pririvan.totalk.chat.section.chat.activity.ForwardMessageActivity;
import com.pririvan.totalk.chat.section.chat.activity.SelectUserCardActivity;
import com.pririvan.totalk.chat.section.chat.views.ChatRowForwardCall;
import com.pririvan.totalk.chat.section.chat.views.EaseChatHttpRowUrl;
import com.pririvan.totalk.chat.section.chat.views.chatRowUserCard;
import com.pririvan.totalk.chat.section.contact.activity.ContactDetailActivity;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.wallet.Transfer2Activity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.content.ContentServer;
import xyz.doikki.videoplayer.player.VideoView;

/**
 * The 1:1 chat screen: pictures (also burn-after-read ones, which the receiver sees once) and files
 * go out and show in the kit's rows beside a received video; a typed text goes out encoded and shows as typed; the long-press menu replies
 * to, edits, forwards, deletes and recalls a text (a notice stays); the menu offers recall for
 * five minutes and editing for six hours; the kit's own chat copies a text as its row shows it, and
 * the read-ack dialog keeps its texts and the typed text across a rotation.
 */
public class ChatScreenTest extends ChatTestBase {

    /**
     * Builds the activity straight from an intent carrying the conversation id and chat type 1,
     * without the app's actionStart.
     */
    private ChatActivity open(String conversationId) {
        Intent intent = new Intent(app, ChatActivity.class);
        intent.putExtra(ChatActivity.EXTRA_CONVERSATION_ID, conversationId);
        intent.putExtra(ChatActivity.EXTRA_CHAT_TYPE, 1);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The cast holds only while ChatFragment occupies fl_fragment. The kit-copy test replaces it
     * and does not call this helper afterwards.
     */
    private static ChatFragment fragment(ChatActivity activity) {
        return (ChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
    }

    private static RecyclerView list(ChatActivity activity) {
        return find(activity.getWindow().getDecorView(), RecyclerView.class).get(0);
    }

    /** Clicks an item of the extend menu and answers the picker it opens with a file. */
    private static void attach(ChatActivity activity, int itemId, String type, Uri picked) {
        // The extend-menu item must start a GET_CONTENT picker for the given MIME type; otherwise
        // the assertions fail. The picker is then answered with RESULT_OK and the picked uri,
        // which the activity takes as the file to send.
        activity.findViewById(itemId).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(type, picker.intent.getType());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /**
     * Three bytes are written into the cache directory. Only the file's name and existence matter
     * to the rows and the intents.
     */
    private static Uri file(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return Uri.fromFile(file);
    }

    @Test
    public void picturesAndFilesGoOutAndShowInTheKitsRowsWithAReceivedVideoAndABurnAfterReadPictureShowsOnce() throws Exception {
        String me = signInToChat();
        String peer = peer("media1");
        // An image flagged with "fire" is the burn-after-read kind. Because it is saved before the
        // video, it is row 0 when the chat opens.
        EMMessage burning = EMMessage.createReceiveMessage(EMMessage.Type.IMAGE);
        burning.addBody(new EMImageMessageBody(file("burning.jpg")));
        burning.setAttribute("fire", true);
        received(burning, peer, me);
        EMMessage video = EMMessage.createReceiveMessage(EMMessage.Type.VIDEO);
        video.addBody(new EMVideoMessageBody(file("clip.mp4"), file("clip.jpg"), 4));
        received(video, peer, me);
        ChatActivity activity = open(peer);
        // Clicking the burn-after-read picture opens the big-image viewer on the file's uri
        // string.
        row(list(activity), 0).findViewById(R.id.bubble).performClick();
        Intent shown = Screens.started(activity, EaseShowBigImageActivity.class);
        assertEquals(Uri.fromFile(new File(app.getCacheDir(), "burning.jpg")).toString(), shown.getStringExtra(EaseShowBigImageActivity.EXTRA_PATH));
        // Setting up the viewer is what removes the message, so after this it can no longer be
        // found.
        Robolectric.buildActivity(EaseShowBigImageActivity.class, shown).setup();
        assertNull(EMClient.getInstance().chatManager().getMessage(burning.getMsgId()));

        attach(activity, R.id.extend_item_picture, "image/*", file("photo.jpg"));
        attach(activity, R.id.extend_item_picture_fir, "image/*", file("secret.jpg"));
        attach(activity, R.id.extend_item_file, "*/*", file("notes.pdf"));
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(peer);
        // Two messages were received and the burning one is gone, so the three sends make four:
        // the video first, then the sends in order.
        waitFor(() -> conversation.getAllMsgCount() == 4 && conversation.getLastMessage().status() == EMMessage.Status.SUCCESS);

        List<EMMessage> messages = conversation.getAllMessages();
        assertEquals(Arrays.asList(EMMessage.Type.VIDEO, EMMessage.Type.IMAGE, EMMessage.Type.IMAGE, EMMessage.Type.FILE),
                Arrays.asList(messages.get(0).getType(), messages.get(1).getType(), messages.get(2).getType(), messages.get(3).getType()));
        // Of the two pictures, only the one sent through the burn-after-read item carries "fire".
        assertFalse(messages.get(1).getBooleanAttribute("fire", false));
        assertTrue(messages.get(2).getBooleanAttribute("fire", false));
        RecyclerView list = list(activity);
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(row(list, 0) instanceof EaseChatRowVideo);
        assertTrue(row(list, 1) instanceof EaseChatRowImage);
        assertTrue(row(list, 2) instanceof EaseChatRowImage);
        assertTrue(row(list, 3) instanceof EaseChatRowFile);
        // The file row shows the file's name.
        assertTrue(texts(row(list, 3)).contains("notes.pdf"));
    }

    @Test
    public void aBurnAfterReadPictureReceivedInAGroupIsRemovedAsItIsShown() throws Exception {
        String me = signInToChat();
        EMMessage burning = EMMessage.createReceiveMessage(EMMessage.Type.IMAGE);
        burning.addBody(new EMImageMessageBody(file("group.jpg")));
        burning.setAttribute("fire", true);
        burning.setChatType(EMMessage.ChatType.GroupChat);
        // The message goes into a group conversation addressed to "group2". The viewer is then
        // opened by message id alone, with no path extra.
        received(burning, peer("media2"), "group2");
        Robolectric.buildActivity(EaseShowBigImageActivity.class, new Intent(app, EaseShowBigImageActivity.class)
                .putExtra(EaseShowBigImageActivity.EXTRA_MSG_ID, burning.getMsgId())).setup();
        assertNull(EMClient.getInstance().chatManager().getMessage(burning.getMsgId()));
    }

    @Test
    public void aTextIsRepliedToEditedForwardedAndDeletedFromItsMenu() throws Exception {
        // Signs in with two friends: one has sent the text and the other will be the forward
        // target.
        String me = signInToChat("friend1", "friend2");
        EMMessage received = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        received.setFrom("friend1");
        received.setTo(me);
        // The "encoded" flag, with EaseChatLayout.setText, stores the text encoded, in the form a
        // received text takes. decodeMsg then reads it back as typed.
        received.setAttribute("encoded", true);
        EaseChatLayout.setText(received, "see you at noon");
        EMClient.getInstance().chatManager().saveMessage(received);
        // Changes the friend's nickname in the local database and reloads the users, so the chat
        // opens titled with the new name.
        DatabaseManager.getInstance(app).getUserDao().updateNickname("Fred", "friend1");
        ChatManager.getInstance().reloadUsers();
        ChatActivity activity = open("friend1");
        // titled with the nickname that the conversation list shows
        assertEquals("Fred", activity.getTitle().toString());
        RecyclerView list = list(activity);
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation("friend1");

        // Replying to row 0 sends a new message, row 1. The reply keeps the replied-to message's
        // id in message_ext_data and shows in a ChatRowForwardCall row labelled Reply.
        menu(list, 0, R.id.action_chat_reply);
        answer(activity, "noon works");
        waitFor(() -> conversation.getAllMsgCount() == 2 && conversation.getLastMessage().status() == EMMessage.Status.SUCCESS);
        EMMessage reply = conversation.getLastMessage();
        assertEquals("noon works", EaseCommonUtils.decodeMsg(app, reply));
        assertEquals(received.getMsgId(), reply.getStringAttribute("message_ext_data", ""));
        assertTrue(row(list, 1) instanceof ChatRowForwardCall);
        assertTrue(texts(row(list, 1)).containsAll(Arrays.asList("Reply", "noon works")));

        // Editing row 1 changes the reply in place: the same EMMessage object now decodes to the
        // new text, and its row shows it.
        menu(list, 1, R.id.action_chat_edit);
        answer(activity, "one works better");
        assertEquals("one works better", EaseCommonUtils.decodeMsg(app, reply));
        assertTrue(texts(row(list, 1)).contains("one works better"));

        // Forwarding row 0 starts ForwardMessageActivity. The test builds that activity from the
        // intent and clicks the target by name.
        menu(list, 0, R.id.action_chat_forward);
        Intent forward = Screens.started(activity, ForwardMessageActivity.class);
        ForwardMessageActivity picker = Robolectric.buildActivity(ForwardMessageActivity.class, forward).setup().get();
        ListView targets = find(picker.getWindow().getDecorView(), ListView.class).get(0);
        shadowOf(targets).performItemClick(targetIndex(targets, "friend2"));
        EMConversation other = EMClient.getInstance().chatManager().getConversation("friend2");
        // The target's conversation may not exist until the forward arrives, so the wait also
        // checks for null.
        waitFor(() -> other != null && other.getLastMessage() != null);
        EMMessage copy = other.getLastMessage();
        assertEquals("see you at noon", EaseCommonUtils.decodeMsg(app, copy));
        ChatActivity forwarded = open("friend2");
        View copyRow = row(list(forwarded), 0);
        assertTrue(copyRow instanceof ChatRowForwardCall);
        assertTrue(texts(copyRow).containsAll(Arrays.asList("see you at noon",
                "Forwarded from " + DatabaseManager.getInstance(app).getUserNickname("friend1"))));
        // The forwarded copy is a fresh send, so its menu offers recall but not edit.
        assertEquals("[recall]", visible(fragment(forwarded), copy));

        // Deleting row 0 leaves only the reply. The ten-second idle lets delayed work from the
        // delete run before the count is checked.
        menu(list, 0, R.id.action_chat_delete);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> conversation.getAllMsgCount() == 1);
        assertEquals(reply.getMsgId(), conversation.getAllMessages().get(0).getMsgId());
        assertFalse(texts(list).contains("see you at noon"));
    }

    @Test
    public void cardsLinksAndWebMediaShowInTheirRows() throws Exception {
        String me = signInToChat();
        String peer = peer("rows1");
        // Five received messages, saved in this order: a card, an encoded text link, and three
        // plain texts flagged as image, video and voice links. The rows follow the same order.
        received(card("carol7", "Carol"), peer, me);
        received(link(peer, "https://example.org/menu"), peer, me);
        received(web("em_is_http_img", "https://example.org/cat.gif"), peer, me);
        received(web("em_attr_is_http_video", "https://example.org/clip.mp4"), peer, me);
        EMMessage voice = web("em_is_http_audio", "https://example.org/hello.mp3");
        received(voice, peer, me);
        ChatActivity activity = open(peer);
        RecyclerView list = list(activity);
        waitFor(() -> list.getAdapter().getItemCount() == 5);

        assertTrue(row(list, 0) instanceof chatRowUserCard);
        assertTrue(texts(row(list, 0)).containsAll(Arrays.asList("Carol", "carol7")));
        assertTrue(row(list, 1) instanceof EaseChatHttpRowUrl);
        assertTrue(texts(row(list, 1)).contains("https://example.org/menu"));
        assertTrue(row(list, 2) instanceof EaseChatHttpRowImage);
        assertTrue(row(list, 3) instanceof EaseChatHttpRowVideo);
        assertTrue(row(list, 4) instanceof EaseChatRowHttpVoice);

        row(list, 2).findViewById(R.id.bubble).performClick();
        Intent picture = Screens.started(activity, EaseShowBigImageActivity.class);
        assertEquals(EaseShowBigImageActivity.class.getName(), picture.getComponent().getClassName());
        // A web image opens the big-image viewer with the link itself as the path.
        assertEquals("https://example.org/cat.gif", picture.getStringExtra(EaseShowBigImageActivity.EXTRA_PATH));

        // Registers a three-second clip for the voice link, so the shadow media player can prepare
        // and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("https://example.org/hello.mp3")),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        row(list, 4).findViewById(R.id.bubble).performClick();
        waitFor(() -> EaseChatRowHttpVoicePlayer.getInstance(app).isPlaying());
        // Starting playback also marks the voice message as listened.
        assertTrue(voice.isListened());
    }

    @Test
    public void aVoiceThatCannotBePlayedLeavesNoProgressShowing() throws Exception {
        String me = signInToChat();
        String peer = peer("rows3");
        received(web("em_is_http_audio", "https://example.org/gone.mp3"), peer, me);
        // Setting this source makes the shadow player throw an IOException, so playback fails. The
        // row must then not leave its progress bar showing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("https://example.org/gone.mp3")), new IOException("unreachable"));
        RecyclerView list = list(open(peer));
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        View voice = row(list, 0);
        voice.findViewById(R.id.bubble).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, voice.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void aVideoLinkPlaysAndIsDownloadedThroughTheDownloadService() throws Exception {
        String me = signInToChat();
        String peer = peer("video1");
        // The clip is 20,000 zero bytes. Its length is what the saved file is checked against.
        byte[] clip = new byte[20_000];
        // Port 0 lets the system pick a free loopback port, which is read back into the URL below.
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/clip.mp4", exchange -> {
            // HEAD requests get a -1 length, which HttpServer sends with no body. GET requests get
            // the whole clip.
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : clip.length);
            if (!head) {
                exchange.getResponseBody().write(clip);
            }
            exchange.close();
        });
        host.start();
        // The finally block stops the server even when an assertion fails.
        try {
            String url = "http://127.0.0.1:" + host.getAddress().getPort() + "/clip.mp4";
            EMMessage video = web("em_attr_is_http_video", url);
            received(video, peer, me);
            ChatActivity activity = open(peer);
            row(list(activity), 0).findViewById(R.id.bubble).performClick();
            Intent play = Screens.started(activity, EaseShowHttpVideoActivity.class);
            assertEquals(EaseShowHttpVideoActivity.class.getName(), play.getComponent().getClassName());

            // Registers the clip's URL so the shadow player can reach STATE_PLAYING.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 0));
            // Robolectric hands a bound service's client only the binder it is given: the service's own
            DownloadService service = Robolectric.setupService(DownloadService.class);
            // The component is bound to this very service instance's binder, so the file and
            // notification checked below are the ones this instance produced.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
            EaseShowHttpVideoActivity player = Robolectric.buildActivity(EaseShowHttpVideoActivity.class, play).setup().get();
            MyVideoView view = player.findViewById(R.id.vide_view);
            waitFor(() -> view.getCurrentPlayState() == VideoView.STATE_PLAYING);
            // A long press on the player's controller opens the dialog with the download item.
            find(player.getWindow().getDecorView(), MyStandardVideoController.class).get(0).performLongClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.download_tv).performClick();
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Download success"));

            // The saved file lies in the service's video directory and is named from the message
            // id and time, for example "<msgId>_<msgTime>". It must hold all 20,000 bytes.
            File saved = new File(service.getPath("ToTalk_Video"), video.getMsgId() + "_" + video.getMsgTime());
            assertEquals(clip.length, saved.length());
            Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(DownloadService.NOTIFICATION_ID);
            assertEquals(app.getString(R.string.down_load_end), shadowOf(done).getContentText().toString());
        } finally {
            host.stop(0);
        }
    }

    @Test
    public void aVideoLinkThatDoesNotAnswerShowsThePlayersErrorAndOffersNoDownload() throws Exception {
        String me = signInToChat();
        String peer = peer("video2");
        // The server has no contexts, so HttpServer answers every request with 404 and the player
        // ends in STATE_ERROR.
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.start();
        try {
            EMMessage video = web("em_attr_is_http_video", "http://127.0.0.1:" + host.getAddress().getPort() + "/gone.mp4");
            received(video, peer, me);
            Intent play = new Intent(app, EaseShowHttpVideoActivity.class).putExtra(EaseShowHttpVideoActivity.MESSAGE_ID, video.getMsgId());
            EaseShowHttpVideoActivity player = Robolectric.buildActivity(EaseShowHttpVideoActivity.class, play).setup().get();
            MyVideoView view = player.findViewById(R.id.vide_view);
            waitFor(() -> view.getCurrentPlayState() == VideoView.STATE_ERROR);
            assertEquals(me, video.getStringAttribute("em_attr_http_url_data", ""));
            find(player.getWindow().getDecorView(), MyStandardVideoController.class).get(0).performLongClick();
            // No bottom sheet may be among the shown dialogs, meaning the long press offers no
            // download for a video that failed.
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                assertFalse(shown instanceof BottomSheetDialog);
            }
        } finally {
            host.stop(0);
        }
    }

    @Test
    public void aVideoScreenOpenedForAMessageThatIsGoneClosesAtOnce() throws Exception {
        signInToChat();
        Intent play = new Intent(app, EaseShowHttpVideoActivity.class).putExtra(EaseShowHttpVideoActivity.MESSAGE_ID, "gone");
        // Only onCreate runs. Finding no message for the id, the activity must already be
        // finishing, and destroy then ends it.
        ActivityController<EaseShowHttpVideoActivity> player = Robolectric.buildActivity(EaseShowHttpVideoActivity.class, play).create();
        assertTrue(player.get().isFinishing());
        player.destroy();
    }

    @Test
    public void aLongTermVipOpensATransferToTheWalletAddressInTheFriendsProfileOnly() throws Exception {
        // The peer signs in once to store a wallet address in its own EXT user info, and the
        // backend's wallet table gets the same address. The second peer has neither.
        String peer = peer("wallet1");
        String noWallet = peer("wallet2");
        EMClient.getInstance().login(peer, "IM_PASSWORD_PLACEHOLDER", null);
        EMClient.getInstance().userInfoManager().updateOwnInfoByAttribute(EMUserInfo.EMUserInfoType.EXT,
                "{\"walletAddress\":\"0xfeed\"}", null);
        EMClient.getInstance().logout(false);
        backend.store().table("wallet").put(peer, JSON.parseObject("{\"address\":\"0xfeed\"}"));
        signInToChat();
        long now = System.currentTimeMillis();
        // The VIP record starts now and expires 30 days later, at 86,400,000 ms per day.
        AppConfig.getInstance().setVipInfo("{\"vip\":\"Y\",\"startTime\":" + now + ",\"expiryTime\":" + (now + 30 * 86_400_000L) + "}");
        ChatActivity activity = open(peer);

        activity.findViewById(R.id.extend_item_transfer).performClick();
        Intent transfer = Screens.started(activity, Transfer2Activity.class);
        assertEquals(Transfer2Activity.class.getName(), transfer.getComponent().getClassName());
        // The transfer intent carries the profile's address, the peer's id as "useId", and data
        // that contains "desc".
        assertEquals("0xfeed", transfer.getStringExtra("address"));
        assertEquals(peer, transfer.getStringExtra("useId"));
        assertTrue(transfer.getStringExtra("data").contains("desc"));

        ChatActivity other = open(noWallet);
        other.findViewById(R.id.extend_item_transfer).performClick();
        // For the friend without a wallet, the transfer item shows the address-error toast, and
        // lastStarted finds no transfer screen.
        waitFor(() -> app.getString(R.string.transfer_address_error).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNull(lastStarted(Transfer2Activity.class));
    }

    @Test
    public void aCardOpensThePersonsDetailAndALinkWhosePageGaveAVideoPlaysIt() throws Exception {
        String me = signInToChat();
        String peer = peer("rows2");
        // Four rows in save order: a card for another user, a card for the signed-in user, a
        // shared video link already parsed and flagged as a web url, and a plain link.
        received(card("carol8", "Carol"), peer, me);
        received(card(me, "Me"), peer, me);
        EMMessage shared = link(peer, "https://vt.tiktok.com/ZS8abc/");
        shared.setAttribute("em_attr_http_url_data", "{\"urlFrom\":\"TikTok\",\"desc\":\"Cat video\",\"cover\":\"\",\"playAddr\":\"https://example.org/cat.mp4\"}");
        shared.setAttribute("em_is_http_url", true);
        received(shared, peer, me);
        received(link(peer, "https://example.org/menu"), peer, me);
        ChatActivity activity = open(peer);
        RecyclerView list = list(activity);
        waitFor(() -> list.getAdapter().getItemCount() == 4);

        row(list, 0).findViewById(R.id.bubble).performClick();
        Intent detail = Screens.started(activity, ContactDetailActivity.class);
        assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
        EaseUser carded = (EaseUser) detail.getSerializableExtra("user");
        assertEquals("carol8", carded.getUsername());
        assertEquals("Carol", carded.getNickname());
        // A card naming the signed-in user starts no detail screen.
        row(list, 1).findViewById(R.id.bubble).performClick();
        assertNull(lastStarted(ContactDetailActivity.class));

        assertTrue(texts(row(list, 2)).contains("Cat video"));
        // A link whose parsed data holds a play address opens the video player by message id. The
        // plain link in row 3 starts nothing.
        row(list, 2).findViewById(R.id.bubble).performClick();
        Intent play = Screens.started(activity, EaseShowHttpVideoActivity.class);
        assertEquals(EaseShowHttpVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(shared.getMsgId(), play.getStringExtra(EaseShowHttpVideoActivity.MESSAGE_ID));
        row(list, 3).findViewById(R.id.bubble).performClick();
        assertNull(lastStarted(EaseShowHttpVideoActivity.class));
    }

    @Test
    public void videoLinksAreReadFromTheirPlatformIntoThePreviewAndPlayDouYinsWithoutTheWatermark() throws Exception {
        String me = signInToChat();
        String peer = peer("links1");
        // The local content server stands in for the platforms. The parsed play and download
        // addresses must begin with its URL.
        String platform = ContentServer.start().url();
        // The two ids differ, so each link maps to its own media path, and the paths are checked
        // below.
        long tiktok = ContentServer.VIDEO_ID + 3;
        long douyin = ContentServer.VIDEO_ID + 5;
        received(link(peer, "https://www.tiktok.com/@creator4/video/" + tiktok + "?lang=en"), peer, me);
        EMMessage second = link(peer, "https://www.douyin.com/video/" + douyin);
        received(second, peer, me);
        ChatActivity activity = open(peer);
        RecyclerView list = list(activity);
        // Parsing happens after the chat opens. It fills the first row's preview and writes the
        // url flag and data onto the second message, so the test waits for both.
        waitFor(() -> texts(row(list, 0)).contains("Short video 4") && second.getBooleanAttribute("em_is_http_url", false));

        assertTrue(texts(row(list, 0)).contains("creator4 · TikTok"));
        UrlParseVO parsed = JSON.parseObject(second.getStringAttribute("em_attr_http_url_data", ""), UrlParseVO.class);
        // The play address and the download address of the second link are different paths on the
        // same server.
        assertEquals(platform + "/media/5.mp4", parsed.getPlayAddr());
        assertEquals(platform + "/aweme/v1/playwm/?video_id=" + douyin, parsed.getDownAddr());
        assertEquals(576, parsed.getCoverWidth());

        row(list, 0).findViewById(R.id.bubble).performClick();
        Intent play = Screens.started(activity, EaseShowHttpVideoActivity.class);
        assertEquals(EaseShowHttpVideoActivity.class.getName(), play.getComponent().getClassName());
        // Registers the first link's play address before the player is built, so it can reach
        // STATE_PLAYING.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(platform + "/media/3.mp4"), new ShadowMediaPlayer.MediaInfo(4000, 0));
        EaseShowHttpVideoActivity player = Robolectric.buildActivity(EaseShowHttpVideoActivity.class, play).setup().get();
        MyVideoView view = player.findViewById(R.id.vide_view);
        waitFor(() -> view.getCurrentPlayState() == VideoView.STATE_PLAYING);
    }

    @Test
    public void theKitsChatCopiesAnEncodedTextAsItsRowShowsIt() throws Exception {
        String me = signInToChat();
        String peer = peer("copy1");
        received(link(peer, "meet at the gate"), peer, me);
        ChatActivity activity = open(peer);
        // Replaces ChatFragment with the kit's own EaseChatFragment for the same conversation.
        // commitNow makes its view exist at once, so its list can be searched.
        EaseChatFragment kit = new EaseChatFragment();
        Bundle args = new Bundle();
        args.putString("conversationId", peer);
        kit.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment, kit).commitNow();
        RecyclerView list = find(kit.requireView(), RecyclerView.class).get(0);
        assertTrue(texts(row(list, 0)).contains("meet at the gate"));

        menu(list, 0, R.id.action_chat_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the decoded text, the same text the row shows.
        assertEquals("meet at the gate", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theReadAckDialogKeepsItsTextsAndTypedTextAcrossARotationAndSendsIt() throws Exception {
        signInToChat();
        String peer = peer("ack1");
        Intent intent = new Intent(app, ChatActivity.class).putExtra(ChatActivity.EXTRA_CONVERSATION_ID, peer);
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        // Calls the extend-menu handler for the read-ack item directly, with a null view. The
        // dialog it opens is looked up by the "full_edit" tag.
        fragment(screen.get()).onChatExtendMenuItemClick(null, R.id.extend_item_delivery);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment shown = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("full_edit");
        find(shown.getDialog().getWindow().getDecorView(), EditText.class).get(0).setText("please read");

        // Recreating the activity rebuilds the fragments. The dialog restored under the same tag
        // must still show the read-ack title and the typed text.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) screen.get().getSupportFragmentManager()
                .findFragmentByTag("full_edit")).getDialog();
        View window = dialog.getWindow().getDecorView();
        assertTrue(texts(window).contains(app.getString(R.string.em_chat_group_read_ack)));
        assertEquals("please read", find(window, EditText.class).get(0).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> EMClient.getInstance().chatManager().getConversation(peer) != null);
        // The positive button sends the typed text, and the last message of the conversation
        // decodes to it.
        assertEquals("please read", EaseCommonUtils.decodeMsg(app, EMClient.getInstance().chatManager().getConversation(peer).getLastMessage()));
    }

    private static EMMessage card(String uid, String nickname) {
        // A card is a custom message of the user-card event, with uid, nickname and an empty
        // avatar as its params.
        EMMessage card = EMMessage.createReceiveMessage(EMMessage.Type.CUSTOM);
        EMCustomMessageBody body = new EMCustomMessageBody(SelectUserCardActivity.USER_CARD_EVENT);
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("nickname", nickname);
        params.put("avatar", "");
        body.setParams(params);
        card.addBody(body);
        return card;
    }

    private static EMMessage link(String from, String url) {
        // Builds an encoded received text. The copy test uses it for plain text too.
        EMMessage link = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        link.setFrom(from);
        link.setAttribute("encoded", true);
        EaseChatLayout.setText(link, url);
        return link;
    }

    /** A received text holding a web address, flagged as the kind of media it points at. */
    private static EMMessage web(String flag, String url) {
        // Unlike link, the body is stored as plain text, not encoded, and the flag attribute
        // chooses the row.
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.addBody(new EMTextMessageBody(url));
        message.setAttribute(flag, true);
        return message;
    }

    /**
     * Saves the message only into the local store. Nothing is delivered over the network.
     */
    private static void received(EMMessage message, String from, String to) {
        message.setFrom(from);
        message.setTo(to);
        EMClient.getInstance().chatManager().saveMessage(message);
    }

    /** Types into the edit/reply dialog the menu opened and confirms it. */
    private static void answer(ChatActivity activity, String text) {
        // Searches ChatFragment's child fragments for the dialog the menu opened. If none is
        // found, dialog stays null and the typing step throws.
        EditMsgDialogFragment dialog = null;
        for (Fragment each : fragment(activity).getChildFragmentManager().getFragments()) {
            if (each instanceof EditMsgDialogFragment) {
                dialog = (EditMsgDialogFragment) each;
            }
        }
        ((EditText) dialog.getDialog().findViewById(R.id.edit)).setText(text);
        dialog.getDialog().findViewById(R.id.ok_tv).performClick();
        // Lets the confirm's main-thread work run, so callers see the edited or sent message.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int targetIndex(ListView targets, String name) {
        for (int i = 0; i < targets.getAdapter().getCount(); i++) {
            // Adapter items are compared with the name by equals, so the picker must list plain
            // user-name strings. An absent target fails the test.
            if (name.equals(targets.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(name + " is not offered");
    }

    @Test
    public void typedTextGoesOutEncodedShowsAsTypedAndIsRecalledFromItsMenu() throws Exception {
        signInToChat();
        String peer = peer("peer1");
        ChatActivity activity = open(peer);
        EaseChatLayout chatLayout = find(activity.getWindow().getDecorView(), EaseChatLayout.class).get(0);

        chatLayout.getChatInputMenu().getPrimaryMenu().getEditText().setText("hello there");
        chatLayout.getChatInputMenu().getPrimaryMenu().getSendBtn().performClick();
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(peer);
        waitFor(() -> conversation.getLastMessage() != null
                && conversation.getLastMessage().status() == EMMessage.Status.SUCCESS);

        EMMessage sent = conversation.getLastMessage();
        // The sent message is flagged "encoded", and its raw body differs from the typed text.
        // Only decodeMsg gives the text back, while the row shows it as typed.
        assertTrue(sent.getBooleanAttribute("encoded", false));
        assertEquals("hello there", EaseCommonUtils.decodeMsg(app, sent));
        assertFalse("hello there".equals(((EMTextMessageBody) sent.getBody()).getMessage()));
        assertTrue(texts(activity.getWindow().getDecorView()).contains("hello there"));

        RecyclerView list = find(chatLayout, RecyclerView.class).get(0);
        // The last row is taken from the layout manager, which returns null if that row is not
        // laid out.
        View row = list.getLayoutManager().findViewByPosition(list.getAdapter().getItemCount() - 1);
        row.findViewById(R.id.bubble).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem recall = menu.getMenu().findItem(R.id.action_chat_recall);
        assertTrue(menu.getMenu().findItem(R.id.action_chat_edit) != null);
        // The recall is triggered by calling the popup's listener with the recall item, as a tap
        // on it would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(recall);
        // Recall removes the message, or replaces it in the store with a different object, the
        // notice. The wait accepts either.
        waitFor(() -> EMClient.getInstance().chatManager().getMessage(sent.getMsgId()) == null
                || EMClient.getInstance().chatManager().getMessage(sent.getMsgId()) != sent);
        assertFalse(texts(activity.getWindow().getDecorView()).contains("hello there"));
        assertTrue(texts(activity.getWindow().getDecorView()).contains("You recalled a message"));
    }

    @Test
    public void theMenuOffersRecallForFiveMinutesAndEditingForSixHours() throws Exception {
        signInToChat();
        String peer = peer("peer2");
        ChatActivity activity = open(peer);
        ChatFragment fragment = (ChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
        long now = System.currentTimeMillis();

        // Message ages around the limits: at 4 minutes both recall and edit are offered; at 6
        // minutes only edit remains; at 7 hours neither is offered.
        assertEquals("[recall, edit]", visible(fragment, sent(peer, now - 4 * 60_000L)));
        assertEquals("[edit]", visible(fragment, sent(peer, now - 6 * 60_000L)));
        assertEquals("[]", visible(fragment, sent(peer, now - 7 * 60 * 60_000L)));
    }

    private static EMMessage sent(String peer, long time) {
        // The message is only created, never sent. Its time is set so the menu judges its age.
        EMMessage message = EMMessage.createTxtSendMessage("text", peer);
        message.setMsgTime(time);
        return message;
    }

    private static String visible(ChatFragment fragment, EMMessage message) {
        // Offers recall and edit, then lets the fragment's onPreMenu hide what it will not allow.
        // The visible titles are joined as "[recall, edit]", "[edit]" or "[]". The comma goes in
        // only once the builder holds more than its opening bracket.
        EasePopupWindowHelper helper = new EasePopupWindowHelper();
        helper.addItemMenu(new MenuItemBean(0, R.id.action_chat_recall, 1, "recall"));
        helper.addItemMenu(new MenuItemBean(0, R.id.action_chat_edit, 2, "edit"));
        fragment.onPreMenu(helper, message);
        StringBuilder names = new StringBuilder("[");
        for (MenuItemBean item : helper.getVisibleItems()) {
            names.append(names.length() > 1 ? ", " : "").append(item.getTitle());
        }
        return names.append("]").toString();
    }
}
