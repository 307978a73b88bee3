/*
 * A single shared instance wraps the OpenVPN engine. It checks and requests VPN consent, starts
 * OpenVPNService with the profile, the credentials and, when set, the notification config, and
 * stops the running service. Between onResume and onPause the engine listener is registered with
 * VpnStatus. Its callbacks are moved to the main thread, where state changes are filtered against
 * the last state seen and byte counts are formatted, saved and passed on.
 */
package com.valtavo.vpnlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * The app's front to the VPN engine: permission, start/stop, and the engine's states and byte
 * counts passed on to the screen (on the main thread) while it listens.
 */
public class VpnManager {
    /**
     * The consent dialog's result returns to the calling activity's onActivityResult with this
     * code; MainScreenTest expects 70.
     */
    public static final int REQUEST_CODE_VPN_PERMISSION = 70;

    public interface OnVPNStateListener {
        void onConnected();

        void onDisconnected();

        void onConnectFailed();
    }

    public interface OnTrafficUpdate {
        /** in: bytes received, out: bytes sent, human readable. */
        void onUpdate(String in, String out);
    }

    private static VpnManager instance;
    /**
     * Static and optional: while it is null, startVpn adds no icon, activity or excluded-app
     * extras.
     */
    private static VpnNotifyConfig config;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnVPNStateListener stateListener;
    private OnTrafficUpdate trafficListener;
    private Context appContext;
    // The engine state last passed on, so listeners hear only changes.
    private String lastState = VpnStatus.DISCONNECTED;

    /**
     * Both callbacks go through runOnMain, so lastState and the listeners are touched on the main
     * thread.
     */
    private final VpnStatus.Listener engineListener = new VpnStatus.Listener() {
        @Override
        public void updateState(String state) {
            runOnMain(() -> onEngineState(state));
        }

        @Override
        public void updateByteCount(long in, long out) {
            runOnMain(() -> onEngineByteCount(in, out));
        }
    };

    public static void setConfig(VpnNotifyConfig notifyConfig) {
        config = notifyConfig;
    }

    /**
     * Synchronized, so two threads calling at once still share one instance.
     */
    public static synchronized VpnManager getInstance() {
        if (instance == null) {
            instance = new VpnManager();
        }
        return instance;
    }

    public void setStateListener(OnVPNStateListener listener) {
        stateListener = listener;
    }

    public void setTrafficListener(OnTrafficUpdate listener) {
        trafficListener = listener;
    }

    /**
     * VpnService.prepare returns null once the user has granted consent, and an Intent to ask for
     * it otherwise.
     */
    public boolean checkVpnAvailable(Context context) {
        return VpnService.prepare(context) == null;
    }

    /**
     * Does nothing when consent is already held; otherwise the system consent screen is launched
     * for a result.
     */
    public void startRequestActivity(Activity activity) {
        Intent prepareIntent = VpnService.prepare(activity);
        if (prepareIntent != null) {
            activity.startActivityForResult(prepareIntent, REQUEST_CODE_VPN_PERMISSION);
        }
    }

    public void startVpn(Context context, String profile, String username, String password) {
        Intent intent = new Intent(context, OpenVPNService.class)
                .putExtra(OpenVPNService.EXTRA_PROFILE, profile)
                .putExtra(OpenVPNService.EXTRA_USERNAME, username)
                .putExtra(OpenVPNService.EXTRA_PASSWORD, password);
        if (config != null) {
            intent.putExtra(OpenVPNService.EXTRA_CONNECTED_ICON, config.getConnectedIcon())
                    .putExtra(OpenVPNService.EXTRA_NOT_CONNECTED_ICON, config.getNotConnectedIcon())
                    .putExtra(OpenVPNService.EXTRA_ACTIVITY_CLASS, config.getActivity().getName())
                    .putExtra(OpenVPNService.EXTRA_DISABLED_APPS, config.getDisableAppList());
        }
        context.startService(intent);
    }

    /**
     * Acts only if the engine service is running; otherwise the call is a no-op.
     */
    public void stopVpn(Context context, boolean replaceConnection) {
        OpenVPNService service = OpenVPNService.getRunningService();
        if (service != null) {
            service.stopVpn(replaceConnection);
        }
    }

    /**
     * Keeps the application context rather than the activity for saving traffic. Registering again
     * after onPause makes updates flow once more.
     */
    public void onResume(Context context) {
        appContext = context.getApplicationContext();
        VpnStatus.addListener(engineListener);
    }

    /**
     * lastState keeps its value while unregistered, so after the next onResume a repeat of that
     * same state is ignored.
     */
    public void onPause(Context context) {
        VpnStatus.removeListener(engineListener);
    }

    /**
     * lastState is updated before the early return, so a state seen while no listener is set still
     * counts as previous. Trace: CONNECTING then CONNECTED calls onConnected, and a second
     * CONNECTED is ignored. DISCONNECTED after FAILED calls nothing, because previous is FAILED.
     * Other states only update lastState.
     */
    private void onEngineState(String state) {
        String previous = lastState;
        lastState = state;
        if (state.equals(previous) || stateListener == null) {
            return;
        }
        if (VpnStatus.CONNECTED.equals(state)) {
            stateListener.onConnected();
        } else if (VpnStatus.FAILED.equals(state)) {
            stateListener.onConnectFailed();
        } else if (VpnStatus.DISCONNECTED.equals(state)
                && (VpnStatus.CONNECTING.equals(previous) || VpnStatus.CONNECTED.equals(previous))) {
            stateListener.onDisconnected();
        }
    }

    /**
     * appContext stays null until the first onResume; until then counts are passed on but not
     * saved. Saved as strings under traffic_in and traffic_out.
     */
    private void onEngineByteCount(long in, long out) {
        String trafficIn = formatBytes(in);
        String trafficOut = formatBytes(out);
        if (appContext != null) {
            Saver.write(appContext, "traffic_in", trafficIn);
            Saver.write(appContext, "traffic_out", trafficOut);
        }
        if (trafficListener != null) {
            trafficListener.onUpdate(trafficIn, trafficOut);
        }
    }

    /**
     * Divides by 1024 until the value is under 1024 or TB is reached. Example: 1536 gives 1.5 KB.
     * 1048576 divides twice and gives 1.0 MB. 1024^5 stops at TB and gives 1024.0 TB. Locale.US
     * keeps the decimal point a dot.
     */
    static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        do {
            value /= 1024;
            unit++;
        } while (value >= 1024 && unit < units.length - 1);
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * Runs inline when already on the main thread and posts otherwise, so listeners are only
     * called on main.
     */
    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
