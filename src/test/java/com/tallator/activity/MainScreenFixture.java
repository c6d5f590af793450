package com.tallator.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.calvavik.mjpeg.tools.Generic;
import com.calvavik.wificonnect.WifiConnector;
import com.core.BqlRtStream;
import com.tallator.TestCamera;
import com.tallator.WifiWorld;
import com.zennora.icamera.NavigationSocket;

import camera.CameraDevice;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * MainActivity against the camera stand-in: starts it, links it the ways the app does, and reads
 * what reaches the camera and the screen. Stops the screen's sockets and threads after each test.
 */
abstract class MainScreenFixture {
    CameraDevice camera;
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void resetWorld() throws Exception {
        camera = TestCamera.start();
        TestCamera.freeSpace(2000);
        Generic.isConnect = false;
        Applications.signalLost = false;
        Applications.isWifiReady = false;
        MainActivity.isRemoteMode = false;
        NavigationSocket.serverAddress = "";
        BqlRtStream.getInstance().resume(); // the stream singleton may be left paused by an earlier test
        cameraState(3, 0x01);
        camera.received.clear();
    }

    @After
    public void stopScreen() throws Exception {
        if (main == null)
            return;
        Applications app = (Applications) main.getApplication();
        app.getCamera().stop();
        app.getWifiConnector().destroy();
        set(get(main, "cameraOperation"), "stopped", true);
        controller.destroy(); // unlinks the stream; the exit it schedules is never run (no idling)
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return main = controller.get();
    }

    /** What the Wi-Fi connector does on success: the listener MainActivity gave it gets the IP. */
    void linkStream() throws Exception {
        WifiConnector connector = ((Applications) main.getApplication()).getWifiConnector();
        ((WifiConnector.ConnectionListener) get(connector, "connectionListener"))
                .onSuccess(Collections.<String, Object>singletonMap("IP", "127.0.0.1"));
    }

    /** The phone joins a direct camera network (HDAV_, vendor prefix not 60:18:2e). */
    void joinDirectNetwork() throws Exception {
        new WifiWorld(camera.name, WifiWorld.DIRECT_BSSID, "127.0.0.1").join(0);
        await("direct-mode frames", () -> !Applications.signalLost);
    }

    /** Sets the camera's mode (3 live, 4 menu, 6 paused playback, 7 switching) and status bits. */
    void cameraState(int mode, int bits) throws Exception {
        synchronized (camera) {
            set(camera, "mode", mode);
            set(camera, "bits", bits);
        }
    }

    /** Whether the camera received a command frame A5 op a (a -1: any). */
    boolean got(int op, int a) {
        synchronized (camera.received) {
            for (byte[] f : camera.received)
                if ((f[1] & 0xFF) == op && (a < 0 || (f[2] & 0xFF) == a))
                    return true;
        }
        return false;
    }

    /** Waits for the frames given as op, a pairs. */
    void awaitFrames(int... opA) throws InterruptedException {
        for (int i = 0; i < opA.length; i += 2) {
            int op = opA[i], a = opA[i + 1];
            await(String.format("frame A5 %02X %s", op, a < 0 ? "xx" : String.format("%02X", a)), () -> got(op, a));
        }
    }

    /** Runs the main looper's due work until ok holds, for up to 8 s of real time. */
    static void await(String what, BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    void touch(int id, int... actions) {
        View v = main.findViewById(id);
        for (int action : actions)
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap(int id) {
        touch(id, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    void click(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    int visibility(int id) {
        return main.findViewById(id).getVisibility();
    }

    int image(int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The showing dialog of this class, or null. */
    static <T extends Dialog> T showing(Class<T> type) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (type.isInstance(d) && d.isShowing())
                return type.cast(d);
        return null;
    }

    /** Whether a dialog of this class was shown during the test. */
    static boolean shown(Class<? extends Dialog> type) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (type.isInstance(d))
                return true;
        return false;
    }

    static File media(String dir) {
        return new File(Generic.getRootPath(), "TALLATOR/" + dir);
    }

    static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
