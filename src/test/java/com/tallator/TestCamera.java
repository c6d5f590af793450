package com.tallator;

import android.os.Environment;
import android.os.StatFs;

import camera.CameraDevice;

import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;

/**
 * The camera stand-in of stubs/device, started once for the test JVM on camera.host (loopback),
 * and the free space the phone's storage reports.
 */
public final class TestCamera {
    private static CameraDevice device;

    public static synchronized CameraDevice start() throws IOException {
        if (device == null)
            device = CameraDevice.start(System.getProperty("camera.host"));
        return device;
    }

    /** Makes the storage root report this many free megabytes. */
    public static void freeSpace(int mb) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), mb * 256, mb * 256, mb * 256);
    }
}
