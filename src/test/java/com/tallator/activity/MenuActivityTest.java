package com.tallator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import camera.CameraDevice;

import com.calvavik.nvdemo.R;
import com.tallator.TestCamera;
import com.zennora.icamera.DeleteCompleteDialog;
import com.zennora.icamera.DeleteConfirmDialog;
import com.zennora.icamera.FogModeDialog;
import com.zennora.icamera.FormatCompleteDialog;
import com.zennora.icamera.GlareShieldDialog;
import com.zennora.icamera.NavigationSocket;
import com.zennora.icamera.RoadWarningDialog;
import com.zennora.icamera.TfDialog;
import com.zennora.icamera.VersionDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The camera menu screen over the app's UDP link to the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    private CameraDevice camera;
    private NavigationSocket link;

    @Before
    public void enterCameraMenu() throws Exception {
        camera = TestCamera.start();
        // Cleared before the menu key is sent, so the count of A5 06 04 00 below starts from zero
        // and every later count in a test covers only that test's frames.
        camera.received.clear();
        // These static flags are set to fixed starting values before each test, so one test's
        // values do not decide how the next one's replies are handled.
        MenuActivity.isTrafficWarningRequested = false;
        MenuActivity.isVersionRequested = false;
        Applications.isDeleteResultPending = true;
        link = ((Applications) RuntimeEnvironment.getApplication()).getCamera();
        link.sendCommand(21); // the menu key MainActivity sends before this screen: the camera enters its menu
        // Blocks until exactly one A5 06 04 00 frame has arrived, so each test starts with the
        // camera already in its menu rather than racing the key.
        await("menu key", () -> sent(0x06, 0x04) == 1);
    }

    @After
    public void stopLink() {
        // Stops the application's camera link that the setup started using, once per test.
        link.stop();
    }

    @Test
    public void menuItemsReachTheCameraAndItsRepliesOpenTheirDialogs() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

        deleteCurrentFile(menu);
        // The delete item shows DeleteConfirmDialog, and confirming it sends A5 0C 02 00 exactly
        // once.
        assertEquals(1, sent(0x0C, 0x02));

        menu.findViewById(R.id.tv_TFcard_format).performClick();
        tap(showing(TfDialog.class), R.id.iv_confirm);
        await("format result", () -> showing(FormatCompleteDialog.class) != null);
        assertEquals(1, sent(0x0C, 0x01));

        menu.findViewById(R.id.tv_fog_mode).performClick();
        tap(showing(FogModeDialog.class), R.id.iv_fog_on);
        menu.findViewById(R.id.tv_glare_shield_mode).performClick();
        tap(showing(GlareShieldDialog.class), R.id.iv_glare_on);
        // Both frames travel over the link and are not counted the moment the taps return, so the
        // test polls for both together.
        await("fog and glare on", () -> sent(0x0D, 0x05) == 1 && sent(0x0B, 0x01) == 1);

        menu.findViewById(R.id.tv_version_news).performClick();
        await("version dialog", () -> showing(VersionDialog.class) != null);
        TextView version = showing(VersionDialog.class).findViewById(R.id.tv_version);
        assertEquals("1.23", version.getText().toString());

        // Exit: the camera answers 0C 05 with its playback state three times, which opens MainActivity.
        menu.findViewById(R.id.tv_exit_menu).performClick();
        // The peek does not consume the started intent, so the next line can still take it with
        // getNextStartedActivity.
        await("main screen after exit", () -> shadowOf(menu).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());

        // A second menu screen checks the back row: its intent is started at once, while its exit
        // frame is only awaited afterwards, so the count reaches 2, one from each screen.
        MenuActivity again = Robolectric.buildActivity(MenuActivity.class).setup().get();
        again.findViewById(R.id.linearLayout_back).performClick();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        await("exit sent by exit and back", () -> sent(0x0C, 0x05) == 2);
    }

    /** Slips mended: the item sends 40, and the dialog holds the link (a tap used to throw). */
    @Test
    public void trafficWarningItemAsksTheCameraAndItsDialogSwitchesTheWarning() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.tv_traffic_warning_switch).performClick();
        await("road-warning dialog", () -> showing(RoadWarningDialog.class) != null);
        // Checked only after the dialog is up, because the dialog opens on the camera's reply to
        // this frame.
        assertEquals(1, sent(0x0C, 0x06));
        tap(showing(RoadWarningDialog.class), R.id.iv_off_road);
        await("warning off", () -> sent(0x0C, 0x08) == 1);
    }

    /** Slip mended: 1144 re-arms the one-shot, so each delete shows its result. */
    @Test
    public void everyDeleteShowsItsResult() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        deleteCurrentFile(menu);
        // Dismissed because showing only returns a dialog that is still showing, so otherwise the
        // first result dialog would satisfy the second delete's wait at once.
        showing(DeleteCompleteDialog.class).dismiss();
        deleteCurrentFile(menu);
    }

    /**
     * The click, confirm and wait shared by the delete checks, which fails after 5 s if no
     * DeleteCompleteDialog comes up.
     */
    private void deleteCurrentFile(MenuActivity menu) {
        menu.findViewById(R.id.tv_delete_curFile).performClick();
        tap(showing(DeleteConfirmDialog.class), R.id.iv_confirm);
        await("delete result", () -> showing(DeleteCompleteDialog.class) != null);
    }

    /**
     * Clicks without running the looper; callers await what should follow.
     */
    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /**
     * Scans every dialog shown during the test and returns the first one of the type that is still
     * showing, or null, which the awaits poll for.
     */
    private static <T extends Dialog> T showing(Class<T> type) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (type.isInstance(d) && d.isShowing()) return type.cast(d);
        return null;
    }

    /** Command frames A5 op a 00 the camera received since the test began. */
    private int sent(int op, int a) {
        // Counts only exact four-byte matches: sent(0x0C, 0x02) counts A5 0C 02 00 but not A5 0C
        // 02 01, and byte 0 is never checked.
        int n = 0;
        List<byte[]> frames;
        synchronized (camera.received) {
            // The copy is made under the list's lock and counted outside it, so the scan never
            // runs on the list while new frames are added to it.
            frames = new ArrayList<>(camera.received);
        }
        for (byte[] f : frames)
            if ((f[1] & 0xFF) == op && (f[2] & 0xFF) == a && f[3] == 0) n++;
        return n;
    }

    /**
     * Also used by SettingsScreensTest through a static import, so changing its 5 s limit changes
     * both test classes.
     */
    static void await(String what, BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // The interruption is rethrown as an AssertionError so that callers, including lambdas
            // in test bodies, need not declare InterruptedException.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("timed out waiting for " + what);
    }
}
