/*
 * Robolectric tests of the main screen's connect flow, run against the real OpenVPNService. They
 * cover consent then connect with a report on disconnect, a failed connect, no saved country, and
 * reopening while the service runs. Each test saves a country from the bundled server data and
 * drives the connect button. The tests read its getStatus as 1 idle, 2 connecting and 3 connected.
 */
package com.valtavo.master.mvp.mainactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.feature.ServerData;
import com.android.model.Category;
import com.android.model.Country;
import com.android.view.ConnectButtonShadowView;
import com.valtavo.master.BindingAdapterKt;
import com.valtavo.master.mvp.report.ActivityReport;
import com.valtavo.master.mvp.splash.ActivitySplash;
import com.valtavo.master.mvp.vpnserver.ActivityVpnServer;
import com.valtavo.vpnlib.Saver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import de.blinkt.openvpn.core.OpenVPNService;
import ultra.vpnspeed.vpnproxy.unlimited.R;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The splash hands the VPN notification config (and the disabled apps) to VpnManager.
        Robolectric.buildActivity(ActivitySplash.class).create();
        // With prepare returning null, consent counts as granted unless a test sets an intent.
        ShadowVpnService.setPrepareResult(null);
    }

    /**
     * First country of the named category; the AssertionError names the category that was not
     * found.
     */
    private Country country(String category) {
        List<Category> categories = BindingAdapterKt.toListCategories(ServerData.getData(app), app);
        for (Category c : categories) {
            if (c.getName().equals(category)) return c.getListCountries().get(0);
        }
        throw new AssertionError(category);
    }

    private ConnectButtonShadowView button(ActivityBaseMain main) {
        return main.findViewById(R.id.main_btnConnect);
    }

    /**
     * Checks the next started service is OpenVPNService, then creates and starts it with that
     * intent so the engine's states reach VpnManager.
     */
    private OpenVPNService startEngine() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OpenVPNService.class.getName(), started.getComponent().getClassName());
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class, started).create().get();
        service.onStartCommand(started, 0, 0);
        return service;
    }

    @Test
    public void connectAsksPermissionThenConnectsAndDisconnectOpensReport() {
        // Excluded packages are stored as a JSON array; the same list is expected in the
        // disabled-apps extra.
        Saver.write(app, "notSelectedApp", "[\"com.example.mail\"]");
        ServerData.saveCountry(app, country("All"));
        // A non-null prepare intent makes the first click ask for consent.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        ActivityController<ActivityBaseMain> controller = Robolectric.buildActivity(ActivityBaseMain.class).setup();
        ActivityBaseMain main = controller.get();

        button(main).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        // 70 is VpnManager's consent request code; no service starts before consent.
        assertEquals(70, ask.requestCode);
        assertNull(shadowOf(app).peekNextStartedService());

        // Consent granted. The pause/resume pair also runs VpnManager.onResume, which re-registers
        // the engine listener.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(ask.intent, android.app.Activity.RESULT_OK, new Intent());
        controller.pause().resume();
        assertEquals(2, button(main).getStatus());
        Intent started = shadowOf(app).peekNextStartedService();
        // The profile sent to the engine is that of the saved server.
        assertTrue(started.getStringExtra(OpenVPNService.EXTRA_PROFILE).contains("remote 192.0.2.10"));
        assertEquals(Arrays.asList("com.example.mail"),
                Arrays.asList(started.getStringArrayExtra(OpenVPNService.EXTRA_DISABLED_APPS)));

        startEngine();
        // Three seconds of idle time let the engine's posted state updates and any screen delays
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(3, button(main).getStatus());
        assertTrue(Saver.readBoolean(app, "isConnected", false));
        TextView download = main.findViewById(R.id.main_tvDownload);
        TextView upload = main.findViewById(R.id.main_tvUpload);
        assertEquals(View.VISIBLE, download.getVisibility());
        // Texts are set directly so the report extras can be checked against known values.
        download.setText("7 KB");
        upload.setText("3 KB");

        button(main).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second click disconnects. CONNECTED then DISCONNECTED fires onDisconnected, which
        // opens the report and clears the saved country.
        assertEquals(1, button(main).getStatus());
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityReport.class.getName(), report.getComponent().getClassName());
        assertEquals("United States", report.getStringExtra("country_name"));
        assertEquals("3 KB", report.getStringExtra("uploaded"));
        assertEquals("7 KB", report.getStringExtra("downloaded"));
        assertNull(ServerData.getCountry(app));
    }

    @Test
    public void failedConnectShowsAlertAndIdleButton() {
        // Here the engine ends in FAILED. That gives onConnectFailed, and the DISCONNECTED that
        // follows FAILED fires nothing, so no report opens.
        ServerData.saveCountry(app, country("Singapore"));
        ActivityBaseMain main = Robolectric.buildActivity(ActivityBaseMain.class).setup().get();
        button(main).performClick();
        startEngine();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(1, button(main).getStatus());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertEquals(app.getString(R.string.alert_connect_failed), shadowOf(alert).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void noCountryOpensServerListWhoseChoiceConnects() {
        // With no saved country, the click opens the server list for a result instead of
        // connecting.
        ActivityBaseMain main = Robolectric.buildActivity(ActivityBaseMain.class).setup().get();
        button(main).performClick();
        ShadowActivity.IntentForResult list = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityVpnServer.class.getName(), list.intent.getComponent().getClassName());

        // The choice is taken from the saved country, since the result carries no data.
        ServerData.saveCountry(app, country("United Kingdom"));
        shadowOf(main).receiveResult(list.intent, android.app.Activity.RESULT_OK, null);
        // The result alone starts connecting; no second click is needed.
        assertEquals(2, button(main).getStatus());
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(started.getStringExtra(OpenVPNService.EXTRA_PROFILE).contains("remote 198.51.100.20"));
        assertEquals("vpnuser", started.getStringExtra(OpenVPNService.EXTRA_USERNAME));
    }

    @Test
    public void reopenedWhileConnectedShowsConnected() {
        ServerData.saveCountry(app, country("All"));
        // Both the saved flag and a running OpenVPNService entry are set before the screen opens.
        Saver.write(app, "isConnected", true);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, OpenVPNService.class);
        ActivityManager am = app.getSystemService(ActivityManager.class);
        shadowOf(am).setServices(Arrays.asList(info));

        ActivityBaseMain main = Robolectric.buildActivity(ActivityBaseMain.class).setup().get();
        // The screen opens as connected and hides the country picker.
        assertEquals(3, button(main).getStatus());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_cvSelectCountry).getVisibility());
    }
}
