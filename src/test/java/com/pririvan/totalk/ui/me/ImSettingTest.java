package com.pririvan.totalk.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMUserInfo;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.pririvan.totalk.R;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.ChatTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The IM profile screen: a new chat id is kept by the backend and in the chat profile's
 * signature, and the row shows it; an id under five characters or one another account holds is
 * refused.
 */
public class ImSettingTest extends ChatTestBase {

    private ImSettingActivity openAndSetChatId(String chatId) {
        ImSettingActivity activity = Robolectric.buildActivity(ImSettingActivity.class,
                new Intent(app, ImSettingActivity.class)).setup().get();
        activity.findViewById(R.id.hv_username).performClick();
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

        JSONObject chart = (JSONObject) backend.store().table("chart").get(AppConfig.getInstance().getAccountId());
        assertEquals("carol_99", chart.getString("chartId"));
        AtomicReference<Map<String, EMUserInfo>> info = new AtomicReference<>();
        EMClient.getInstance().userInfoManager().fetchUserInfoByUserId(new String[]{me}, new callback.ImValueCallBack<Map<String, EMUserInfo>>() {
            @Override
            public void onSuccess(Map<String, EMUserInfo> value) {
                info.set(value);
            }

            @Override
            public void onError(int error, String errorMsg) {
            }
        });
        waitFor(() -> info.get() != null && info.get().get(me).getSignature() != null);
        assertTrue(EaseUserUtils.getBase4Str(info.get().get(me).getSignature()).contains("carol_99"));
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("carol_99"));
    }

    @Test
    public void aShortChatIdOrOneAnotherAccountHoldsIsRefused() throws Exception {
        otherAccount("taken_id", "5550303", "Dave");
        signInToChat();
        int served = backend.store().served().size();
        openAndSetChatId("abcd");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.input_error), ShadowToast.getTextOfLatestToast());
        assertFalse(backend.store().served().subList(served, backend.store().served().size()).contains("/account/chart/updateOrInsert"));

        openAndSetChatId("taken_id");
        waitFor(() -> "The chat id is taken".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppConfig.getInstance().getImId() == null || AppConfig.getInstance().getImId().isEmpty());
    }
}
