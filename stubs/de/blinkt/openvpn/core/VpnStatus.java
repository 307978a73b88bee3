/*
 * Stand-in for the state reporting of the ics-openvpn engine (de.blinkt.openvpn). No package
 * registry serves that engine and a tunnel needs a device, so OpenVPNService here opens no
 * tunnel; this class only passes its states and byte counts on to the listeners.
 */
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public static final String CONNECTING = "CONNECTING";
    public static final String CONNECTED = "CONNECTED";
    public static final String FAILED = "FAILED";
    public static final String DISCONNECTED = "DISCONNECTED";

    public interface Listener {
        void updateState(String state);

        /** Bytes received (in) and sent (out) since connecting. */
        void updateByteCount(long in, long out);
    }

    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private static String lastState = DISCONNECTED;

    /** Adds the listener and tells it the current state at once. */
    public static void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        listener.updateState(lastState);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    static void updateState(String state) {
        lastState = state;
        for (Listener listener : listeners) {
            listener.updateState(state);
        }
    }

    static void updateByteCount(long in, long out) {
        for (Listener listener : listeners) {
            listener.updateByteCount(in, out);
        }
    }
}
