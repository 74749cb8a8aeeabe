package com.pririvan.totalk.business;

import static org.junit.Assert.assertEquals;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pririvan.totalk.testing.DeviceTestBase;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/**
 * Background reports through WorkManager: the first-open report that LauncherActivity starts
 * reaches the backend (/referrer/v1/fo) and, once accepted, ends its periodic work.
 */
public class ReportWorkersTest extends DeviceTestBase {

    @Test
    public void firstOpenReportIsSentOnceAndItsWorkEnds() throws Exception {
        FoReportWorker.start();
        // The platform's job service starts the scheduled work when it is due (now, for the first
        // period), as SystemJobService does.
        WorkInfo scheduled = until(() -> works().isEmpty() ? null : works().get(0));
        WorkManagerImpl.getInstance(app).startWork(scheduled.getId().toString());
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
        until(() -> works().get(0).getState() == WorkInfo.State.CANCELLED ? true : null);
    }

    private List<WorkInfo> works() {
        try {
            return WorkManager.getInstance(app).getWorkInfosByTag("FoReportWorker").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
