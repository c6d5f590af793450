/*
 * Tests of how MainActivity finds the camera over Wi-Fi and shows its live view. A WifiWorld plays
 * the camera network at 127.0.0.1. launch starts the screen and waits until its Wi-Fi dialog lists
 * that one network, while a watcher on the dialog title records each status line in shown. The
 * tests follow pairing without a hotspot, which ends in direct mode, and pairing in which the
 * camera joins the phone's hotspot. They also check stream-mode frames and the reconnect after a
 * stall, and direct-mode frames drawn on the surface. The stream core and frame callback are
 * singletons, so stopListening detaches this test's listeners after each test.
 */
package com.tallator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvavik.mjpeg.api.IMjpegOperation;
import com.calvavik.nvdemo.R;
import com.core.BqlRtStream;
import com.core.NvMsgHandlerListener;
import com.tallator.WifiWorld;
import com.zennora.icamera.NavigationSocket;
import com.zennora.icamera.SurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Finding the camera over Wi-Fi, its live view in stream mode, and in direct mode. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityWifiTest extends MainScreenFixture {
    private WifiWorld world;
    private Dialog dialog;
    private ListView list;
    /**
     * Filled in order, so the tests can compare where each message appears.
     */
    private final List<String> shown = new ArrayList<>(); // the Wi-Fi dialog's status lines
    private final List<Integer> events = new ArrayList<>(); // the stream's core messages
    /**
     * Records every core message except BQL_STREAM_SYS_MSG_STREAM, leaving only lifecycle messages
     * to compare.
     */
    private final NvMsgHandlerListener streamEvents = (msg, param, obj) -> {
        if (msg != BqlRtStream.BQL_STREAM_SYS_MSG_STREAM)
            events.add(msg);
        return false;
    };

    /** A camera network; MainActivity up until its Wi-Fi dialog lists it. */
    private void launch(String bssid) throws Exception {
        // The stream core is released before each launch, so its state starts over.
        BqlRtStream.release();
        world = new WifiWorld(camera.name, bssid, "127.0.0.1");
        start();
        // The Wi-Fi dialog that start() opens.
        dialog = ShadowDialog.getLatestDialog();
        list = dialog.findViewById(R.id.lv_dialog_wifilist);
        ((TextView) dialog.findViewById(R.id.tv_dialog_title)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        // Only the camera's network may be listed.
        until(() -> list.isShown() && list.getCount() == 1, 10);
        assertEquals(camera.name, ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.wc__wifi_listview_item_id)).getText().toString());
    }

    /**
     * Runs the WifiWorld until done holds and fails the test if run returns false; every call
     * passes 10000, and only the speed differs.
     */
    private void until(BooleanSupplier done, int speed) throws InterruptedException {
        assertTrue(world.run(done, 10000, speed));
    }

    private void chooseCamera() {
        // Row 0 is the only row, the camera's network.
        list.performItemClick(null, 0, 0);
    }

    @After
    public void stopListening() {
        // Both are process-wide singletons, so this keeps one test's callbacks out of the next.
        IMjpegOperation.getInstance().setFrameBufferCallBack(null);
        BqlRtStream.getInstance().removeMsgHandleListener(streamEvents);
    }

    @Test
    public void findsCameraOverWifiAndLinksStreamAndCommandsToIt() throws Exception {
        launch(WifiWorld.PAIRING_BSSID);
        chooseCamera();
        String asked = main.getString(R.string.connect_success_wait_init_setting),
                answered = main.getString(R.string.init_setting),
                noHotspot = main.getString(R.string.open_ap_wifi_failure);
        // The list shows again after the failure, offering the camera once more for direct mode.
        until(() -> shown.contains(noHotspot) && list.isShown(), 50);
        // the 9900 handshake ran and the camera answered; the hotspot cannot open, so direct mode
        int a = shown.indexOf(asked), b = shown.indexOf(answered), c = shown.indexOf(noHotspot);
        // The three lines must appear in this order; on failure the message prints the whole list.
        assertTrue(shown.toString(), 0 <= a && a < b && b < c);
        chooseCamera();
        until(() -> !dialog.isShowing(), 10);
        // The last title line reports success before the dialog closes.
        assertEquals(main.getString(R.string.connecting_success), shown.get(shown.size() - 1));
        assertEquals("127.0.0.1", NavigationSocket.serverAddress);
        // The stream core must reach ready on the camera's address.
        until(() -> BqlRtStream.getInstance().getState() == BqlRtStream.STATE_READY, 1);
    }

    @Test
    @Config(shadows = BlockingSleep.class)
    public void cameraJoinsTheOpenedHotspotAndReportsItsIp() throws Exception {
        launch(WifiWorld.PAIRING_BSSID);
        chooseCamera();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Pairing has been answered and the phone's Wi-Fi is off, so the hotspot can be opened.
        until(() -> shown.contains(main.getString(R.string.init_setting)) && !wifi.isWifiEnabled(), 50);
        // the phone's hotspot opens; the camera joins it and reports its IP and its own name on 9901
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        until(() -> !dialog.isShowing(), 5);
        // The hotspot path must never report the hotspot failure.
        assertFalse(shown.contains(main.getString(R.string.open_ap_wifi_failure)));
        assertEquals("127.0.0.1", NavigationSocket.serverAddress);
        until(() -> BqlRtStream.getInstance().getState() == BqlRtStream.STATE_READY, 1);
    }

    /**
     * SystemClock as on a phone: sleep blocks a worker thread for real. Robolectric's advances the
     * main clock instead, so the hotspot session's polling worker would run that clock away.
     */
    @Implements(SystemClock.class)
    public static class BlockingSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            // The main thread keeps Robolectric's behaviour, where sleeping advances the paused
            // clock.
            if (Thread.currentThread() == Looper.getMainLooper().getThread())
                ShadowPausedSystemClock.sleep(millis);
            else
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the worker's own code can still see it.
                    Thread.currentThread().interrupt();
                }
        }
    }

    @Test
    public void liveViewShowsCameraFramesAndReconnectsAfterStreamError() throws Exception {
        // the connector already fell back to direct mode, as after a pairing without hotspot
        ((Applications) RuntimeEnvironment.getApplication()).getWifiConnector().directConnectWifi(true);
        launch(WifiWorld.PAIRING_BSSID);
        AtomicInteger frames = new AtomicInteger();
        // Counts only buffers that begin with FF D8, and passes each frame on unchanged.
        IMjpegOperation.getInstance().setFrameBufferCallBack((frame, length) -> {
            if (length > 2 && (frame[0] & 0xff) == 0xff && (frame[1] & 0xff) == 0xd8)
                frames.incrementAndGet();
            return frame;
        });
        BqlRtStream.getInstance().addMsgHandleListener(streamEvents);
        chooseCamera();
        // At least three frames arrive before the stall is forced.
        until(() -> frames.get() >= 3, 1);
        // no frame for 5 s: the view reports message 128, MainActivity releases the stream and links again
        // (the clock jumps; a frame that still comes in during a jump starts the 5 s over)
        String reconnecting = main.getString(R.string.equipment_disconnect_again_connecting);
        // At most 20 jumps of 6 s, each longer than the 5 s limit, until the reconnect toast
        // appears.
        for (int i = 0; i < 20 && !ShadowToast.showedToast(reconnecting); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(ShadowToast.showedToast(reconnecting));
        // Frames counted before the reconnect; three more must follow it.
        int before = frames.get();
        until(() -> frames.get() >= before + 3, 1);
        // One start, the release's exit, and the start of the new link, with nothing else between.
        assertEquals(List.of(BqlRtStream.BQL_STREAM_SYS_MSG_INIT, BqlRtStream.BQL_STREAM_SYS_MSG_EXIT_CORE,
                BqlRtStream.BQL_STREAM_SYS_MSG_INIT), events);
    }

    @Test
    public void directModeCameraFramesAreDrawnOnTheSurface() throws Exception {
        // Reset so that the value of 1 checked at the end comes from this direct link.
        Applications.connectionState = 0;
        launch(WifiWorld.DIRECT_BSSID);
        // the phone's surface: a real one writes its bounds into the dirty rect on the first lock
        AtomicInteger posted = new AtomicInteger();
        // A 640 by 360 bitmap takes what the view draws.
        Bitmap screen = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        // The view's private holder is replaced by a proxy that lends a canvas on the bitmap and
        // counts each post.
        Field holder = SurfaceView.class.getDeclaredField("surfaceHolder");
        holder.setAccessible(true);
        holder.set(main.findViewById(R.id.mSurfaceView), Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("lockCanvas")) {
                        ((Rect) args[0]).set(0, 0, 640, 360);
                        return new Canvas(screen);
                    }
                    // Each post is one frame drawn to the screen.
                    if (method.getName().equals("unlockCanvasAndPost"))
                        posted.incrementAndGet();
                    return null;
                }));
        chooseCamera();
        // Three posted frames show the direct frames reach the surface; the dialog and logo must
        // then be gone.
        until(() -> posted.get() >= 3, 1);
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, main.findViewById(R.id.iv_main_logo).getVisibility());
        assertEquals(1, Applications.connectionState);
    }
}
