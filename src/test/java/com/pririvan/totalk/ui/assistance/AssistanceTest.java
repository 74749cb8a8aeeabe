/*
 * Runs the clipboard-spread path. A friend's spread is created through the backend's HTTP
 * endpoint, the signed-in helper is made a VIP for an hour, and the spread's text is put on the
 * clipboard before MainActivity is built. After the main looper runs four seconds the assistance
 * dialog appears. When its button's tag reads "2" the test taps it, and the backend's spread
 * record must then reach 20 points with one helper.
 */
package com.pririvan.totalk.ui.assistance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.main.MainActivity;

import java.time.Duration;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AssistanceTest extends AppTestBase {

    /**
     * A friend's shared spread text on the clipboard: opening the app offers to help, and a VIP
     * helper's help, which needs no ad, adds its points to the friend's spread.
     */
    @Test
    public void clipboardSpreadTextIsHelped() throws Exception {
        JSONObject spread;
        // try-with-resources closes the response once its body has been read.
        try (Response created = new OkHttpClient().newCall(new Request.Builder()
                .url(backend.url() + "/activity/spread/create")
                .post(new FormBody.Builder().add("accountId", "friend1").build()).build()).execute()) {
            // The created spread sits under "result", with the "id" and "text" used below.
            spread = JSONObject.parseObject(created.body().string()).getJSONObject("result");
        }
        String helper = Screens.signIn(app);
        // The vip table maps an account id to an expiry in milliseconds; adding 3,600,000 ms makes
        // it one hour from now.
        backend.store().table("vip").put(helper, System.currentTimeMillis() + 3_600_000L);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("spread", spread.getString("text")));

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup().get();
        // The main looper's clock moves 4 seconds, so work delayed during setup runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Screens.until(() -> Screens.fragment(main.getSupportFragmentManager(), AssistanceDialogFragment.class) != null);
        AssistanceDialogFragment dialog = Screens.fragment(main.getSupportFragmentManager(), AssistanceDialogFragment.class);
        // The test taps only after the button's tag has become "2".
        Screens.until(() -> "2".equals(dialog.getDialog().findViewById(R.id.assistance_btn_layout).getTag()));
        dialog.getDialog().findViewById(R.id.assistance_btn_layout).performClick();

        // held is the record kept in the backend store, so the poll below sees its later changes.
        JSONObject held = (JSONObject) backend.store().table("spread").get(spread.getString("id"));
        // One helper's help brings the spread to 20 points.
        Screens.until(() -> "20".equals(held.getString("currentPoint")));
        assertEquals(1, held.getJSONArray("helpers").size());
    }
}
