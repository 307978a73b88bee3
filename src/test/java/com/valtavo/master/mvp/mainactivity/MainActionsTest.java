/*
 * Robolectric test that the main screen's menu items and header icons each launch the right thing:
 * app selection, speed test, a contact email chooser, a share chooser with the store link, the
 * policy dialog, and the rate dialog. The rate dialog's positive button opens the store and saves
 * a rate count of -1.
 */
package com.valtavo.master.mvp.mainactivity;

import static org.junit.Assert.assertEquals;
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
public class MainActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Fails unless the next started activity is a chooser, and returns the intent wrapped inside
     * it.
     */
    private Intent chosen(ActivityBaseMain main) {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void menuAndIconsDoTheirJobs() {
        ActivityBaseMain main = Robolectric.buildActivity(ActivityBaseMain.class).setup().get();

        // Menu items are clicked by raw ids 1 and 2.
        shadowOf(main).clickMenuItem(1);
        assertEquals(ActivityAppUse.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(2);
        assertEquals(Ui.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.menu_contact).performClick();
        Intent mail = chosen(main);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto URI the scheme-specific part is the bare address.
        assertEquals("contact@app.example", mail.getData().getSchemeSpecificPart());

        main.findViewById(R.id.menu_share).performClick();
        Intent share = chosen(main);
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                share.getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.menu_policy).performClick();
        // The policy opens as a dialog whose message view holds the policy string.
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy.isShowing());
        assertEquals(app.getString(R.string.policy_text),
                ((TextView) policy.findViewById(android.R.id.message)).getText().toString());

        main.findViewById(R.id.menu_rate).performClick();
        MaterialDialog rate = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.getActionButton(DialogAction.POSITIVE).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // -1 is what a positive rate answer stores; ReportTest shows no prompt follows it.
        assertEquals(-1, Saver.readInt(app, "rate_count", 0));
    }
}
