package com.pririvan.totalk.ui.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.FrameLayout;

import com.pririvan.tkmob.AdServerTestBase;
import com.pririvan.totalk.R;
import com.pririvan.totalk.testing.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The native-ad screen (opened from the "native" chat row) with no native ad loaded shows the house
 * ad; tapping its image checks the account's activities and goes to the free-points club.
 */
public class NativeAdActivityTest extends AdServerTestBase {

    @Test
    public void withoutANativeAdTheHouseAdLeadsToTheFreePointsClub() {
        signInWithBackendAccount();
        NativeAdActivity screen = Robolectric.buildActivity(NativeAdActivity.class,
                new Intent(app, NativeAdActivity.class)).setup().get();

        FrameLayout adLayout = screen.findViewById(R.id.ad_layout);
        assertEquals(1, adLayout.getChildCount());
        assertNotNull(adLayout.findViewById(R.id.ad_action));
        adLayout.findViewById(R.id.ad_img).performClick();
        Screens.until(screen::isFinishing);
    }
}
