/*
 * Drives the app for a fixed time through one loop: start builds the world, the frame callback and
 * the launcher activity, then world.run calls follow on every tick at real-time speed. follow acts
 * as the phone and the user on whatever the current activity asked for. It then builds a one-line
 * description of the screen with describe and, only when that line changes, prints it and writes a
 * PNG through save. The fields screen, shown and listShown carry state from tick to tick, while
 * frames and latest are filled by the frame callback and read when describing and drawing.
 */
package com.tallator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvavik.mjpeg.api.IMjpegOperation;
import com.calvavik.nvdemo.R;
import com.core.BqlRtStream;
import com.zennora.icamera.NavigationSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start (README): the app as a phone runs it, with Robolectric as the host. It starts the
 * camera stand-in on loopback, gives the phone a camera network (WifiWorld), launches the app
 * through its launcher intent and keeps it running for -Dstart.seconds, printing what the screen
 * shows as it changes and saving a PNG of each screen under target/start/. It plays the user only
 * where the app asks for a choice: it taps the camera network listed in the Wi-Fi dialog.
 * Run alone (its graphics mode differs from the tests'): mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Emptied at the start of each run, so only this run's screens remain.
     */
    private final File dir = new File("target/start");
    /**
     * frames and latest are written by the frame callback and read by describe and drawSurface;
     * the atomic counter and the volatile field make a write from another thread visible.
     */
    private final AtomicInteger frames = new AtomicInteger();
    private volatile byte[] latest;
    private final long t0 = System.currentTimeMillis();
    /**
     * The controller of the activity on screen, replaced whenever the app starts another activity.
     */
    private ActivityController<? extends Activity> screen;
    /**
     * The last printed description; starting empty makes the first one always differ, because
     * describe always begins with the activity's class name.
     */
    private String shown = "";
    /**
     * Whether the Wi-Fi list was listed on the previous tick, so the tap happens once each time
     * the list appears, not on every tick.
     */
    private boolean listShown;
    private int shots;

    @Test
    public void start() throws Exception {
        // Runs for 30 seconds unless -Dstart.seconds is given.
        long seconds = Long.getLong("start.seconds", 30);
        dir.mkdirs();
        for (File f : dir.listFiles())
            f.delete();
        WifiWorld world = new WifiWorld(TestCamera.start().name, WifiWorld.PAIRING_BSSID, System.getProperty("camera.host"));
        IMjpegOperation.getInstance().setFrameBufferCallBack((frame, length) -> {
            frames.incrementAndGet();
            // Copying exactly length bytes gives latest one whole frame that stays fixed even if
            // the passed buffer changes later; the frame itself is returned unchanged.
            latest = Arrays.copyOf(frame, length);
            return frame;
        });
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        step("launcher intent: " + launch.getComponent().getShortClassName());
        screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup();
        // Speed 1 keeps the app's timers at real time, and a done check that is always false runs
        // the loop for the full duration.
        world.run(() -> {
            follow();
            return false;
        }, seconds * 1000, 1);
        step("ran " + seconds + " s; " + shots + " screens saved in " + dir);
    }

    /** Does what the phone and its user do, then prints and saves the screen if it changed. */
    private void follow() {
        // Each call takes the next started intent off the queue, so every intent is handled once,
        // on the tick after the app sends it.
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            String[] asked = next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            step("app asks for " + String.join(", ", asked) + "; user allows");
            // Every permission the app asks for is granted, as a user who always allows.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        } else if (next != null && next.getComponent() == null) {
            step("app sends " + next);
        } else if (next != null) { // the phone starts the activity the app asked for
            step("app starts " + next.getComponent().getShortClassName());
            // Follows Android's order: the old activity pauses, the new one is created, started
            // and resumed, and only then is the old one stopped, and destroyed only if it is
            // finishing.
            ActivityController<? extends Activity> previous = screen.pause();
            try {
                if (RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(next.getComponent(), 0)
                        .screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    RuntimeEnvironment.setQualifiers("+land"); // the phone turns the screen
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup();
            } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
            previous.stop();
            if (previous.get().isFinishing())
                previous.destroy();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a showing one counts.
        dialog = dialog != null && dialog.isShowing() ? dialog : null;
        String text = describe(dialog);
        if (!text.equals(shown)) {
            shown = text;
            step(text);
            save(dialog);
        }
        ListView list = dialog == null ? null : dialog.findViewById(R.id.lv_dialog_wifilist);
        // Needs both adapter items and laid-out rows, because the tap below uses getChildAt(0),
        // which exists only after layout.
        boolean listed = list != null && list.isShown() && list.getCount() > 0 && list.getChildCount() > 0;
        // Taps only on the change from not listed to listed, so a list that stays open is not
        // tapped again.
        if (listed && !listShown) { // the user taps the camera network
            step("user taps " + ((TextView) list.getChildAt(0).findViewById(R.id.wc__wifi_listview_item_id)).getText());
            list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        }
        listShown = listed;
    }

    /** What the screen shows: activity, Wi-Fi dialog, connection, frames, camera status. */
    private String describe(Dialog dialog) {
        Activity activity = screen.get();
        StringBuilder s = new StringBuilder(activity.getClass().getSimpleName());
        TextView title = dialog == null ? null : dialog.findViewById(R.id.tv_dialog_title);
        // A dialog with the title view is taken as the Wi-Fi dialog; any other showing dialog is
        // named by its class.
        if (dialog != null && title == null)
            s.append(" | dialog ").append(dialog.getClass().getSimpleName());
        if (title != null) {
            s.append(" | Wi-Fi dialog: ").append(title.getText());
            ListView list = dialog.findViewById(R.id.lv_dialog_wifilist);
            if (list.isShown())
                for (int i = 0; i < list.getCount(); i++)
                    s.append(" [").append(((android.net.wifi.ScanResult) list.getItemAtPosition(i)).SSID).append(']');
        }
        // The stream part is added only on an activity whose layout has the live view.
        if (activity.findViewById(R.id.mjpegview) != null) {
            int state = BqlRtStream.getInstance().getState();
            // The state indexes a five-entry table, so 0 reads idle and 4 reads paused; a state
            // outside 0 to 4 would throw.
            s.append(" | camera ").append(NavigationSocket.serverAddress.isEmpty() ? "not linked" : NavigationSocket.serverAddress)
                    .append(", stream ").append(new String[] {"idle", "connecting", "live", "releasing", "paused"}[state])
                    .append(frames.get() > 0 ? ", frames shown" : ", no frame yet");
            List<String> lit = new ArrayList<>();
            ViewGroup bar = activity.findViewById(R.id.layout_top_remote_menubar);
            for (int i = 0; i < bar.getChildCount(); i++) {
                View icon = bar.getChildAt(i);
                // The resource id the icon's drawable was loaded from; it is 0 when the child is
                // not an ImageView or the drawable came from no resource.
                int res = icon instanceof ImageView ? shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId() : 0;
                String name = res == 0 ? "" : activity.getResources().getResourceEntryName(res);
                // An icon counts as lit when its entry name ends in _h or 1; main_remote_x_h is
                // listed as x.
                if (icon.isShown() && (name.endsWith("_h") || name.endsWith("1")))
                    lit.add(name.replace("main_remote_", "").replace("_h", ""));
            }
            s.append(" | camera status: ").append(lit.isEmpty() ? "-" : String.join(", ", lit));
            if (activity.findViewById(R.id.layout_center_loading).isShown())
                s.append(", loading");
        }
        return s.toString();
    }

    /** The activity's window with the dialog's window centred on it, as a PNG. */
    private void save(Dialog dialog) {
        View root = screen.get().getWindow().getDecorView();
        // Width and height are kept at least 1 because createBitmap rejects zero sizes before the
        // first layout.
        Bitmap png = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(png);
        canvas.drawColor(Color.BLACK);
        root.draw(canvas);
        // The frame goes on after the view tree, because the live view's surface is not painted by
        // the decor view's draw.
        drawSurface(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // Dims the activity behind the dialog with black at alpha 0x99, about 60%.
            canvas.drawColor(0x99000000);
            // Centres the dialog: a 1080-wide image and a 756-wide dialog window give an x offset
            // of (1080 - 756) / 2 = 162.
            canvas.translate((png.getWidth() - window.getWidth()) / 2f, (png.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // Files are numbered in order, such as 03- followed by the activity's simple name, so a
        // directory listing follows the run.
        File file = new File(dir, String.format("%02d-%s.png", ++shots, screen.get().getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The phone's compositor: the live frame on the live view's surface, under the views above it. */
    private void drawSurface(Canvas canvas) {
        View video = screen.get().findViewById(R.id.mjpegview);
        byte[] frame = latest;
        // With no live view, no frame yet, or a hidden view, nothing is drawn over the views.
        if (video == null || frame == null || !video.isShown())
            return;
        int[] at = new int[2];
        video.getLocationInWindow(at);
        canvas.drawBitmap(BitmapFactory.decodeByteArray(frame, 0, frame.length), null,
                new Rect(at[0], at[1], at[0] + video.getWidth(), at[1] + video.getHeight()), null);
        ViewGroup parent = (ViewGroup) video.getParent();
        // Only siblings after the live view are redrawn, since they sit above it within the same
        // parent.
        for (int i = parent.indexOfChild(video) + 1; i < parent.getChildCount(); i++) {
            View above = parent.getChildAt(i);
            if (above.getVisibility() != View.VISIBLE)
                continue;
            // draw paints from the canvas origin, so each view is shifted to its place in the
            // window, and the canvas is restored afterwards.
            above.getLocationInWindow(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            above.draw(canvas);
            canvas.restore();
        }
    }

    private void step(String what) {
        // Prints the seconds since this test object was created, to one decimal place.
        System.out.printf("[start %5.1f s] %s%n", (System.currentTimeMillis() - t0) / 1000.0, what);
    }
}
