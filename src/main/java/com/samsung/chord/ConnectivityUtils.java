package com.samsung.chord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * The device's network interfaces as Chord sees them. Wi-Fi is read through WifiManager: it is
 * available while it is on and has an address. Wi-Fi Direct and the access point are not looked
 * up here, so they are never available.
 */
public class ConnectivityUtils {
    private Context context = null;
    private WifiManager wifiManager = null;
    private ConnectivityListener listener = null;
    private boolean wifiConnected = false;

    /** Each Wi-Fi network change is checked, and only a change of availability is reported. */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // The state is read again rather than taken from the intent. That way repeated
            // broadcasts with no real change stay silent.
            boolean connected = isAvailableInterfaceType(ChordManager.INTERFACE_TYPE_WIFI);
            if (connected != wifiConnected) {
                wifiConnected = connected;
                if (listener != null) {
                    listener.notifyListener(ChordManager.INTERFACE_TYPE_WIFI, connected ? 0 : 1);
                }
            }
        }
    };

    public ConnectivityUtils(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isAvailableInterfaceType(int interfaceType) {
        // Wi-Fi that is enabled but has address 0 has no connection yet, so it counts as
        // unavailable.
        return interfaceType == ChordManager.INTERFACE_TYPE_WIFI && wifiManager.isWifiEnabled()
                && wifiManager.getConnectionInfo().getIpAddress() != 0;
    }

    /** The Wi-Fi interface, the only one that can be available. */
    public String getInterfaceName(int interfaceType) {
        // The type is ignored. An emulator build reports eth0.
        return isEmulator() ? "eth0" : "wlan0";
    }

    /** The address in dotted form, or null while the interface is not available. */
    public String getIpAddress(int interfaceType) {
        if (!isAvailableInterfaceType(interfaceType)) {
            return null;
        }
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        // WifiManager gives the lowest byte first, so 0x0100A8C0 becomes 192.168.0.1. The >>>
        // keeps the top byte from turning negative.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }

    /** A listener starts the watch on Wi-Fi changes, null ends it. */
    public void setListener(ConnectivityListener listener) {
        if (this.listener == null && listener != null) {
            // The state is taken before registering, so the first broadcast reports only a real
            // change.
            wifiConnected = isAvailableInterfaceType(ChordManager.INTERFACE_TYPE_WIFI);
            context.registerReceiver(receiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        } else if (this.listener != null && listener == null) {
            // Replacing one listener with another neither registers nor unregisters. Unregistering
            // a receiver that is not registered would throw.
            context.unregisterReceiver(receiver);
        }
        this.listener = listener;
    }

    public boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic");
    }
}
