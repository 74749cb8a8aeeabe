/*
 * Covers two settings on ImSettingActivity. A new chat id is entered through a dialog, kept in the
 * backend's chart table, written into the chat profile's signature and shown on the screen. An id
 * that is too short is refused locally and one already taken is refused by the backend. A
 * clear-data day count from 1 to 30 is entered, and the chats are cleared when the app comes back
 * after more days away than that.
 */
package com.pririvan.totalk.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.chat.EMMessage;
import com.pririvan.totalk.App;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.ChatTestBase;
import com.pririvan.totalk.chat.LoginVM;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * The IM profile screen: a new chat id is kept by the backend and in the chat profile's
 * signature, and the row shows it; an id under five characters or one another account holds is
 * refused. The chats are cleared when the app comes back after more days in the background than
 * the number chosen there (1 to 30).
 */
public class ImSettingTest extends ChatTestBase {

    /**
     * The chat-id dialog reuses the et_input_nickname field. The caller waits for the outcome,
     * since confirming only starts the request.
     */
    private ImSettingActivity openAndSetChatId(String chatId) {
        ImSettingActivity activity = Robolectric.buildActivity(ImSettingActivity.class,
                new Intent(app, ImSettingActivity.class)).setup().get();
        activity.findViewById(R.id.hv_username).performClick();
        // Any showing dialog ends the wait, so this helper relies on no earlier dialog still being
        // on screen.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input_nickname)).setText(chatId);
        dialog.findViewById(R.id.btn_confire).performClick();
        return activity;
    }

    @Test
    public void aNewChatIdIsKeptByTheBackendAndInTheChatSignature() throws Exception {
        String me = signInToChat();
        ImSettingActivity activity = openAndSetChatId("carol_99");
        waitFor(() -> "carol_99".equals(AppConfig.getInstance().getImId()));

        // The chart table is keyed by account id, and its chartId field holds the chat id.
        JSONObject chart = (JSONObject) backend.store().table("chart").get(AppConfig.getInstance().getAccountId());
        assertEquals("carol_99", chart.getString("chartId"));
        waitFor(() -> attributes(me).getSignature() != null);
        // The signature is stored encoded and, once decoded through getBase4Str, contains the chat
        // id.
        assertTrue(EaseUserUtils.getBase4Str(attributes(me).getSignature()).contains("carol_99"));
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("carol_99"));
    }

    @Test
    public void aShortChatIdOrOneAnotherAccountHoldsIsRefused() throws Exception {
        // Another account already holds this id, so only the backend can refuse it.
        otherAccount("taken_id", "5550303", "Dave");
        signInToChat();
        int served = backend.store().served().size();
        // Four characters is one under the minimum of five.
        openAndSetChatId("abcd");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.input_error), ShadowToast.getTextOfLatestToast());
        // A short id is refused before any update request reaches the backend.
        assertFalse(backend.store().served().subList(served, backend.store().served().size()).contains("/account/chart/updateOrInsert"));

        openAndSetChatId("taken_id");
        // This message comes from the backend, so the id passed the local length check.
        waitFor(() -> "The chat id is taken".equals(ShadowToast.getTextOfLatestToast()));
        // The refused id is not kept locally.
        assertTrue(AppConfig.getInstance().getImId() == null || AppConfig.getInstance().getImId().isEmpty());
    }

    @Test
    public void aNumberOfDaysTooLongForAnIntIsRefused() throws Exception {
        signInToChat();
        ImSettingActivity activity = Robolectric.buildActivity(ImSettingActivity.class,
                new Intent(app, ImSettingActivity.class)).setup().get();
        activity.findViewById(R.id.hv_clear_data).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input_nickname)).setText("99999999999");
        dialog.findViewById(R.id.btn_confire).performClick();
        waitFor(() -> app.getString(R.string.input_error).equals(ShadowToast.getTextOfLatestToast()));
        // The value left in place is the default of 7 days.
        assertEquals(7, AppConfig.getInstance().getClearDataDuration());
    }

    @Test
    public void chatsAreClearedWhenTheAppComesBackAfterMoreThanTheChosenNumberOfDaysInTheBackground() throws Exception {
        String me = signInToChat();
        LoginVM login = App.instance().getAppViewModelProvider().get(LoginVM.class);
        login.loginEm(me);
        // Conversations can only be saved and counted once the chat log-in reports success.
        waitFor(() -> Integer.valueOf(LoginVM.IM_LOG_SUCCESS).equals(login.getEmLoginSate().getValue()));
        // Saving one message to a peer makes exactly one conversation to clear or keep.
        EMClient.getInstance().chatManager().saveMessage(EMMessage.createTxtSendMessage("hello", peer("old1")));
        ActivityController<ImSettingActivity> screen = Robolectric.buildActivity(ImSettingActivity.class,
                new Intent(app, ImSettingActivity.class)).setup();
        screen.get().findViewById(R.id.hv_clear_data).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText days = dialog.findViewById(R.id.et_input_nickname);
        assertEquals("7", days.getText().toString());
        // 31 is one over the allowed range of 1 to 30, so it is refused and the default stays.
        days.setText("31");
        dialog.findViewById(R.id.btn_confire).performClick();
        waitFor(() -> app.getString(R.string.input_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(7, AppConfig.getInstance().getClearDataDuration());
        days.setText("3");
        dialog.findViewById(R.id.btn_confire).performClick();
        waitFor(() -> texts(screen.get().getWindow().getDecorView()).contains("3 Days"));

        // Milliseconds in one day.
        long day = 86_400_000L;
        screen.pause().stop();
        // The app is made to look as if it was last opened 2 days ago, which is under the chosen
        // 3, so nothing is cleared.
        AppConfig.getInstance().setAppOpenTime(System.currentTimeMillis() - 2 * day);
        screen.restart().resume();
        assertEquals(1, EMClient.getInstance().chatManager().getAllConversations().size());

        screen.pause().stop();
        // 4 days is over the chosen 3, so coming back to the foreground clears the chats, which
        // happens after resume returns and is therefore waited for.
        AppConfig.getInstance().setAppOpenTime(System.currentTimeMillis() - 4 * day);
        screen.restart().resume();
        waitFor(() -> EMClient.getInstance().chatManager().getAllConversations().isEmpty());
    }
}
