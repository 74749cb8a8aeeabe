package com.pririvan.totalk.receiver;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pririvan.totalk.testing.DeviceTestBase;
import com.pririvan.totalk.ui.me.MyRecordListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A change of the system language reaches the manifest's LanguageReceiver, which closes every
 * open screen so that they come back in the new language.
 */
public class LanguageReceiverTest extends DeviceTestBase {

    @Test
    public void aLanguageChangeClosesTheOpenScreens() {
        signIn("lang1");
        ActivityController<MyRecordListActivity> screen = Robolectric.buildActivity(MyRecordListActivity.class,
                new Intent(app, MyRecordListActivity.class)).setup();
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }
}
