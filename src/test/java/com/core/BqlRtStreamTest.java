package com.core;

import static com.core.BqlRtStream.STATE_DEFAULT;
import static com.core.BqlRtStream.STATE_INITIALING;
import static com.core.BqlRtStream.STATE_READY;
import static com.core.BqlRtStream.STATE_RELEASING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tallator.TestCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The stream singleton's states follow the native core's messages (1281 init, 1283 exit). */
@RunWith(RobolectricTestRunner.class)
public class BqlRtStreamTest {
    private final BqlRtStream stream = BqlRtStream.getInstance();
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs up to 500 rounds of 10 ms real sleep plus 10 ms of looper time, about 5 s in all; the
     * final assert reports the state actually reached if the wait runs out.
     */
    private void until(int state) throws InterruptedException {
        for (int i = 0; i < 500 && stream.getState() != state; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals(state, stream.getState());
    }

    @Test
    public void statesFollowTheCoreAndANewTargetWaitsForTheCoreToExit() throws Exception {
        TestCamera.start();
        // Releasing first lets each test begin at STATE_DEFAULT, whatever state the singleton was
        // left in.
        BqlRtStream.release();
        until(STATE_DEFAULT);
        assertTrue(BqlRtStream.initial(app, "127.0.0.1"));
        assertEquals(STATE_INITIALING, stream.getState());
        until(STATE_READY);
        assertTrue(BqlRtStream.initial(app, "127.0.0.1")); // same camera: nothing to do
        assertEquals(STATE_READY, stream.getState());
        // another address while ready: released first, started 200 ms after the core exits
        assertTrue(BqlRtStream.initial(app, "localhost"));
        // The state is RELEASING at once; the new target starts only after the core exits, so the
        // stream passes DEFAULT before reaching READY.
        assertEquals(STATE_RELEASING, stream.getState());
        until(STATE_DEFAULT);
        until(STATE_READY);
        // a link while releasing is only queued
        BqlRtStream.release();
        assertTrue(BqlRtStream.initial(app, "127.0.0.1"));
        assertEquals(STATE_RELEASING, stream.getState());
        until(STATE_DEFAULT);
        until(STATE_READY);
    }

    @Test
    public void listenersMayRemoveThemselvesWhileTheyHandleAMessage() throws Exception {
        TestCamera.start();
        BqlRtStream.release();
        until(STATE_DEFAULT);
        List<Integer> got = new ArrayList<>();
        NvMsgHandlerListener[] listeners = new NvMsgHandlerListener[2];
        for (int i = 0; i < 2; i++) {
            // n is a per-iteration copy, and the array slot lets each lambda refer to itself for
            // removal.
            int n = i;
            listeners[n] = (msg, param, obj) -> {
                got.add(msg);
                stream.removeMsgHandleListener(listeners[n]);
                return false;
            };
            stream.addMsgHandleListener(listeners[n]);
        }
        assertTrue(BqlRtStream.initial(app, "127.0.0.1"));
        until(STATE_READY);
        // Both listeners got the init message once each, so removing the current listener during
        // dispatch neither skips the next one nor repeats it.
        assertEquals(List.of(BqlRtStream.BQL_STREAM_SYS_MSG_INIT, BqlRtStream.BQL_STREAM_SYS_MSG_INIT), got);
    }

    @Test
    public void anInitMessageAfterReleaseLeavesTheStreamReleasing() throws Exception {
        TestCamera.start();
        BqlRtStream.release();
        until(STATE_DEFAULT);
        assertTrue(BqlRtStream.initial(app, "127.0.0.1"));
        // A real sleep without idling the looper leaves the init message queued; runOneTask below
        // then delivers just that one message after the release.
        Thread.sleep(500); // the core connects and queues its init message
        BqlRtStream.release();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the init message
        assertEquals(STATE_RELEASING, stream.getState());
        // While releasing, a read returns 0 bytes.
        assertEquals(0, stream.GetStreamData(new byte[16]));
        until(STATE_DEFAULT);
    }
}
