/*
 * Checks the hand-off between MainActivity and RequestPermissionsActivity. With the basic
 * permissions denied, the main screen starts the permission screen and finishes. The test then
 * feeds that screen three answers to its own last request, reusing its request code and permission
 * names: an empty result, an all-denied result and an all-granted result. Only the last one starts
 * MainActivity again and finishes the permission screen.
 */
package com.pririvan.totalk.ui.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Screens;
import com.pririvan.totalk.ui.main.MainActivity;
import com.pririvan.totalk.util.PermissionRequest;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class RequestPermissionsTest extends AppTestBase {

    /**
     * The main screen without the basic permissions hands over to the permission screen, which
     * asks for them: a refusal offers the settings, the grant goes back to the main screen.
     */
    @Test
    public void mainScreenAsksForPermissionsThenReturns() {
        Screens.signIn(app);
        // Denying the whole basic set makes the main screen's permission check fail on start.
        shadowOf(app).denyPermissions(PermissionRequest.BASIC_PERMISSIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup().get();
        Intent started = Screens.started(main, RequestPermissionsActivity.class);
        assertTrue(main.isFinishing());

        RequestPermissionsActivity ask = Robolectric.buildActivity(RequestPermissionsActivity.class, started).setup().get();
        // The request the permission screen made supplies the code and permission names that all
        // three replies reuse.
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        // An interrupted request (empty results) grants nothing: the main screen is not started.
        ask.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertNull(lastStarted(MainActivity.class));
        // One result per requested permission, all denied, so the arrays line up index by index.
        int[] refused = new int[request.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        // A full refusal shows an AlertDialog, which offers the settings.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // The permissions are granted on the application as well as reported in the callback, so
        // any check of the held permissions agrees with the result.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        Intent back = Screens.started(ask, MainActivity.class);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The permission screen closes once it has handed back to the main screen.
        assertTrue(ask.isFinishing());
    }
}
