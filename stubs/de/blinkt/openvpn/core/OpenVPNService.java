/*
 * Stand-in for the ics-openvpn engine's service (de.blinkt.openvpn). No package registry serves
 * that engine and a tunnel needs a device, so this opens NO tunnel. It takes the profile from the
 * start intent and reports states through VpnStatus: a profile with a "remote " line connects, one
 * without fails. While connected it reports the device's traffic since connecting (TrafficStats).
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;

public class OpenVPNService extends VpnService {
    public static final String EXTRA_PROFILE = "de.blinkt.openvpn.PROFILE";
    public static final String EXTRA_USERNAME = "de.blinkt.openvpn.USERNAME";
    public static final String EXTRA_PASSWORD = "de.blinkt.openvpn.PASSWORD";
    public static final String EXTRA_CONNECTED_ICON = "de.blinkt.openvpn.CONNECTED_ICON";
    public static final String EXTRA_NOT_CONNECTED_ICON = "de.blinkt.openvpn.NOT_CONNECTED_ICON";
    /** Class name of the screen the VPN notification opens. */
    public static final String EXTRA_ACTIVITY_CLASS = "de.blinkt.openvpn.ACTIVITY_CLASS";
    /** String[] of packages kept out of the tunnel. */
    public static final String EXTRA_DISABLED_APPS = "de.blinkt.openvpn.DISABLED_APPS";

    private static final String TAG = "OpenVPNService";
    private static final long CONNECT_DELAY_MS = 1000;
    private static final long BYTE_COUNT_INTERVAL_MS = 1000;

    private static OpenVPNService running;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean active;
    private long rxAtConnect;
    private long txAtConnect;

    private final Runnable byteCount = new Runnable() {
        @Override
        public void run() {
            VpnStatus.updateByteCount(
                    Math.max(0, total(TrafficStats.getTotalRxBytes()) - rxAtConnect),
                    Math.max(0, total(TrafficStats.getTotalTxBytes()) - txAtConnect));
            handler.postDelayed(this, BYTE_COUNT_INTERVAL_MS);
        }
    };

    /** The service while it runs, else null. */
    public static OpenVPNService getRunningService() {
        return running;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = this;
        handler.removeCallbacksAndMessages(null);
        String profile = intent == null ? null : intent.getStringExtra(EXTRA_PROFILE);
        String[] disabledApps = intent == null ? null : intent.getStringArrayExtra(EXTRA_DISABLED_APPS);
        Log.d(TAG, "start, apps kept out: " + Arrays.toString(disabledApps));
        active = true;
        VpnStatus.updateState(VpnStatus.CONNECTING);
        handler.postDelayed(hasRemote(profile) ? this::connected : this::failed, CONNECT_DELAY_MS);
        return START_NOT_STICKY;
    }

    /** Disconnects and ends the service. replaceConnection: a new connection takes this one's place. */
    public void stopVpn(boolean replaceConnection) {
        Log.d(TAG, "stop, replaceConnection: " + replaceConnection);
        shutdown();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        shutdown();
        super.onDestroy();
    }

    private static boolean hasRemote(String profile) {
        if (profile == null) {
            return false;
        }
        for (String line : profile.split("\n")) {
            if (line.trim().startsWith("remote ")) {
                return true;
            }
        }
        return false;
    }

    private static long total(long bytes) {
        return Math.max(0, bytes);
    }

    private void connected() {
        rxAtConnect = total(TrafficStats.getTotalRxBytes());
        txAtConnect = total(TrafficStats.getTotalTxBytes());
        VpnStatus.updateState(VpnStatus.CONNECTED);
        byteCount.run();
    }

    private void failed() {
        active = false;
        VpnStatus.updateState(VpnStatus.FAILED);
        shutdown();
        stopSelf();
    }

    private void shutdown() {
        handler.removeCallbacksAndMessages(null);
        if (running == this) {
            running = null;
        }
        if (active) {
            active = false;
            VpnStatus.updateState(VpnStatus.DISCONNECTED);
        }
    }
}
