package com.pririvan.totalk.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.cfg.CardBonusConfig;
import com.pririvan.totalk.testing.DeviceTestBase;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Background reports through WorkManager: the first-open report that LauncherActivity starts
 * reaches the backend (/referrer/v1/fo) and, once accepted, ends its periodic work; a scratched
 * card's report (/game/scratchCard/scratched) stays pending until it reaches the backend.
 */
public class ReportWorkersTest extends DeviceTestBase {

    @Test
    public void firstOpenReportIsSentOnceAndItsWorkEnds() throws Exception {
        FoReportWorker.start();
        // due now, for the first period
        runEnqueued("FoReportWorker");
        Map<String, Object> reports = backend.store().table("referrer");
        String payload = until(() -> {
            for (Map.Entry<String, Object> each : reports.entrySet()) {
                if (each.getKey().startsWith("fo/")) {
                    return (String) each.getValue();
                }
            }
            return null;
        });
        JSONObject report = JSON.parseObject(payload);
        assertEquals("android", report.getString("platform"));
        until(() -> works("FoReportWorker").get(0).getState() == WorkInfo.State.CANCELLED ? true : null);
    }

    @Test
    public void aScratchedCardStaysPendingUntilItsReportReachesTheBackend() throws Exception {
        signIn("scratch7");
        JSONObject card = new JSONObject();
        card.put("productId", "product-1");
        backend.store().table("scratchCard").put("card-7", card);
        // The backend can't be reached when the card is scratched.
        SharedPreferences settings = app.getSharedPreferences("app_config", Context.MODE_PRIVATE);
        settings.edit().putString("app_domain", "http://127.0.0.1:9").commit();
        ScratchReportWorker.start("card-7", "product-1");
        runEnqueued("ScratchReportWorker");
        until(() -> finished("ScratchReportWorker") == 1 ? true : null);
        assertEquals(Collections.singletonList("card-7"), CardBonusConfig.getInstance().getCardIds());
        assertFalse(card.getBooleanValue("scratched"));

        // The next opening of the scratch screens sends it again.
        settings.edit().putString("app_domain", backend.url()).commit();
        ScratchReportWorker.start();
        runEnqueued("ScratchReportWorker");
        until(() -> card.getBooleanValue("scratched") ? true : null);
        until(() -> CardBonusConfig.getInstance().getCardIds().isEmpty() ? true : null);
    }

    /** Starts the tag's enqueued work, as the platform's job service does when it is due. */
    private void runEnqueued(String tag) {
        for (WorkInfo work : until(() -> works(tag).stream().anyMatch(w -> w.getState() == WorkInfo.State.ENQUEUED) ? works(tag) : null)) {
            if (work.getState() == WorkInfo.State.ENQUEUED) {
                WorkManagerImpl.getInstance(app).startWork(work.getId().toString());
            }
        }
    }

    private int finished(String tag) {
        int done = 0;
        for (WorkInfo work : works(tag)) {
            done += work.getState().isFinished() ? 1 : 0;
        }
        return done;
    }

    private List<WorkInfo> works(String tag) {
        try {
            return WorkManager.getInstance(app).getWorkInfosByTag(tag).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
