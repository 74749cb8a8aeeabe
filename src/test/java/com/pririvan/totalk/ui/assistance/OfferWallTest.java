package com.pririvan.totalk.ui.assistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.veldavex.sdk.ui.activity.VeldaVexWallActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import standin.persona.PersonalyServer;

/** The offer-wall screen's Persona.ly and VeldaVex tiles open their walls. */
public class OfferWallTest extends AppTestBase {

    @Test
    public void personaTileOpensTheOfferWallPage() {
        String accountId = Screens.signIn(app);
        OfferWallActivity screen = Robolectric.buildActivity(OfferWallActivity.class,
                new Intent(app, OfferWallActivity.class)).setup().get();
        screen.findViewById(R.id.persona_img).performClick();

        // The app's own app-open screen may start first; the wall is the one the SDK starts.
        Intent[] started = new Intent[1];
        Screens.until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(ly.persona.sdk.OfferWallActivity.class.getName()));
        ly.persona.sdk.OfferWallActivity wall = Robolectric.buildActivity(
                ly.persona.sdk.OfferWallActivity.class, started[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(webView(wall.getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(url, url.startsWith(PersonalyServer.start().url() + "/androidwidget/"));
        assertTrue(url, url.contains("pub_click_id=" + accountId));
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void veldaVexTileOpensItsWall() {
        Screens.signIn(app);
        OfferWallActivity screen = Robolectric.buildActivity(OfferWallActivity.class,
                new Intent(app, OfferWallActivity.class)).setup().get();
        screen.findViewById(R.id.veldavex_img).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(VeldaVexWallActivity.class.getName(), started.getComponent().getClassName());
        VeldaVexWallActivity wall = Robolectric.buildActivity(VeldaVexWallActivity.class, started).setup().get();
        assertEquals(app.getString(com.veldavex.sdk.R.string.veldavex_wall_no_offers),
                ((TextView) wall.findViewById(com.veldavex.sdk.R.id.veldavex_wall_message)).getText().toString());
    }
}
