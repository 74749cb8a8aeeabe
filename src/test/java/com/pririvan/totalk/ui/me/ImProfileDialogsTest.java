/*
 * Tests each profile row of ImSettingActivity through its dialog. Each test opens a fresh screen,
 * taps a row, fills and confirms the dialog that appears, then checks the chat service's user
 * attributes, AppConfig or the backend's chart table. It ends on the row's text. signInAndSync
 * runs first in most tests, so the profile sync that log-in starts cannot overwrite what a test
 * then sets. The last test plays a second device by logging out and in again, once with a remote
 * profile and once with a local birthday.
 */
package com.pririvan.totalk.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMUserInfo;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.ChatTestBase;
import com.pririvan.totalk.chat.common.repositories.IMRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * The IM profile rows of the settings screen: nickname, gender, birthday and OpenAI key, each from
 * its row through its dialog to the chat service's user attributes and back to what the screen
 * shows; at log-in on a new device the profile comes back from the chat service, while a birthday
 * set on this device wins.
 */
public class ImProfileDialogsTest extends ChatTestBase {

    private ImSettingActivity open() {
        // A new activity each time, so the row text comes from stored state rather than from the
        // screen that made the change.
        return Robolectric.buildActivity(ImSettingActivity.class, new Intent(app, ImSettingActivity.class)).setup().get();
    }

    private static String row(ImSettingActivity screen, int id) {
        // All texts under the row are joined with "|", so contains checks match any label or value
        // in it.
        return String.join("|", texts(screen.findViewById(id)));
    }

