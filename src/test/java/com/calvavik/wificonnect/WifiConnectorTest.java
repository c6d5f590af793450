/*
 * Drives a WifiConnector, or a bare WifiConnectStateMachine, against WifiWorld's simulated Wi-Fi
 * and checks two records: the message codes the machine posts to a main-looper handler and the
 * reasons passed to onFailure. Each test builds the world before starting the connector. It then
 * calls world.run, which sends the Wi-Fi broadcasts and advances the main looper faster than real
 * time until an awaited status code appears.
 */
package com.calvavik.wificonnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tallator.TestCamera;
import com.tallator.WifiWorld;
import com.tallator.activity.MainActivityWifiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The connect state machine's error paths: the first error re-derives the state and tries again;
 * the second reports the failure and starts over from opening Wi-Fi, except for 17, 21 and 259.
 * Also its first start, its join check and the pairing handshake's tries.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiConnectorTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Integer> statuses = new ArrayList<>();
    private final List<Integer> failures = new ArrayList<>();
    /**
     * Posted codes are recorded only when the main looper runs, which world.run does on each tick;
     * statuses keeps every code in arrival order, duplicates included, so tests can count them.
     */
    private final Handler statusHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) { statuses.add(msg.what); }
    };
    private WifiWorld world;
    private WifiConnector connector;

    /**
     * The world is built first so its scan result and DHCP address are in place before start runs
     * the machine.
     */
    private void start(String dhcpServer, boolean direct) throws Exception {
        world = new WifiWorld("HDAV_CAM1", WifiWorld.PAIRING_BSSID, dhcpServer);
        connector = new WifiConnector(app, new WifiConnector.ConnectionListener() {
            public void onSuccess(Map<String, Object> params) {}
            public void onFailure(int reason) { failures.add(reason); }
        });
        connector.setHandler(statusHandler);
        connector.directConnectWifi(direct);
        connector.start();
    }

    @Test
    public void directModeWithoutDhcpServerFailsAfterTwoTriesAndStartsOverFromOpeningWifi() throws Exception {
        start("0.0.0.0", true); // the joined network names no DHCP server
        assertTrue(world.run(() -> statuses.contains(2065), 5000, 10));
        connector.connectWifi("HDAV_CAM1", null, false);
        assertTrue(world.run(() -> statuses.contains(2050), 5000, 10));
        assertEquals(List.of(22), failures);
        // The three codes starting at the first 2056 must be exactly these, in this order, with
        // nothing between them.
        int error = statuses.indexOf(2056);
        assertEquals(List.of(2056, 2129, 2050), statuses.subList(error, error + 3));
    }

    @Test
    public void noCameraInRangeFailsAfterTwoScansWithoutStartingOver() throws Exception {
        start("127.0.0.1", false);
        // Replacing the scan results after the world is built, but before the looper runs, makes
        // every scan come back empty.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.emptyList());
        assertTrue(world.run(() -> statuses.contains(2129), 5000, 100));
        // A further 300 ms that never ends early gives any restart time to show up in statuses.
        world.run(() -> false, 300, 100);
        assertEquals(List.of(21), failures);
        assertEquals(2, Collections.frequency(statuses, 2057)); // two scans
        // Everything from the first 2065 onward must be just 2065 then 2129, so no new attempt
        // follows the reported failure.
        assertEquals(List.of(2065, 2129), statuses.subList(statuses.indexOf(2065), statuses.size()));
    }

    @Test
    public void aNewMachineRunsOnItsFirstStart() throws Exception {
        world = new WifiWorld("HDAV_CAM1", WifiWorld.PAIRING_BSSID, "127.0.0.1");
        // The empty braces make an anonymous subclass; the machine is started directly, with no
        // WifiConnector around it.
        WifiConnectStateMachine machine = new WifiConnectStateMachine(app) {};
        machine.setHandler(statusHandler);
        machine.start();
        assertTrue(world.run(() -> statuses.contains(2065), 5000, 10)); // scanned, camera listed
    }

    @Test
    public void aConnectedBroadcastWithoutWifiInfoLeavesTheJoinToItsCheck() throws Exception {
        start("127.0.0.1", true);
        assertTrue(world.run(() -> statuses.contains(2065), 5000, 10));
        // This CONNECTED broadcast carries no EXTRA_WIFI_INFO; after connectWifi the join must
        // still reach 2128.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, true)));
        connector.connectWifi("HDAV_CAM1", null, false);
        assertTrue(world.run(() -> statuses.contains(2128), 5000, 10));
    }

    @Test
    @Config(shadows = MainActivityWifiTest.BlockingSleep.class)
    public void pairingTriesAgainUntilTheNetworkNamesItsDhcpServer() throws Exception {
        TestCamera.start();
        start("0.0.0.0", false);
        assertTrue(world.run(() -> statuses.contains(2065), 5000, 10));
        connector.connectWifi("HDAV_CAM1", null, false);
        assertTrue(world.run(() -> statuses.contains(2066), 5000, 10)); // handshake started
        world.run(() -> false, 1000, 10); // its first look found no DHCP server
        DhcpInfo dhcp = new DhcpInfo();
        // Packed low byte first, as WifiWorld does: 127 | 0<<8 | 0<<16 | 1<<24 = 0x0100007f.
        dhcp.serverAddress = 0x0100007f; // 127.0.0.1, the camera
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        assertTrue(world.run(() -> statuses.contains(2068), 5000, 10)); // camera answered: hotspot opens
        // A single 2066 shows that the retry happened inside one handshake run rather than by
        // starting the handshake again.
        assertEquals(1, Collections.frequency(statuses, 2066));
    }

    @Test
    public void pairingWithNoAnswerOnTheHandshakePortFailsAfterTwoRuns() throws Exception {
        start("127.0.0.2", false); // nothing listens there
        assertTrue(world.run(() -> statuses.contains(2065), 5000, 10));
        connector.connectWifi("HDAV_CAM1", null, false);
        assertTrue(world.run(() -> statuses.contains(2129), 10000, 10));
        assertEquals(List.of(24), failures);
        assertEquals(2, Collections.frequency(statuses, 2066));
    }
}
