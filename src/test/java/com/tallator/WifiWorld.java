package com.tallator;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The host's part of the phone's Wi-Fi under Robolectric: one camera network in the scan results,
 * whose DHCP server is the camera, and the broadcasts a phone sends when it scans (results
 * updated), switches Wi-Fi on or off, and joins the network the app enabled.
 */
public final class WifiWorld {
    /** MainActivity takes a BSSID with this vendor prefix for the pairing camera. */
    public static final String PAIRING_BSSID = "60:18:2e:00:00:01";
    /** Any other prefix is a direct-mode camera. */
    public static final String DIRECT_BSSID = "00:0c:43:00:00:01";

    private final Context app = RuntimeEnvironment.getApplication();
    private final WifiManager manager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final ShadowWifiManager wifi = shadowOf(manager);
    private final String ssid, bssid;
    private boolean enabled = manager.isWifiEnabled();
    private Pair<Integer, Boolean> joined = wifi.getLastEnabledNetwork();

    public WifiWorld(String ssid, String bssid, String dhcpServer) throws Exception {
        this.ssid = ssid;
        this.bssid = bssid;
        wifi.setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance(ssid, bssid, "[ESS]", -40, 2437)));
        byte[] ip = InetAddress.getByName(dhcpServer).getAddress();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = (ip[0] & 0xff) | (ip[1] & 0xff) << 8 | (ip[2] & 0xff) << 16 | (ip[3] & 0xff) << 24;
        wifi.setDhcpInfo(dhcp);
        // Robolectric ends a scan with a bare SCAN_RESULTS broadcast; a phone says the results are new
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!intent.hasExtra(WifiManager.EXTRA_RESULTS_UPDATED))
                    app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                            .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /** Sends what the phone sends after the app's Wi-Fi calls: Wi-Fi on or off, network joined. */
    public void sync() {
        if (manager.isWifiEnabled() != enabled) {
            enabled = !enabled;
            if (!enabled) network(ShadowWifiInfo.newInstance(), NetworkInfo.DetailedState.DISCONNECTED);
            app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
                    enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
        }
        Pair<Integer, Boolean> last = wifi.getLastEnabledNetwork();
        if (last != joined && enabled) {
            joined = last;
            WifiConfiguration config = wifi.getWifiConfiguration(last.first);
            if (config != null && config.SSID.equals("\"" + ssid + "\""))
                join(last.first);
        }
    }

    /** The phone is on the camera network (as the given network id) and says so. */
    public void join(int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setNetworkId(networkId);
        network(info, NetworkInfo.DetailedState.CONNECTED);
    }

    private void network(WifiInfo info, NetworkInfo.DetailedState state) {
        wifi.setConnectionInfo(info);
        boolean up = state == NetworkInfo.DetailedState.CONNECTED;
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO,
                        ShadowNetworkInfo.newInstance(state, 1, 0, true, up))
                .putExtra(WifiManager.EXTRA_WIFI_INFO, info)
                .putExtra(WifiManager.EXTRA_BSSID, up ? bssid : null));
    }

    /**
     * Runs the phone until done, for at most ms of real time: the Wi-Fi broadcasts go out and the
     * main looper's clock follows real time, speed times faster (the app's timers run faster; its
     * sockets and native threads still take real time).
     */
    public boolean run(BooleanSupplier done, long ms, int speed) throws InterruptedException {
        long start = System.currentTimeMillis(), last = start;
        while (!done.getAsBoolean()) {
            if (last - start > ms)
                return false;
            sync();
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((now - last) * speed));
            last = now;
        }
        return true;
    }
}
