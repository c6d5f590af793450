/*
 * Tests that drive MainActivity's camera remote against a test camera reached over UDP. Taps,
 * drags and list clicks must produce the expected command bytes, which awaitFrames and got check.
 * Camera states set through cameraState must switch the screen's icons and panels. The remote
 * menu's dialogs must appear and send their commands. A second format must not be closed by the
 * first format's fallback. Each test sets the camera state or preferences before start(), because
 * the screen reads them as it comes up.
 */
package com.tallator.activity;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.calvavik.nvdemo.R;
import com.zennora.icamera.DeleteCompleteDialog;
import com.zennora.icamera.DeleteConfirmDialog;
import com.zennora.icamera.DeletingFileDialog;
import com.zennora.icamera.FogModeDialog;
import com.zennora.icamera.FormatCompleteDialog;
import com.zennora.icamera.FormattingDialog;
import com.zennora.icamera.GlareShieldDialog;
import com.zennora.icamera.RoadWarningDialog;
import com.zennora.icamera.TfDialog;
import com.zennora.icamera.VersionDialog;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The camera's own controls, status and menu, over UDP to the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRemoteTest extends MainScreenFixture {

    @Test
    public void remoteControlsSendTheirCommands() throws Exception {
        // Written before start() so the screen builds the English list; the click at row 5 below
        // relies on the English order.
        RuntimeEnvironment.getApplication().getSharedPreferences("isEnglish", 0).edit()
                .putString("isEnglish", "true").commit(); // English chosen before
        start();
        WheelView wheel = main.findViewById(R.id.wheel_view);
        // The drag treats each wheel row as a fifth of the view's height, so three rows is 3/5 of
        // it. For a 500-pixel wheel, up3 = 300 - 300 = 0.
        float up3 = 300 - 3 * wheel.getHeight() / 5f; // three rows up
        // Down, move and up share one time stamp, so the wheel sees a single drag from y=300 up to
        // up3.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_DOWN, 0, 300, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_MOVE, 0, up3, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_UP, 0, up3, 0));
        assertEquals(3, wheel.getCurrentItem()); // night vision
        ListView modes = main.findViewById(R.id.list_btn);
        modes.performItemClick(null, 3, 3); // image stabiliser
        modes.performItemClick(null, 5, 5); // English list: the warning item, one row up
        tap(R.id.relative_switch);
        tap(R.id.relative_playback);
        tap(R.id.relative_wid);
        tap(R.id.relative_nar);
        tap(R.id.relative_menu);
        tap(R.id.relative_return);
        tap(R.id.relative_pre);
        tap(R.id.relative_next);
        click(R.id.relative_play_and_pause);
        // The bytes the test camera must have received from the drag, the two list clicks and the
        // taps above.
        awaitFrames(0x0D, 0x04, 0x0D, 0x02, 0x0D, 0x07, 0x09, 0x04, 0x08, 0x04,
                0x01, 0x01, 0x01, 0x04, 0x02, 0x01, 0x02, 0x04, 0x06, 0x04, 0x07, 0x04,
                0x03, 0x01, 0x03, 0x04, 0x04, 0x01, 0x04, 0x04, 0x05, 0x04);
    }

    @Test
    public void cameraStatusShowsOnScreen() throws Exception {
        // The four flags OR to 0x8B; the second cameraState argument carries them together.
        cameraState(3, 0x01 | 0x02 | 0x08 | 0x80); // live; day, fog, recording, road warning
        start();
        // The icons are checked only once the logo is gone and Applications reports Wi-Fi ready.
        await("live screen", () -> visibility(R.id.iv_main_logo) == GONE && Applications.isWifiReady);
        await("status icons", () -> image(R.id.iv_Main_record) == R.drawable.main_remote_record_h);
        assertEquals(R.drawable.main_remote_daytime_h, image(R.id.iv_Main_daytime));
        assertEquals(R.drawable.main_remote_through_fog_h, image(R.id.iv_Main_through_the_fog));
        assertEquals(R.drawable.road_warning1, image(R.id.iv_Main_road_warning));
        assertEquals(main.getString(R.string.videoing), ((TextView) main.findViewById(R.id.tv_recordding)).getText());

        cameraState(7, 0); // switching modes: the spinner
        await("loading spinner", () -> visibility(R.id.layout_center_loading) == VISIBLE);
        // With flag 0x01 cleared, the daytime icon changes to the night drawing rather than to an
        // unlit day one.
        assertEquals(R.drawable.main_remote_night_h, image(R.id.iv_Main_daytime));
        cameraState(6, 0); // playback paused: the pause bar
        await("pause bar", () -> visibility(R.id.layout_bottom_menubar_pause) == VISIBLE);
        // Pausing also hides the spinner left from state 7 and the normal bottom bar.
        assertEquals(GONE, visibility(R.id.layout_center_loading));
        assertEquals(GONE, visibility(R.id.layout_bottom_menubar));
        cameraState(4, 0); // the camera's menu
        await("remote menu", () -> visibility(R.id.layout_remote_menu) == VISIBLE);
        assertEquals(GONE, visibility(R.id.layout_bottom_menubar_pause));
        cameraState(3, 0); // live again, nothing on
        await("bottom bar", () -> visibility(R.id.layout_bottom_menubar) == VISIBLE);
        assertEquals(GONE, visibility(R.id.layout_remote_menu));
        // With all flags off, each icon falls back to its drawing without the _h or 1 ending.
        assertEquals(R.drawable.main_remote_through_fog, image(R.id.iv_Main_through_the_fog));
        assertEquals(R.drawable.main_remote_record, image(R.id.iv_Main_record));
        assertEquals(R.drawable.road_warning, image(R.id.iv_Main_road_warning));
    }

    @Test
    public void remoteMenuItemsShowTheirDialogsAndReachTheCamera() throws Exception {
        // State 4 puts the camera in its menu, so the menu items below can be clicked at once.
        cameraState(4, 0x01);
        // These are static flags on Applications, cleared so no delete or format result is already
        // pending when the screen starts.
        Applications.isDeleteResultPending = false;
        Applications.isFormatResultPending = false;
        start();
        click(R.id.tv_delete_curFile);
        showing(DeleteConfirmDialog.class).findViewById(R.id.iv_confirm).performClick();
        click(R.id.tv_TFcard_format);
        showing(TfDialog.class).findViewById(R.id.iv_confirm).performClick();
        awaitFrames(0x0C, 0x02, 0x0C, 0x01);
        // shown asks whether a dialog appeared at some point, while showing returns the one open
        // now. So both progress dialogs must have appeared and been replaced by their completion
        // dialogs.
        await("progress, then completion dialogs", () -> shown(DeletingFileDialog.class) && shown(FormattingDialog.class)
                && showing(DeleteCompleteDialog.class) != null && showing(FormatCompleteDialog.class) != null);
        assertNull(showing(DeletingFileDialog.class));
        assertNull(showing(FormattingDialog.class));

        click(R.id.tv_fog_mode);
        showing(FogModeDialog.class).findViewById(R.id.iv_fog_on).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        click(R.id.tv_glare_shield_mode);
        showing(GlareShieldDialog.class).findViewById(R.id.iv_glare_on).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        awaitFrames(0x0D, 0x05, 0x0B, 0x01);

        click(R.id.tv_traffic_warning_switch);
        await("road-warning dialog", () -> showing(RoadWarningDialog.class) != null);
        // The warning command must already have reached the camera by the time its dialog is up.
        assertTrue(got(0x0C, 0x06));
        showing(RoadWarningDialog.class).dismiss();
        click(R.id.tv_version_news);
        await("version dialog", () -> showing(VersionDialog.class) != null);
        // Only the end of the text is compared, so any label in front of the version number may
        // change freely.
        assertTrue(((TextView) showing(VersionDialog.class).findViewById(R.id.tv_version)).getText().toString()
                .endsWith("1.23"));
        click(R.id.tv_exit_menu);
        awaitFrames(0x0C, 0x05);
    }

    @Test
    public void formatCompletionCancelsItsFallbackDismissal() throws Exception {
        start();
        // The wait ends when the first status turns on live view; that status closes popups, and
        // any popup opened earlier would be shut by it.
        await("live view", () -> (Boolean) get(main, "isLiveView")); // its first status closes popups
        // The socket's messages for a camera that formats, finishes, and formats again slowly.
        Handler ui = (Handler) get(main, "uiHandler");
        // Going by the comment above, 1114 and 1124 are the start and finish of a format, sent
        // straight to the activity's handler without the socket.
        ui.sendEmptyMessage(1114);
        ui.sendEmptyMessage(1124);
        // The main clock moves 5 s on before the second format starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ui.sendEmptyMessage(1114);
        // 11 s after the first start, 6 s into the second: only the second's own fallback may close it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // If the finish had left the first format's fallback armed, that fallback would have
        // closed the second format's dialog by now.
        assertNotNull(showing(FormattingDialog.class));
    }
}
