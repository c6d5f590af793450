/*
 * Tests of MainActivity's own features against a test camera. They cover opening the screen from
 * SelectActivity, saving photos and recordings in stream mode (linkStream) and in direct mode
 * (joinDirectNetwork), refusing to record on a full card, overlapping auto-stops, ending the
 * direct stream, remembering the language, the menu adapter, the pause bar's layout, and leaving
 * through back, screen off or a clock change. The file checks rely on awaitOne, which waits for
 * exactly one named file, so a test deletes a file before it expects the next one in the same
 * folder.
 */
package com.tallator.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaActionSound;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.nvdemo.R;
import com.tallator.TestCamera;
import com.tallator.adapter.ListBtnAdapter;
import com.zennora.icamera.NavigationSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shares start, tap, click, media and the camera with the other MainScreenFixture tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends MainScreenFixture {

    @Test
    public void touchToStartOpensMainScreen() {
        // setup() takes SelectActivity through create, start and resume before the touch.
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
        // A lift anywhere on the screen is enough to move on to the main screen.
        select.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(select.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(select).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void photoSavesNextFrameInBothModes() throws Exception {
        start();
        linkStream();
        tap(R.id.relative_photo);
        // The photo file must be the only .jpg, must not be empty and must have a fourteen-digit
        // name.
        File photo = awaitOne(media("PHOTOS"), ".jpg");
        assertJpeg(Files.readAllBytes(photo.toPath()));
        // Deleted so the direct-mode photo below is again the only .jpg in PHOTOS.
        assertTrue(photo.delete());

        joinDirectNetwork();
        tap(R.id.relative_photo);
        assertJpeg(Files.readAllBytes(awaitOne(media("PHOTOS"), ".jpg").toPath()));
        // One shutter sound for each of the two photos.
        assertEquals(2, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    }

    @Test
    public void recordingWritesVideoAndThumbnailInBothModes() throws Exception {
        start();
        linkStream();
        TextView rec = main.findViewById(R.id.txt_Record_Time);
        tap(R.id.relative_video);
        assertEquals(View.VISIBLE, rec.getVisibility());
        // The counter starts at zero on the first tap.
        assertEquals("REC:00:00:00", rec.getText().toString());
        awaitOne(media("VIDEOS"), ".jpg"); // the thumbnail: frames are being recorded
        // 1100 ms on the main clock moves the counter one second on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        await("REC counter", () -> rec.getText().toString().equals("REC:00:00:01"));
        tap(R.id.relative_video);
        assertEquals(View.INVISIBLE, rec.getVisibility());
        // Stopping hides the counter, and the folder must then hold one recording with its
        // thumbnail.
        assertRecording(media("VIDEOS"));

        joinDirectNetwork();
        tap(R.id.relative_video);
        await("REC counter in direct mode", () -> rec.getVisibility() == View.VISIBLE);
        // Real time, not the looper's clock, passes here, so frames can reach the direct-mode
        // recording before the stop.
        Thread.sleep(300);
        tap(R.id.relative_video);
        await("REC counter hidden", () -> rec.getVisibility() == View.INVISIBLE);
        // Direct-mode recordings go into VIDEOS/VIDEO, away from the stream-mode files already in
        // VIDEOS.
        assertRecording(media("VIDEOS/VIDEO"));
    }

    @Test
    public void fullCardRefusesRecordingAndLeavesTheNextTapStarting() throws Exception {
        start();
        linkStream();
        TestCamera.freeSpace(305); // within 10 MB of the 300 MB reserve
        tap(R.id.relative_video);
        assertEquals(main.getString(R.string.SD_card_full), ShadowToast.getTextOfLatestToast());
        // A refused start does not even create the VIDEOS folder.
        assertFalse(media("VIDEOS").exists());

        TestCamera.freeSpace(2000); // the refusal did not count as a start: this tap starts
        tap(R.id.relative_video);
        // Visible at once: this tap started recording, which shows the earlier refusal left no
        // start behind.
        assertEquals(View.VISIBLE, visibility(R.id.txt_Record_Time));
        awaitOne(media("VIDEOS"), ".jpg");
        tap(R.id.relative_video);
        assertRecording(media("VIDEOS"));
    }

    @Test
    public void secondRecordingOutlivesTheFirstStartsAutoStop() throws Exception {
        start();
        linkStream();
        TestCamera.freeSpace(312); // 12 MB beyond the reserve: each start arms a 21 s auto-stop
        tap(R.id.relative_video);
        awaitOne(media("VIDEOS"), ".jpg");
        // About 5 s into the first recording, whose auto-stop is due at 21 s.
        streamFor(5);
        tap(R.id.relative_video);
        // A stop and then a new start; the second start's auto-stop is due near 5 + 21 = 26 s.
        tap(R.id.relative_video);
        // This reaches about 23 s. The counter only stays visible if the first start's stop at 21
        // s did not end the second recording.
        streamFor(18); // past the first start's 21 s, short of the second's
        assertEquals(View.VISIBLE, visibility(R.id.txt_Record_Time));
        tap(R.id.relative_video);
        assertEquals(View.INVISIBLE, visibility(R.id.txt_Record_Time));
    }

    @Test
    public void leavingTheScreenEndsTheDirectStream() throws Exception {
        start();
        joinDirectNetwork();
        // Both fields are private and read by reflection: the direct-mode frame thread inside
        // cameraOperation.
        Thread frames = (Thread) get(get(main, "cameraOperation"), "frameThread");
        // destroy() takes the screen through pause, stop and destroy, which must end that thread
        // within the 5 s join.
        controller.destroy();
        frames.join(5000);
        assertFalse(frames.isAlive());
        start(); // a screen for the fixture to stop
    }

    @Test
    public void languageSwitchIsRememberedAcrossStarts() throws Exception {
        start();
        TextView exitMenu = main.findViewById(R.id.tv_exit_menu);
        // The first tap switches to Chinese and stores "false" under isEnglish.
        click(R.id.relative_language_playback);
        assertEquals("false", main.getSharedPreferences("isEnglish", 0).getString("isEnglish", null));
        assertEquals("退出菜单", exitMenu.getText().toString());
        assertEquals(R.drawable.chinese, image(R.id.iv_main_language_playback));

        // The main clock moves on before each further tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        click(R.id.relative_language_playback);
        assertEquals("true", main.getSharedPreferences("isEnglish", 0).getString("isEnglish", null));
        assertEquals("Exit menu", exitMenu.getText().toString());
        assertEquals(R.drawable.english, image(R.id.iv_main_language_playback));
        // The menu list follows the language too: its first item is in English here.
        assertEquals("System Info", ((ListView) main.findViewById(R.id.list_btn)).getAdapter().getItem(0));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The third tap stores Chinese again. The recreated screen below must read it back for its
        // labels, its flag icon and its list.
        click(R.id.relative_language_playback);
        controller.destroy();
        start();
        assertEquals("退出菜单", ((TextView) main.findViewById(R.id.tv_exit_menu)).getText().toString());
        assertEquals(R.drawable.chinese, image(R.id.iv_main_language_playback));
        assertEquals("信息", ((ListView) main.findViewById(R.id.list_btn)).getAdapter().getItem(0));
    }

    /** Slip mended: the menu adapter given its own list again, after a change, keeps it. */
    @Test
    public void menuAdapterKeepsTheSameListGivenAgain() {
        // setItems is given the very list it already holds, after that list grew to two entries.
        ListBtnAdapter menu = new ListBtnAdapter(RuntimeEnvironment.getApplication());
        List<String> items = new ArrayList<>(Arrays.asList("System Info"));
        menu.setItems(items);
        items.add("Day Mode");
        menu.setItems(items);
        // The count must match the list's current two entries, not come out empty or stale.
        assertEquals(2, menu.getCount());
    }

    @Test
    public void pauseBarHasItsOwnPlacement() {
        start();
        RelativeLayout.LayoutParams pause = (RelativeLayout.LayoutParams)
                main.findViewById(R.id.layout_bottom_menubar_pause).getLayoutParams();
        View top = main.findViewById(R.id.layout_top_menubar);
        int screenHeight = main.getResources().getDisplayMetrics().heightPixels;
        // The pause bar must have a params object of its own, so changing one bar's placement
        // leaves the other alone.
        assertNotEquals(main.findViewById(R.id.layout_bottom_menubar).getLayoutParams(), pause);
        // The pause bar sits below the top bar by the screen height minus that bar's height: on an
        // 800-pixel screen with a 100-pixel top bar, topMargin is 700.
        assertEquals(screenHeight - top.getLayoutParams().height, pause.topMargin);
    }

    @Test
    public void leavingBackTwiceScreenOffAndClockChange() throws Exception {
        start();
        // The application's command link to the camera, changed through reflection below.
        NavigationSocket commander = ((Applications) main.getApplication()).getCamera();
        set(commander, "stopped", true); // quiet the once-a-second time frames
        // Waits longer than one time-frame period, so a frame already under way lands before the
        // clear.
        Thread.sleep(1100);
        set(commander, "socket", new DatagramSocket()); // the stopped link closed its own
        // Emptied so that only the frames caused by the clock change are awaited.
        camera.received.clear();
        main.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        awaitFrames(0x33, -1, 0x34, -1, 0x35, -1); // year-month, day-hour, minute-second

        // The application's handler that later ends the process after the second back.
        Handler exit = (Handler) get(main.getApplication(), "exitHandler");
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.txt_select_onemorepress), ShadowToast.getTextOfLatestToast());
        // The first back only warns and schedules no exit.
        assertFalse(exit.hasMessages(1));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertTrue(exit.hasMessages(1)); // System.exit 500 ms later: never run here
        // Removed so a later idle of the looper never runs the exit.
        exit.removeMessages(1);

        // Clears kills recorded earlier, so only a kill from this screen-off counts.
        ShadowProcess.clearKilledProcesses();
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Runs the screen-off receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(600); // a watcher round: off for less than 3 min keeps the process
            assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
            set(main, "screenOffTime", System.currentTimeMillis() - 180_000);
            await("process ended", () -> ShadowProcess.wasKilled(android.os.Process.myPid()));
        } finally {
            // The screen is always turned back on, even if an assertion fails.
            main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Polls until dir holds exactly one file with the suffix and that file is not empty. The
     * one-slot array carries the file out of the lambda. The name must be fourteen digits and then
     * the suffix; the backslash escapes the suffix's leading dot in the pattern.
     */
    private static File awaitOne(File dir, String suffix) throws InterruptedException {
        File[] found = new File[1];
        await(suffix + " in " + dir, () -> {
            File[] files = dir.listFiles((d, name) -> name.endsWith(suffix));
            if (files == null || files.length != 1)
                return false;
            found[0] = files[0];
            return files[0].length() > 0;
        });
        assertTrue(found[0].getName(), found[0].getName().matches("\\d{14}\\" + suffix));
        return found[0];
    }

    /** Lets seconds pass on the main clock while frames keep coming, so the stream never times out. */
    private static void streamFor(int seconds) throws InterruptedException {
        for (int s = 0; s < seconds; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Real time for the frame source between the clock jumps, so frames keep arriving.
            Thread.sleep(100);
        }
    }

    private static void assertJpeg(byte[] b) {
        // Compares only the first two bytes with the JPEG start-of-image marker FF D8.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, new byte[] {b[0], b[1]});
    }

    /** One recording in dir: a container holding JPEG frames, and a JPEG thumbnail of the same name. */
    private static void assertRecording(File dir) throws Exception {
        // The .mp4 name gives the stem that the thumbnail must share.
        File video = awaitOne(dir, ".mp4");
        String stem = video.getName().replace(".mp4", "");
        // Also requires the .jpg to be the only one in the folder and to be JPEG data.
        assertJpeg(Files.readAllBytes(awaitOne(dir, ".jpg").toPath()));
        assertTrue(new File(dir, stem + ".jpg").exists());
        // The container layout checked here: a 16-byte header opening with "JPGV", then a
        // big-endian int length read by DataInputStream, then that many bytes of the first frame.
        try (DataInputStream in = new DataInputStream(new FileInputStream(video))) {
            byte[] head = new byte[16];
            in.readFully(head);
            assertEquals("JPGV", new String(head, 0, 4, "US-ASCII"));
            byte[] frame = new byte[in.readInt()];
            in.readFully(frame);
            assertJpeg(frame);
        }
    }
}
