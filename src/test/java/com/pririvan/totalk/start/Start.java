/*
 * Walks the app from its launcher as a new user would and records what each screen shows. start
 * finds the manifest's launcher activity, then handles at most two screens. For each one, open
 * builds the activity, and answerAndWait accepts dialogs and permission requests until the
 * activity starts another one. show then prints the visible text and writes a PNG. answerAndWait
 * is static so that StartJobTest can reuse it.
 */
package com.pririvan.totalk.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririvan.totalk.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: with the stand-in servers up and the settings pointing at them, it launches the
 * manifest's LAUNCHER activity as a new user would (agreeing to the notice, granting the
 * permissions asked for), follows it to the screen it opens next, and prints each screen's
 * visible text and writes a PNG of it under target/start/.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    /**
     * Wall-clock limit for one screen in answerAndWait; the looper clock it moves is separate, 500
     * ms each pass.
     */
    private static final long WAIT_MS = 15000;

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        // With several launcher activities, the first one returned is used; with none, get(0)
        // throws.
        Intent intent = new Intent(launch).setClassName(app, launchers.get(0).activityInfo.name);
        // Screen 1 is the launcher and screen 2 is what it started; a null intent from
        // answerAndWait ends the walk early.
        for (int screen = 1; screen <= 2 && intent != null; screen++) {
            Activity activity = open(intent);
            // Answering comes before show, so the capture holds the screen after its dialogs and
            // permission prompts.
            Intent next = answerAndWait(app, activity);
            show(screen, activity);
            intent = next;
        }
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) throws ClassNotFoundException {
        System.out.println("== opening " + intent);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    /**
     * Answers as a new user would (agree to a notice, grant asked permissions) and waits until
     * the screen starts another one, or the time is up.
     */
    static Intent answerAndWait(Application app, Activity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        Object answered = null;
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            // idleFor moves the main looper's clock 500 ms on each pass, so delayed posts come due
            // without waiting in real time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing androidx AlertDialog is answered, by its positive button; the latest
            // dialog stays latest after it closes, so isShowing keeps it from being clicked again.
            if (dialog instanceof androidx.appcompat.app.AlertDialog && dialog.isShowing()) {
                printText("dialog", dialog.getWindow().getDecorView());
                ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            }
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            // The same request object is answered once; a new request replaces it and gets
            // answered in turn.
            if (request != null && request != answered) {
                answered = request;
                // Permissions are granted in the shadow first so later checks see them, then the
                // activity gets an all-granted result as the system would deliver it.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            Intent next = shadow.getNextStartedActivity();
            // A permission request is itself recorded as a started activity, so it is skipped and
            // only a real next screen ends the wait.
            if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) return next;
            Thread.sleep(50);
        }
        return null;
    }

    private void show(int screen, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // For example, screen 2 of LoginActivity gives 2-LoginActivity, used both in the printout
        // and as the PNG's name.
        String name = screen + "-" + activity.getClass().getSimpleName();
        System.out.println("== screen " + name);
        printText(name, root);
        File dir = new File("target/start");
        dir.mkdirs();
        // createBitmap rejects a zero size, so a view that was never measured still yields a 1 by
        // 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printText(String where, View view) {
        // An invisible or gone view hides its whole subtree, so none of it is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + where + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printText(where, group.getChildAt(i));
        }
    }
}
