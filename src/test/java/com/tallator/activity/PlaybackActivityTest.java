/*
 * Builds PlaybackActivity over media files that TestMedia writes first, then waits in loaded until
 * the videos grid gets a new adapter, since the gallery loads its lists on a thread of its own.
 * The tests click grid items, long-press them to pick them, and tap rows of the action bar's more
 * menu through menu. Then they check the intents started, toasts and dialogs, and which files
 * remain on disk. open sets the four fields, so each test creates its files before calling it.
 */
package com.tallator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.calvavik.nvdemo.R;
import com.tallator.TestMedia;
import com.zennora.icamera.VideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The gallery of photos and recordings. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {

    /**
     * Kept so a test can replay lifecycle steps on the same activity after it was covered.
     */
    private ActivityController<PlaybackActivity> screen;
    private PlaybackActivity gallery;
    private GridView photos;
    private GridView videos;

    @Test
    public void listsThePhotosAndRecordingsOpensAPhotoAndPlaysEachKindOfRecording() throws Exception {
        File p0 = TestMedia.photo("20240102110000"), p1 = TestMedia.photo("20240102110100");
        // TestMedia returns the .jpg beside the recording: the .mp4 path is formed from it by
        // swapping the extension, as the checks below do.
        File stream = TestMedia.streamRecording("20240102120000", 30);
        File direct = TestMedia.directRecording("20240102130000", 20);
        // a recording under 160,000 bytes is taken for broken and removed with its thumbnail
        File tooSmall = TestMedia.streamRecording("20240102140000", 2);
        open();
        assertEquals(2, photos.getCount());
        // Two recordings remain, the stream and the direct one, because the undersized one was
        // removed during loading.
        assertEquals(2, videos.getCount());
        // Both the thumbnail and the .mp4 of the undersized recording must be gone.
        assertFalse(tooSmall.exists() || new File(tooSmall.getPath().replace(".jpg", ".mp4")).exists());
        assertTrue(new File(stream.getPath().replace(".jpg", ".mp4")).exists());

        // Opening photo 1 hands the viewer the whole list in grid order and position 1.
        photos.performItemClick(photos.getChildAt(1), 1, 1);
        Intent viewer = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Arrays.asList(p0.getPath(), p1.getPath()), viewer.getStringArrayListExtra("photosPathList"));
        assertEquals(1, viewer.getIntExtra("positon", -1));
        // The dialog shown before the reload; stepping one task at a time stops as soon as another
        // dialog becomes the latest, before later tasks run.
        Dialog shown = ShadowDialog.getLatestDialog();
        while (ShadowDialog.getLatestDialog() == shown) // up to the start of the reload
            shadowOf(Looper.getMainLooper()).runOneTask();
        // Gives the loading thread time to run before the grid counts are read.
        Thread.sleep(300);
        assertEquals(2, photos.getAdapter().getCount()); // the reload leaves the shown lists alone
        // Waits until the videos grid has an adapter other than the one it had before the photo
        // was opened.
        loaded(videos.getAdapter()); // the gallery reloads its lists when a photo is opened
        // back from the viewer, which covered the gallery, a photo deleted there leaves the grid
        screen.pause().stop().restart().start().resume();
        // The shared static photo list is edited directly, as the viewer would do, and the
        // broadcast then makes the grid reread it, leaving one photo.
        PlaybackActivity.photos.remove(1);
        gallery.sendBroadcast(new Intent("com.action.send.ACTION_DELETE_PHOTO"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, photos.getCount());

        // The second tab moves the pager to page 1, the recordings.
        gallery.findViewById(R.id.text2).performClick();
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.vPager)).getCurrentItem());
        // Child 0 is the stream recording, which opens VideoPlayerActivity; child 1, the direct
        // recording, opens VideoPlayer, and each gets its .jpg path as "videoPath".
        videos.performItemClick(videos.getChildAt(0), 0, 0);
        Intent player = shadowOf(gallery).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(stream.getPath(), player.getStringExtra("videoPath"));
        videos.performItemClick(videos.getChildAt(1), 1, 1);
        player = shadowOf(gallery).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals(direct.getPath(), player.getStringExtra("videoPath"));
    }

    @Test
    public void cancelDropsASelectionAndUntickingAfterSelectAllKeepsTheFile() throws Exception {
        File p0 = TestMedia.photo("20240102110000"), p1 = TestMedia.photo("20240102110100"),
                p2 = TestMedia.photo("20240102110200");
        open();
        photos.getChildAt(1).performLongClick();
        menu(1); // cancel
        menu(2); // delete (the third row outside Chinese)
        // With the selection cancelled, delete has nothing to remove and shows the no-choice toast
        // instead.
        assertEquals(gallery.getString(R.string.no_choose_delete_photo), ShadowToast.getTextOfLatestToast());

        photos.getChildAt(0).performLongClick();
        menu(0); // select all, after the long press had picked photo 0
        // After select all, the long-pressed photo 0 must be picked once only, so one item click
        // unticks it and only p1 and p2 are deleted.
        photos.performItemClick(photos.getChildAt(0), 0, 0); // untick photo 0
        menu(2);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(p0.exists());
        assertFalse(p1.exists() || p2.exists());
        assertEquals(1, photos.getCount());
    }

    /**
     * Runs in both grids: a second long press on an already picked item must not add it again, or
     * the untick would leave one copy and delete the file.
     */
    @Test
    public void aLongPressOnAPickedItemKeepsItOnceSoUntickingItKeepsTheFile() throws Exception {
        File p0 = TestMedia.photo("20240102110000"), p1 = TestMedia.photo("20240102110100");
        File v0 = TestMedia.streamRecording("20240102120000", 30), v1 = TestMedia.streamRecording("20240102120100", 30);
        open();
        for (GridView grid : new GridView[] { photos, videos }) {
            // text1 shows the photos page and text2 the recordings page before each grid is used.
            gallery.findViewById(grid == photos ? R.id.text1 : R.id.text2).performClick();
            grid.getChildAt(0).performLongClick();
            shadowOf(Looper.getMainLooper()).idle();
            grid.getChildAt(0).performLongClick(); // the same item again
            shadowOf(Looper.getMainLooper()).idle();
            grid.performItemClick(grid.getChildAt(0), 0, 0); // untick it
            grid.performItemClick(grid.getChildAt(1), 1, 1);
            menu(2); // delete
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(p0.exists() && v0.exists());
        assertFalse(p1.exists() || v1.exists());
    }

    @Test
    public void sharesAPhotoInChineseThroughAndroidsShare() throws Exception {
        // The preference stores the string "false", not a boolean, and is committed before the
        // gallery is built so its menu is in Chinese.
        RuntimeEnvironment.getApplication().getSharedPreferences("isEnglish", Context.MODE_PRIVATE)
                .edit().putString("isEnglish", "false").commit();
        TestMedia.photo("20240102110000");
        File p1 = TestMedia.photo("20240102110100");
        open();
        photos.getChildAt(1).performLongClick();
        // In Chinese the share action has its own row, index 2, which in the other language is
        // delete.
        menu(2); // share: a row of its own in Chinese
        View platforms = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(View.GONE, platforms.findViewById(R.id.QQ).getVisibility()); // no client app here
        // The qzone entry goes through Android's chooser, so the intent checked is ACTION_CHOOSER
        // wrapping an ACTION_SEND of the long-pressed photo's file Uri.
        platforms.findViewById(R.id.qzone).performClick();

        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(p1), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Builds and runs the activity through setup, caches its grids, then waits from a null
     * adapter, which means the first load.
     */
    private void open() throws InterruptedException {
        screen = Robolectric.buildActivity(PlaybackActivity.class).setup();
        gallery = screen.get();
        photos = (GridView) gallery.findViewById(R.id.gd_Photos);
        videos = (GridView) gallery.findViewById(R.id.gd_Videos);
        loaded(null);
    }

    /** Waits for the lists the gallery (re)loads on a thread of its own (up to 5 s). */
    private void loaded(Object before) throws InterruptedException {
        // At most 250 passes of 20 ms, about 5 s; each pass sleeps and then runs the main looper
        // so results posted by the loading thread get applied.
        for (int i = 0; i < 250 && videos.getAdapter() == before; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the adapter never changed within the limit.
        assertTrue(videos.getAdapter() != before);
        // One more run of the looper, so work posted along with the new adapter is done before the
        // grids are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on a row of the action bar's "more" menu. */
    private void menu(int row) {
        // Each call opens the popup again, so every row tap starts from a freshly shown menu.
        gallery.findViewById(R.id.iv_playback_actionbar_more).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Runs posted work before the rows are read, so the list has children to click.
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = (ListView) popup.getContentView().findViewById(R.id.listview_Popup_actionbar_more);
        // The row view, position and id are all passed as the same index.
        rows.performItemClick(rows.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
