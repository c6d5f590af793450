package com.zennora.icamera;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tallator.activity.Applications;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The UDP link's rules, against a plain socket in the camera's place on another loopback address
 * (127.0.0.2:52100), so the camera stand-in's status frames do not mix in.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationSocketTest {
    private DatagramSocket device;
    private NavigationSocket link;
    private SocketAddress phone;
    private final List<Integer> messages = new ArrayList<>();
    private Object version;

    @Before
    public void linkToAPlainSocket() throws Exception {
        device = new DatagramSocket(new InetSocketAddress("127.0.0.2", 52100));
        device.setSoTimeout(5000);
        String host = System.getProperty("camera.host");
        System.setProperty("camera.host", "127.0.0.2");
        try {
            link = new NavigationSocket();
        } finally {
            System.setProperty("camera.host", host);
        }
        link.setHandler(new Handler(Looper.getMainLooper(), m -> {
            messages.add(m.what);
            if (m.what == 1174) version = m.obj;
            return true;
        }));
    }

    @After
    public void stop() throws Exception {
        stopLink();
        device.close();
        NavigationSocket.settingCode = 0;
        NavigationSocket.settingValue = 1;
        NavigationSocket.settingFlag = 0;
    }

    @Test
    public void framesOnTheWireCarryTheDeviceIdTheTimeAndTheirChecksum() throws Exception {
        // The phone's clock (Robolectric's, fixed while the test runs) at 2025-06-15 13:45:30.
        SystemClock.setCurrentTimeMillis(LocalDateTime.of(2025, 6, 15, 13, 45, 30)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        link.setDeviceId((byte) 2);
        link.sendCommand(20);
        link.sendCommand(2005);
        NavigationSocket.settingCode = 0x0D;
        NavigationSocket.settingValue = 3;
        link.sendSettings();
        Set<String> expected = new HashSet<>(asList(
                "a5 11 01 01 b8 ", // heartbeat
                "a5 05 04 02 b0 ", // record switch, device 2
                "a5 0d 05 02 b9 ", // fog mode, device 2
                "a5 0d 03 00 b5 ", // settings frame from the statics
                "a5 33 19 06 f7 ", // year mod 100 in binary, month from 1
                "a5 34 0f 0d f5 ", // day, hour
                "a5 35 2d 1e 25 ")); // minute, second; the checksum keeps the low byte of the sum
        byte[] buf = new byte[16];
        for (long end = System.currentTimeMillis() + 5000; !expected.isEmpty() && System.currentTimeMillis() < end; ) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            device.receive(p);
            assertEquals(5, p.getLength());
            byte[] f = Arrays.copyOf(p.getData(), 5);
            assertEquals("checksum of " + NavigationSocket.bytesToHex(f), (byte) (f[0] + f[1] + f[2] + f[3]), f[4]);
            expected.remove(NavigationSocket.bytesToHex(f));
        }
        assertEquals(new HashSet<String>(), expected);
    }

    @Test
    public void deviceFramesBecomeHandlerMessages() throws Exception {
        Applications.isCameraSilent = false;
        await(() -> Applications.isCameraSilent); // nothing heard for 500 ms
        // Status bits, each one of a pair; 0x10 and 0x40 post the higher code when clear.
        assertEquals(asList(101, 104, 105, 108, 110, 112, 113, 115), reply(0x11, 0x03, 0x95));
        assertFalse(Applications.isCameraSilent);
        assertTrue(NavigationSocket.roadWarningOn);
        assertEquals(asList(102, 103, 106, 107, 109, 111, 114, 116), reply(0x11, 0x03, 0x6A));
        assertFalse(NavigationSocket.roadWarningOn);
        assertEquals(1135, (int) reply(0x11, 0x03, 0x00).get(0)); // every third live frame
        // Menu sub-events; the version carries no status bits and needs at least 100.
        assertEquals(asList(1145, 1184), reply(0x11, 0x84, 0x00).subList(0, 2));
        assertEquals(asList(1145, 1174), reply(0x11, 0x74, 123));
        assertEquals("1.23", version);
        assertEquals(asList(1145), reply(0x11, 0x74, 99));
        // Back to the main screen only after three paused frames with no live frame between.
        reply(0x11, 0x06, 0);
        reply(0x11, 0x06, 0);
        reply(0x11, 0x03, 0);
        reply(0x11, 0x06, 0);
        assertFalse(reply(0x11, 0x06, 0).contains(1165));
        assertEquals(1165, (int) reply(0x11, 0x06, 0).get(0));
        // Flags frame, acknowledgements, and a frame not from the device.
        assertEquals(asList(121, 124, 128), reply(0x21, 0x40, 0));
        assertTrue(Applications.isWifiReady);
        assertEquals(asList(120, 123, 129), reply(0x21, 0x30, 0));
        assertFalse(Applications.isWifiReady);
        assertEquals(asList(65), reply(0x01, 0x01, 0));
        assertEquals(asList(), send(0xA5, 0x01, 0x01, 0));
    }

    @Test
    public void stopTellsTheDeviceThreeTimesBeforeTheSocketCloses() throws Exception {
        assertEquals(3, stopLink());
    }

    /** Stops the link and counts the stop frames the device hears until the link falls silent. */
    private int stopLink() throws Exception {
        link.stop();
        device.setSoTimeout(1000); // two heartbeat periods
        int stops = 0;
        try {
            for (byte[] buf = new byte[16]; ; ) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                device.receive(p);
                if ("a5 11 01 00 b7 ".equals(NavigationSocket.bytesToHex(Arrays.copyOf(buf, p.getLength()))))
                    stops++;
            }
        } catch (SocketTimeoutException e) {
            return stops;
        }
    }

    private List<Integer> reply(int type, int b2, int b3) throws Exception {
        return send(0xA6, type, b2, b3);
    }

    /** Sends one frame to the phone, then A6 01 02 (message 66), and returns what came before 66. */
    private List<Integer> send(int head, int type, int b2, int b3) throws Exception {
        if (phone == null) {
            DatagramPacket p = new DatagramPacket(new byte[16], 16);
            device.receive(p);
            phone = p.getSocketAddress();
        }
        messages.clear();
        frame(head, type, b2, b3);
        frame(0xA6, 0x01, 0x02, 0);
        await(() -> messages.contains(66));
        return new ArrayList<>(messages.subList(0, messages.indexOf(66)));
    }

    private void frame(int... b) throws Exception {
        byte[] f = {(byte) b[0], (byte) b[1], (byte) b[2], (byte) b[3], (byte) (b[0] + b[1] + b[2] + b[3])};
        device.send(new DatagramPacket(f, 5, phone));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        fail("timed out");
    }
}