    private static Dialog tapForDialog(ImSettingActivity screen, int id) {
        // The dialog showing before the tap is remembered, so the wait only ends on a newly shown
        // one and never returns a stale dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(id).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Signs in to the chat and waits until the log-in's own profile sync has ended (its number fetch). */
    private String signInAndSync() throws Exception {
        // Only requests served after this count matter, so an earlier sync's number fetch cannot
        // end the wait.
        int served = backend.store().served().size();
        String me = signInToChat();
        waitFor(() -> backend.store().served().subList(served, backend.store().served().size()).contains("/account/fetchCallerMobileNo"));
        return me;
    }

    @Test
    public void aNicknameSetInItsDialogIsKeptInTheChatProfileAndShownWhenTheScreenOpensAgain() throws Exception {
        String me = signInAndSync();
        ImSettingActivity screen = open();
        Dialog dialog = tapForDialog(screen, R.id.hv_im_nick_name);
        ((EditText) dialog.findViewById(R.id.et_input_nickname)).setText("Zed");
        dialog.findViewById(R.id.btn_confire).performClick();
        waitFor(() -> row(screen, R.id.hv_im_nick_name).contains("Zed"));
        // The nickname is stored encoded in the chat profile and is read back through getBase4Str.
        assertEquals("Zed", EaseUserUtils.getBase4Str(attributes(me).getNickname()));

        ImSettingActivity again = open();
        assertTrue(row(again, R.id.hv_im_nick_name).contains("Zed"));
        Dialog second = tapForDialog(again, R.id.hv_im_nick_name);
        // The dialog opens pre-filled with the stored nickname.
        assertEquals("Zed", ((EditText) second.findViewById(R.id.et_input_nickname)).getText().toString());
    }

    @Test
    public void aNicknameThatStartsWithOrHasTheAppsNameAsAWordIsRefused() throws Exception {
        String me = signInAndSync();
        ImSettingActivity screen = open();
        // The app's name as the first word or as a whole word anywhere is refused, in any letter
        // case.
        for (String refused : new String[]{"Totalk fan", "my totalk here", "my totalk"}) {
            Dialog dialog = tapForDialog(screen, R.id.hv_im_nick_name);
            ((EditText) dialog.findViewById(R.id.et_input_nickname)).setText(refused);
            ShadowToast.reset();
            dialog.findViewById(R.id.btn_confire).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // The first argument is the assertion message, so a failure names the nickname that
            // slipped through.
            assertEquals(refused, app.getString(R.string.input_error), ShadowToast.getTextOfLatestToast());
            // The back button closes the dialog so the next loop pass taps the row for a new one.
            dialog.findViewById(R.id.tv_back).performClick();
            waitFor(() -> !dialog.isShowing());
        }
        // None of the refused names reached the chat profile.
        assertNull(attributes(me).getNickname());

        Dialog dialog = tapForDialog(screen, R.id.hv_im_nick_name);
        ((EditText) dialog.findViewById(R.id.et_input_nickname)).setText("mytotalk");
        dialog.findViewById(R.id.btn_confire).performClick();
        waitFor(() -> row(screen, R.id.hv_im_nick_name).contains("mytotalk"));
        assertEquals("mytotalk", attributes(me).getNickname());
    }

    @Test
    public void aGenderPickedIsKeptInTheChatProfileAndTheChatIdsExtraOnTheBackend() throws Exception {
        String me = signInAndSync();
        // A chat id is set so the gender update also writes the chart record, keyed by account id,
        // with that id.
        AppConfig.getInstance().setImId("zed_chat");
        ImSettingActivity screen = open();
        // With no gender set, the row shows the keep-secret label.
        assertTrue(row(screen, R.id.hv_gender).contains(app.getString(R.string.keep_secret)));

        screen.findViewById(R.id.hv_gender).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the picker is female, which is stored as gender 2.
        shadowOf(picker).clickOnItem(2);
        waitFor(() -> row(screen, R.id.hv_gender).contains(app.getString(R.string.female)));
        assertEquals(2, attributes(me).getGender());
        waitFor(() -> {
            JSONObject chart = (JSONObject) backend.store().table("chart").get(AppConfig.getInstance().getAccountId());
            // The backend record exists before its extJson is filled, so the wait needs both.
            return chart != null && chart.getString("extJson") != null;
        });
        JSONObject chart = (JSONObject) backend.store().table("chart").get(AppConfig.getInstance().getAccountId());
        assertEquals("zed_chat", chart.getString("chartId"));
        // extJson holds an encoded JSON object in which gender is the string "2".
        assertEquals("2", JSONObject.parseObject(EaseUserUtils.getBase4Str(chart.getString("extJson"))).getString("gender"));
    }

    @Test
    public void aBirthdayPickedIsKeptInTheChatProfileAndOneTheChatServiceRefusesLeavesTheRowUnset() throws Exception {
        // Signed in to the app but not to the chat, so the profile update fails and nothing is
        // kept locally.
        signIn();
        ImSettingActivity offline = open();
        DatePickerDialog refused = (DatePickerDialog) tapForDialog(offline, R.id.hv_birthday);
        // The picker counts months from zero, so month index 2 is saved and shown as month 3, with
        // no zero padding.
        refused.updateDate(1990, 2, 7);
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.getString(R.string.request_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppConfig.getInstance().getBirthday());
        assertTrue(row(offline, R.id.hv_birthday).contains(app.getString(R.string.unset)));

        String me = signInAndSync();
        ImSettingActivity screen = open();
        DatePickerDialog picker = (DatePickerDialog) tapForDialog(screen, R.id.hv_birthday);
        picker.updateDate(1990, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> row(screen, R.id.hv_birthday).contains("1990-3-7"));
        assertEquals("1990-3-7", attributes(me).getBirth());
        // The birthday is kept both in the chat profile and in AppConfig.
        assertEquals("1990-3-7", AppConfig.getInstance().getBirthday());
    }

    @Test
    public void anOpenAiKeyEnteredMarksTheRowSetAndShowsMaskedWhenOpenedAgain() throws Exception {
        signInAndSync();
        ImSettingActivity screen = open();
        assertTrue(row(screen, R.id.hv_open_ai).contains(app.getString(R.string.unset)));
        Dialog dialog = tapForDialog(screen, R.id.hv_open_ai);
        ((EditText) dialog.findViewById(R.id.et_input_nickname)).setText("sk-abcdef123");
        dialog.findViewById(R.id.btn_confire).performClick();
        waitFor(() -> row(screen, R.id.hv_open_ai).contains(app.getString(R.string.has_been_set)));
        // The full key is kept in AppConfig, while the row only says it is set.
        assertEquals("sk-abcdef123", AppConfig.getInstance().getOpenAiKey());

        Dialog again = tapForDialog(screen, R.id.hv_open_ai);
        // On reopening, the first three and last three characters are shown, with stars between.
        assertEquals("sk-*****123", ((EditText) again.findViewById(R.id.et_input_nickname)).getText().toString());
    }

    @Test
    public void anOpenAiKeyConfirmedAgainWithoutRetypingIsKept() throws Exception {
        signInAndSync();
        AppConfig.getInstance().setOpenAiKey("sk-abcdef123");
        ImSettingActivity screen = open();
        Dialog dialog = tapForDialog(screen, R.id.hv_open_ai);
        // Confirming the masked text unchanged must not replace the stored key with the stars.
        dialog.findViewById(R.id.btn_confire).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("sk-abcdef123", AppConfig.getInstance().getOpenAiKey());
    }

    @Test
    public void aNewDeviceTakesTheProfileFromTheChatServiceAtLogInWhileABirthdaySetOnItWins() throws Exception {
        String me = signInAndSync();
        // The nickname is written encoded, as the app stores it.
        EMClient.getInstance().userInfoManager().updateOwnInfoByAttribute(EMUserInfo.EMUserInfoType.NICKNAME, EaseUserUtils.setBase4Str("Zoe"), null);
        EMClient.getInstance().userInfoManager().updateOwnInfoByAttribute(EMUserInfo.EMUserInfoType.GENDER, "1", null);
        EMClient.getInstance().userInfoManager().updateOwnInfoByAttribute(EMUserInfo.EMUserInfoType.BIRTH, "1985-6-1", null);
        // The remote attributes are set before logging out, so the next log-in has something to
        // pull.
        waitFor(() -> "1985-6-1".equals(attributes(me).getBirth()));
        EMClient.getInstance().logout(false);
        // The local gender differs from the remote one, so the log-in pull has to overwrite it.
        AppConfig.getInstance().setGender("0");
        new IMRepository().loginToIm(me);
        waitFor(() -> "1985-6-1".equals(AppConfig.getInstance().getBirthday()));
        ImSettingActivity screen = open();
        waitFor(() -> row(screen, R.id.hv_im_nick_name).contains("Zoe"));
        // Remote gender 1 is shown as male.
        assertTrue(row(screen, R.id.hv_gender).contains(app.getString(R.string.male)));
        assertTrue(row(screen, R.id.hv_birthday).contains("1985-6-1"));

        // A birthday now set on this device is sent to the chat service at the next log-in instead
        // of being overwritten.
        AppConfig.getInstance().setBirthday("2000-1-2");
        EMClient.getInstance().logout(false);
        new IMRepository().loginToIm(me);
        waitFor(() -> "2000-1-2".equals(attributes(me).getBirth()));
    }
}
