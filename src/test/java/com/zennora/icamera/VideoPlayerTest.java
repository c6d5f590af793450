/*
 * Runs the play, pause, seek and clock checks of the stream-mode test against the direct-mode
 * VideoPlayer. It also checks that a recording played to its end closes both the screen and its
 * file. Recordings come from TestMedia, named by a time stamp and given a length in seconds, and
 * their path goes in the "videoPath" extra.
 */
package com.zennora.icamera;

import static com.tallator.TestMedia.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvavik.nvdemo.R;
import com.tallator.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The player of direct-mode recordings (libicamera's player on its recorder's file). */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    @Test
    public void playsPausesSeeksAndShowsTheRecordingClock() throws Exception {
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class).putExtra("videoPath",
                        TestMedia.directRecording("20240102120030", 80).getPath())).setup().get();
        TextView now = (TextView) player.findViewById(R.id.cm215_videoplayer_curtime);
        TextView clock = (TextView) player.findViewById(R.id.tv_VideoPlayer_Time);
        View playPause = player.findViewById(R.id.cm215_videoplayer_play_state);
        SeekBar bar = (SeekBar) player.findViewById(R.id.cm215_videoplayer_seekbar);
        assertEquals("/00:01:20", ((TextView) player.findViewById(R.id.cm215_videoplayer_totaltime)).getText().toString());
        assertEquals("20240102120030.mp4", ((TextView) player.findViewById(R.id.cm215_videoplayer_title)).getText().toString());
        Thread.sleep(300); // the player opens paused once its first frame is read
        shadowOf(Looper.getMainLooper()).idle();
        TestMedia.showControls(player.findViewById(R.id.playback_surfaceview),
                player.findViewById(R.id.cm215_videoplayer_bottom_timebar_layout));

        TestMedia.tap(bar, 70f / 80);
        // Here the seek is checked on the bar itself. Its progress counts seconds, so a tap at
        // 70/80 of an 80-second bar gives 70.
        assertEquals(70, bar.getProgress());
        playPause.performClick();
        waitFor(now, "00:01:10");
        // 12:00:30 + 70 s: the elapsed seconds add to the time, not to the yyyyMMddHHmmss digits
        assertEquals("2024-01-02 12:01:40", clock.getText().toString());
        waitFor(now, "00:01:11");
        assertEquals("2024-01-02 12:01:41", clock.getText().toString());

        playPause.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String pausedAt = now.getText().toString();
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        // After the second click pauses, more than a second of real time must leave the time label
        // unchanged.
        assertEquals(pausedAt, now.getText().toString());
    }

    @Test
    public void closesTheFileWhenItClosesItselfAtTheEnd() throws Exception {
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class).putExtra("videoPath",
                        TestMedia.directRecording("20240102130000", 1).getPath())).setup().get();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        player.findViewById(R.id.cm215_videoplayer_play_state).performClick();
        // Each pass sleeps 20 ms of real time and advances the looper clock by 100 ms. Over at
        // most 100 passes, the 1-second recording gets about 10 s of looper time to end and finish
        // the screen.
        for (int i = 0; i < 100 && !player.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(player.isFinishing());
        // A new ICameraOperation on the same player reads the total frame count. A count of 0
        // shows the file was closed when the player closed itself.
        assertEquals(0, new ICameraOperation(player).iCameraGetTotalFrame()); // no file open
    }
}
