package ly.persona.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pririvan.totalk.testing.AppTestBase;
import com.pririvan.totalk.testing.Await;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.callbacks.BaseCallbacks;
import ly.persona.sdk.model.SdkException;

import standin.persona.PersonalyServer;

public class AdSdkTest extends AppTestBase {

    /** Init's outcome as the callback reports it: "ok" or the failure's code and message. */
    private String init(String appId) throws InterruptedException {
        final List<String> outcome = new ArrayList<>();
        AdSdk.initWithCallback(app, appId, new AdSdk.InitCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                outcome.add(((SdkException) throwable).getErrorCode() + " " + throwable.getMessage());
            }

            @Override
            public void onSuccess() {
                outcome.add("ok");
            }
        });
        for (int i = 0; i < 250 && outcome.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, outcome.size());
        return outcome.get(0);
    }

    @Test
    public void initOpensTheSessionOnceAndOnlyForAnApp() throws InterruptedException {
        // The server opens no session without an app id: init fails and may be tried again.
        assertTrue(init("").contains("Token is empty"));
        assertFalse(AdSdk.isInitialized());
        // the server's refusal (an error status) is reported back to it; the session it opens is not
        List<String> reports = PersonalyServer.start().errorReports();
        String report = Await.until(() -> reports.isEmpty() ? null : reports.get(0));
        assertTrue(report, report.contains("\"code\":400") && report.contains("appid is required"));

        assertEquals("ok", init("app-hash"));
        assertTrue(AdSdk.isReady());

        assertTrue(init("app-hash").startsWith("101 "));
        assertEquals(1, reports.size());
    }

    @Test
    public void disposingAnAdWhoseErrorIsStillPostedDoesNotCrash() {
        AppWallAd wall = AppWallAd.getInstance("wall-1").setCallback(new BaseCallbacks());
        wall.load();
        // refused at once (still loading, or the SDK not initialized); the error is posted
        wall.load();
        AppWallAd.dispose("wall-1");
        Await.idle();
    }

    @Test
    public void unzipMakesTheFolderOfAFileListedWithoutIt() throws Exception {
        // an archive may list img/logo.png with no entry for img/ itself
        File dir = Files.createTempDirectory("assets").toFile();
        File zip = new File(dir, "assets.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("img/logo.png"));
            out.write("png".getBytes());
        }
        ZipUtils.unzip(zip.getPath(), new File(dir, "out").getPath());
        assertTrue(new File(dir, "out/img/logo.png").isFile());
    }
}
