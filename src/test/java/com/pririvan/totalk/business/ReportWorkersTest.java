package com.pririvan.totalk.business;

import static org.junit.Assert.assertEquals;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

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
        until(() -> {
            try {
                List<WorkInfo> works = WorkManager.getInstance(app).getWorkInfosByTag("FoReportWorker").get();
                return !works.isEmpty() && works.get(0).getState() == WorkInfo.State.CANCELLED ? true : null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
