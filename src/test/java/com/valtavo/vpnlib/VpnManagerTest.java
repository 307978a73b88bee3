/*
 * Tests VpnManager with an OpenVPNService that opens no tunnel: it connects one second after start
 * when the profile has a line starting with "remote " and fails otherwise. setUp routes every
 * state and traffic callback into events and sets a notification config that reads its disabled
 * apps from a field. tearDown stops the VPN and pauses the shared singleton so the next test
 * starts clean. startVpn returns the service intent VpnManager started, and runEngine runs the
 * service with that intent and advances the looper one second so the connect or fail step fires.
 */
package com.valtavo.vpnlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.blinkt.openvpn.core.OpenVPNService;

@RunWith(RobolectricTestRunner.class)
public class VpnManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The manager is one shared instance, so listeners and state carry between tests unless setUp
     * and tearDown reset them.
     */
    private final VpnManager manager = VpnManager.getInstance();
    private final List<String> events = new ArrayList<>();
    /**
     * Read through the config at each start, so changing it between starts affects only later
     * intents.
     */
    private String[] disabledApps = {};

    @Before
    public void setUp() {
        manager.setStateListener(new VpnManager.OnVPNStateListener() {
            public void onConnected() { events.add("connected"); }
            public void onDisconnected() { events.add("disconnected"); }
            public void onConnectFailed() { events.add("failed"); }
        });
        // Traffic is recorded as "in/out" strings, so the tests compare the formatted sizes the
        // manager produces.
        manager.setTrafficListener((in, out) -> events.add(in + "/" + out));
        VpnManager.setConfig(new VpnNotifyConfig() {
            public Class<?> getActivity() { return Object.class; }
            public int getConnectedIcon() { return 1; }
            public int getNotConnectedIcon() { return 2; }
            public String[] getDisableAppList() { return disabledApps; }
        });
        manager.onResume(app);
    }

    @After
    public void tearDown() {
        manager.stopVpn(app, false);
        manager.onPause(app);
    }

    private Intent startVpn(String profile) {
        manager.startVpn(app, profile, "user", "pass");
        return shadowOf(app).getNextStartedService();
    }

    private void runEngine(Intent intent) {
        // Robolectric only records started services, so the service is built and started here with
        // the recorded intent.
        Robolectric.buildService(OpenVPNService.class, intent).create().startCommand(0, 0);
        idleFor(1);
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void remoteProfileConnectsThenReportsTrafficSinceConnect() {
        // Counters before connecting; the service takes these as its baseline, so later reports
        // are differences from them.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(500);
        runEngine(startVpn("client\nremote 10.0.0.1 1194\n"));
        // 12595 new bytes in and 512 out: 12595 / 1024 ≈ 12.30, formatted as 12.3 KB, while 512
        // stays under 1 KB and prints as bytes.
        ShadowTrafficStats.setTotalRxBytes(1000 + 12595);
        ShadowTrafficStats.setTotalTxBytes(500 + 512);
        // One more second runs the next byte-count tick; the first tick ran right at connect and
        // gave 0 B/0 B.
        idleFor(1);

        assertEquals(Arrays.asList("connected", "0 B/0 B", "12.3 KB/512 B"), events);
        // The defaults ("0 kb") differ from the expected values, so a match proves that the
        // manager saved the formatted totals.
        assertEquals("12.3 KB", Saver.readString(app, "traffic_in", "0 kb"));
        assertEquals("512 B", Saver.readString(app, "traffic_out", "0 kb"));
    }

    @Test
    public void profileWithoutRemoteFails() {
        // Without a remote line the service reports FAILED after its delay and clears its running
        // instance.
        runEngine(startVpn("client\ndev tun\n"));

        assertEquals(Arrays.asList("failed"), events);
        assertNull(OpenVPNService.getRunningService());
    }

    @Test
    public void stopWhileConnectedDisconnectsOnceAndLaterStopIsHarmless() {
        // The service checks only for the "remote " prefix, so this host name is never resolved.
        runEngine(startVpn("remote vpn.example 443\n"));
        // Drops the "connected" and first traffic events so that only what the stop causes is
        // checked.
        events.clear();

        manager.stopVpn(app, false);
        assertEquals(Arrays.asList("disconnected"), events);

        // A second stop after 3 s of looper time must add nothing: DISCONNECTED is reported only
        // while the service is active, and its shutdown removed the byte-count ticks.
        idleFor(3);
        manager.stopVpn(app, false);
        idleFor(2);
        assertEquals(Arrays.asList("disconnected"), events);
    }

    @Test
    public void startIntentCarriesDisabledAppsReadAtStart() {
        disabledApps = new String[]{"com.a"};
        // The service is never run here; only the two recorded start intents are compared.
        Intent first = startVpn("remote a 1\n");
        disabledApps = new String[]{"com.b", "com.c"};
        Intent second = startVpn("remote a 1\n");

        assertArrayEquals(new String[]{"com.a"}, first.getStringArrayExtra(OpenVPNService.EXTRA_DISABLED_APPS));
        assertArrayEquals(new String[]{"com.b", "com.c"},
                second.getStringArrayExtra(OpenVPNService.EXTRA_DISABLED_APPS));
        // The profile is passed through unchanged in the intent.
        assertEquals("remote a 1\n", second.getStringExtra(OpenVPNService.EXTRA_PROFILE));
    }
}
