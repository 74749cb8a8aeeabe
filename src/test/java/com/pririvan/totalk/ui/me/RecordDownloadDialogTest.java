/*
 * Builds the dialog on a plain Activity under a bare Application, so no app startup runs.
 * Confirmations are counted through the callback passed as the last constructor argument. label
 * builds a fresh dialog for each fee pair and reads its amount text without showing it.
 */
package com.pririvan.totalk.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.pririvan.totalk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The call-recording download dialog: its fee label lists only the fees above zero, and only OK
 * goes on to the download.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordDownloadDialogTest {

    private Activity activity;
    /**
     * JUnit makes a new instance for each test, so this count starts at 0 in each.
     */
    private int confirmed;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
    }

    private String label(String dctFee, String ptFee) {
        RecordDownloadDialog dialog = new RecordDownloadDialog(activity, dctFee, ptFee, () -> confirmed++);
        return ((TextView) dialog.findViewById(R.id.dialog_record_download_amount_tv)).getText().toString();
    }

    @Test
    public void feeLabelNamesOnlyTheFeesAboveZero() {
        assertEquals("1.5 DCT + 2 PT", label("1.5", "2"));
        assertEquals("2 PT", label("0", "2"));
        // A PT fee written "0.00" is left out just like "0".
        assertEquals("1 DCT", label("1", "0.00"));
        // With no fee above zero the label is empty.
        assertEquals("", label("0", "0"));
    }

    @Test
    public void onlyOkGoesOnToTheDownload() {
        RecordDownloadDialog dialog = new RecordDownloadDialog(activity, "1", "0", () -> confirmed++);
        dialog.show();
        // Close dismisses the dialog without running the callback.
        dialog.findViewById(R.id.dialog_record_download_close_layout).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, confirmed);

        // The same dialog can be shown again after being closed.
        dialog.show();
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, confirmed);
    }
}
