package com.tallator;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvavik.mjpeg.api.IMjpegOperation;
import com.zennora.icamera.ICameraOperation;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Gallery files under the storage root: photos, and recordings made by the app's own recorders
 * (stream mode: IMjpegOperation over NvStreamer, 13 fps; direct mode: ICameraOperation at
 * 15 fps) from a small JPEG, each with its .jpg thumbnail beside the .mp4. Names are
 * yyyyMMddHHmmss stamps, as the app gives them. And the touches the two players' tests share.
 */
public final class TestMedia {

    /** A small real JPEG (about 700 bytes). */
    public static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public static File dir(String rel) {
        File dir = new File(Environment.getExternalStorageDirectory(), "TALLATOR/" + rel);
        dir.mkdirs();
        return dir;
    }

    /** A photo TALLATOR/PHOTOS/name.jpg. */
    public static File photo(String name) throws IOException {
        return write(new File(dir("PHOTOS"), name + ".jpg"), jpeg(Color.BLUE));
    }

    /** A stream-mode recording TALLATOR/VIDEOS/stamp.mp4 of the given seconds; returns its thumbnail. */
    public static File streamRecording(String stamp, int seconds) throws IOException {
        File thumb = write(new File(dir("VIDEOS"), stamp + ".jpg"), jpeg(Color.GREEN));
        IMjpegOperation recorder = IMjpegOperation.getInstance();
        recorder.iCameraRecStart(thumb.getPath().replace(".jpg", ".mp4"));
        byte[] frame = jpeg(Color.GREEN);
        for (int i = 0; i < seconds * IMjpegOperation.FRAME_RATE; i++)
            recorder.iCameraRecInsertData(frame, frame.length);
        recorder.iCameraRecStop();
        return thumb;
    }

    /** A direct-mode recording TALLATOR/VIDEOS/VIDEO/stamp.mp4 of the given seconds; returns its thumbnail. */
    public static File directRecording(String stamp, int seconds) throws IOException {
        File thumb = write(new File(dir("VIDEOS/VIDEO"), stamp + ".jpg"), jpeg(Color.RED));
        ICameraOperation recorder = new ICameraOperation(RuntimeEnvironment.getApplication());
        recorder.iCameraRecSetParams(640, 480, 15);
        recorder.iCameraRecStart(thumb.getPath().replace(".jpg", ".mp4"));
        byte[] frame = jpeg(Color.RED);
        for (int i = 0; i < seconds * 15; i++)
            recorder.iCameraRecInsertData(frame, frame.length);
        recorder.iCameraRecStop();
        return thumb;
    }

    private static File write(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    /** Taps the picture until the players' control bars show (they hide themselves on a timer). */
    public static void showControls(View picture, View bottomBar) {
        picture.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (bottomBar.getVisibility() != View.VISIBLE) {
            picture.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A tap on the seek bar at the given fraction of its length. */
    public static void tap(SeekBar bar, float fraction) {
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    /** Runs the main looper until the text shows (the players' clocks run on real time), up to 5 s. */
    public static void waitFor(TextView view, String text) throws InterruptedException {
        for (int i = 0; i < 250 && !text.equals(view.getText().toString()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, view.getText().toString());
    }
}
