/*
 * Robolectric tests of the session report screen. It shows country, upload, download and duration
 * from its intent extras behind labels. Its menu opens app selection and the speed test, and home
 * finishes it. The other tests check the rate prompt counted under rate_count: it shows on every
 * third open, stops after a positive answer, and stops once the count reaches a limit.
 */
package com.valtavo.master.mvp.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valtavo.master.mvp.appuser.ActivityAppUse;
import com.valtavo.master.mvp.speedtest.speedtestconponent.Ui;
import com.valtavo.vpnlib.Saver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ultra.vpnspeed.vpnproxy.unlimited.R;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new report activity. The preferences persist within a test, so every open
     * counts toward rate_count.
     */
    private ActivityReport open() {
        Intent intent = new Intent(app, ActivityReport.class)
                .putExtra("country_name", "Germany").putExtra("uploaded", "3.0 KB")
                .putExtra("downloaded", "7.5 KB").putExtra("duration", "00h 01m 05s");
        return Robolectric.buildActivity(ActivityReport.class, intent).setup().get();
    }

    private String text(ActivityReport report, int id) {
        return ((TextView) report.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSessionAndOpensItsMenuScreens() {
        ActivityReport report = open();
        assertEquals("Country: Germany", text(report, R.id.report_tvCountry));
        assertEquals("Uploaded: 3.0 KB", text(report, R.id.report_tvUpload));
        assertEquals("Downloaded: 7.5 KB", text(report, R.id.report_tvDownload));
        assertEquals("Duration: 00h 01m 05s", text(report, R.id.report_tvDuration));

        shadowOf(report).clickMenuItem(1);
        assertEquals(ActivityAppUse.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
        shadowOf(report).clickMenuItem(2);
        assertEquals(Ui.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
        shadowOf(report).clickMenuItem(android.R.id.home);
        assertTrue(report.isFinishing());
    }

    @Test
    public void ratePromptShowsEveryThirdOpenUntilRated() {
        open();
        open();
        // The first two opens show no prompt; the third does.
        assertNull(ShadowDialog.getLatestDialog());
        open();
        MaterialDialog rate = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.getActionButton(DialogAction.POSITIVE).performClick();

        // Clears the recorded latest dialog so the check below sees only new ones.
        ShadowDialog.reset();
        for (int i = 0; i < 3; i++) open();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void ratePromptStopsAfterTenCalls() {
        // Starting at 8, the next open shows a prompt. Three more opens then show none, and the
        // count never goes above 9.
        Saver.write(app, "rate_count", 8);
        open();
        Dialog ninth = ShadowDialog.getLatestDialog();
        assertTrue(ninth.isShowing());
        ninth.dismiss();
        ShadowDialog.reset();
        for (int i = 0; i < 3; i++) open();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(Saver.readInt(app, "rate_count", 0) > 9);
    }
}
