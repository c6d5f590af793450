/*
 * Opens PhotoViewActivity on two photo paths passed as the "photosPathList" and "positon" extras.
 * It finds each page's PhotoView by the file name in the page title, and feeds it synthetic
 * MotionEvents: pinch spreads two fingers to zoom in, and swipe drags one finger across the pager
 * to change pages. The test checks that a page zoomed before a swipe is back at scale 1 once the
 * pager has moved away from it, in both directions.
 */
package com.tallator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calvavik.nvdemo.R;
import com.tallator.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

/** The photo viewer. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewActivityTest {

    @Test
    public void pinchZoomsAndASwipeResetsThePageLeft() throws Exception {
        // two photos, swiped 0 -> 1 -> 0: the zoom-reset cache must hold each page at its index
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(TestMedia.photo("20240102110000").getPath());
        paths.add(TestMedia.photo("20240102110100").getPath());
        // The start index goes under the key "positon", the same key PlaybackActivityTest reads
        // from the viewer intent the gallery starts.
        ViewPager pager = (ViewPager) Robolectric.buildActivity(PhotoViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity.class)
                        .putStringArrayListExtra("photosPathList", paths).putExtra("positon", 0))
                .setup().get().findViewById(R.id.viewPager);
        // Pages are matched by their title text rather than by child index, since the pager's
        // children are the views it has laid out, not a list ordered by page.
        PhotoView first = page(pager, "20240102110000.jpg");
        pinch(first);
        assertTrue("scale " + first.getScale(), first.getScale() > 1.2f);

        // From 90% to 10% of the width is a leftward drag, moving from page 0 to page 1; the swipe
        // at 404 runs the other way.
        swipe(pager, 0.9f, 0.1f);
        assertEquals(1, pager.getCurrentItem());
        // Checking the first page after the move shows the reset is applied to the page that was
        // left, not to the one newly shown.
        assertEquals(1f, first.getScale(), 0.01f);
        PhotoView second = page(pager, "20240102110100.jpg");
        pinch(second);
        assertTrue(second.getScale() > 1.2f);
        swipe(pager, 0.1f, 0.9f);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(1f, second.getScale(), 0.01f);
    }

    /** The photo of the page titled with this file name. */
    private static PhotoView page(ViewPager pager, String name) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (name.equals(((TextView) page.findViewById(R.id.title_data)).getText().toString()))
                return (PhotoView) page.findViewById(R.id.photoView);
        }
        // Only the pager's current children are searched, so a page that is not laid out fails
        // here rather than returning null.
        throw new AssertionError("no page " + name);
    }

    /** Two fingers moving apart across the middle of the view. */
    private static void pinch(View v) {
        // Two pointers, ids 0 and 1, both finger tools, both at the view's vertical middle; only
        // their x positions change per step.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].y = v.getHeight() / 2f;
        }
        float c = v.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (int s = 0; s <= 12; s++) {
            // Each finger starts 60 px from the centre and moves 9 px outward per step up to step
            // 10: a 120 px gap at step 0 grows to 300 px, and steps 11 and 12 stay there.
            at[0].x = c - 60 - 9 * Math.min(s, 10);
            at[1].x = c + 60 + 9 * Math.min(s, 10);
            // The 13 steps run DOWN, POINTER_DOWN for pointer index 1, nine MOVEs, POINTER_UP for
            // index 1, then UP; the index is shifted in by ACTION_POINTER_INDEX_SHIFT.
            int action = s == 0 ? MotionEvent.ACTION_DOWN : s == 1 ? MotionEvent.ACTION_POINTER_DOWN | second
                    : s == 11 ? MotionEvent.ACTION_POINTER_UP | second : s == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The pointer count is 1 at DOWN and UP so that only the first pointer is sent, and 2
            // in between; events are 10 ms apart on a common down time.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * s, action, s == 0 || s == 12 ? 1 : 2,
                    props, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /** One finger across the pager, from and to these fractions of its width. */
    private static void swipe(View v, float from, float to) {
        // One down time for the whole gesture, with the moves 10 ms apart and the up at 110 ms.
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f, w = v.getWidth();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from * w, y, 0));
        for (int s = 1; s <= 10; s++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * s, MotionEvent.ACTION_MOVE, (from + (to - from) * s / 10) * w, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to * w, y, 0));
        // Runs the main looper's due work so the pager finishes settling before the caller reads
        // its current item.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
