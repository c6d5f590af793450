/*
 * Checks the splash screen behind the package's launch intent. After its delay it finishes and
 * starts MainActivity, and if it is rebuilt within that delay only one MainActivity start is
 * recorded. Each test waits in real time, then drains the main looper before it reads the started
 * activities.
 */
package com.tallator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    @Test
    public void launcherSplashOpensMainScreenAfterItsDelay() throws Exception {
        // The intent is resolved from the manifest, so the next assertion proves that the launcher
        // entry is LoadingActivity; the same intent then builds the splash.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.calvavik.nvdemo");
        assertEquals(LoadingActivity.class.getName(), launch.getComponent().getClassName());
        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();
        Thread.sleep(1700);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** Slip mended: a splash left within its delay (back, or a rotation that rebuilds it) opens nothing itself. */
    @Test
    public void splashLeftWithinItsDelayOpensMainScreenOnlyOnce() throws Exception {
        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().recreate().get();
        Thread.sleep(1700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The first poll took the one MainActivity start, and this poll must find none, so the
        // instance destroyed by recreate started nothing.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
