/*
 * Drives the stream-mode player through Robolectric on TestMedia recordings, each named by a
 * yyyyMMddHHmmss stamp and given a length in seconds. Every test opens the screen with the file's
 * path in the "videoPath" extra. It waits in real time, then drains the main looper before it
 * reads the labels or the native frame position through IMjpegOperation. The tests cover seeking,
 * play and pause, a clock that stops while the screen is left, and refusal of an empty recording.
 */
package com.tallator.activity;

import static com.tallator.TestMedia.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvavik.mjpeg.api.IMjpegOperation;
import com.calvavik.nvdemo.R;
import com.tallator.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The player of stream-mode recordings (NvStreamer's player on its recorder's file). */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    /**
     * setup() runs create, start and resume, so the player comes back visible. Callers that later
     * pause the screen or return to it keep this controller, not only the activity.
     */
    private static ActivityController<VideoPlayerActivity> open(File thumbnail) {
        return Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                        .putExtra("videoPath", thumbnail.getPath())).setup();
    }

    @Test
    public void playsPausesSeeksAndShowsTheRecordingClock() throws Exception {
        VideoPlayerActivity player = open(TestMedia.streamRecording("20240102120030", 80)).get();
        TextView now = (TextView) player.findViewById(R.id.cm215_videoplayer_curtime);
        TextView clock = (TextView) player.findViewById(R.id.tv_VideoPlayer_Time);
        View playPause = player.findViewById(R.id.cm215_videoplayer_play_state);
        // The 80-second length shows as /00:01:20, and the file name becomes the title before any
        // playback.
        assertEquals("/00:01:20", ((TextView) player.findViewById(R.id.cm215_videoplayer_totaltime)).getText().toString());
        assertEquals("20240102120030.mp4", ((TextView) player.findViewById(R.id.cm215_videoplayer_title)).getText().toString());
        Thread.sleep(300); // the player opens paused: its timing thread asks for the pause at once
        shadowOf(Looper.getMainLooper()).idle();
        TestMedia.showControls(player.findViewById(R.id.mjv_playback),
                player.findViewById(R.id.cm215_videoplayer_bottom_timebar_layout));

        // a tap on the bar at 70 of 80 s moves the native player to frame 70 * 13
        TestMedia.tap((SeekBar) player.findViewById(R.id.cm215_videoplayer_seekbar), 70f / 80);
        int frame = IMjpegOperation.getInstance().vedioGetPlayPos();
        // The range accepts frames 910 to 919, which leaves room for frames the native player
        // moves on before the position is read.
        assertTrue("frame " + frame, frame >= 910 && frame < 920);

        playPause.performClick();
        waitFor(now, "00:01:10");
        // 12:00:30 + 70 s: the elapsed seconds add to the time, not to the yyyyMMddHHmmss digits
        assertEquals("2024-01-02 12:01:40", clock.getText().toString());
        waitFor(now, "00:01:11");
        assertEquals("2024-01-02 12:01:41", clock.getText().toString());
        // Playback from the seek point has moved the native position past the frame read just
        // after the tap.
        assertTrue(IMjpegOperation.getInstance().vedioGetPlayPos() > frame);

        playPause.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String pausedAt = now.getText().toString();
        frame = IMjpegOperation.getInstance().vedioGetPlayPos();
        // While paused, neither the time label nor the native frame may change over more than a
        // second.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pausedAt, now.getText().toString());
        assertEquals(frame, IMjpegOperation.getInstance().vedioGetPlayPos());
    }

    @Test
    public void stopsTheClockWhileTheScreenIsLeftAndGoesOnOnReturn() throws Exception {
        ActivityController<VideoPlayerActivity> screen = open(TestMedia.streamRecording("20240102120030", 80));
        TextView now = (TextView) screen.get().findViewById(R.id.cm215_videoplayer_curtime);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        screen.get().findViewById(R.id.cm215_videoplayer_state).performClick();
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and stopping the controller models leaving for home. The label read here must
        // then stay the same while the screen is gone.
        screen.pause().stop(); // home
        String left = now.getText().toString();
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(left, now.getText().toString());
        // Returning runs restart, start and resume in Android's order, after which the clock must
        // move again.
        screen.restart().start().resume();
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(left, now.getText().toString());
    }

    @Test
    public void refusesARecordingWithoutFramesAndDoesNotGoOnToPlayIt() throws Exception {
        VideoPlayerActivity player = open(TestMedia.streamRecording("20240102120030", 0)).get();
        // A recording of zero seconds finishes the screen during setup and shows the too-short
        // toast. The total label stays empty because loading never got that far.
        assertTrue(player.isFinishing());
        assertEquals(player.getString(R.string.recording_time_too_short_no_play), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) player.findViewById(R.id.cm215_videoplayer_totaltime)).getText().toString());
    }
}
