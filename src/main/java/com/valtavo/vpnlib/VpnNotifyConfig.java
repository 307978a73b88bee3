package com.valtavo.vpnlib;

/**
 * What the app gives the VPN start: the screen the VPN notification opens, the notification's
 * icons, and the packages kept out of the tunnel.
 */
public abstract class VpnNotifyConfig {
    public abstract Class<?> getActivity();

    public abstract int getConnectedIcon();

    public abstract int getNotConnectedIcon();

    public abstract String[] getDisableAppList();
}
