/*
 * Decodes image files into bitmaps scaled down toward a requested size on one background thread,
 * and keeps the results in a memory cache keyed by path. loadBitmap returns a cached bitmap at
 * once, or returns null and queues a decode. The decoded result is posted through a Handler to the
 * caller's listener and then cached. Every caller shares the one static instance, so they share
 * the same cache and worker thread.
 */
package com.tallator.images;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapLoader {

    public interface OnBitmapLoadedListener {// load图片完成后的显示
        void onBitmapLoaded(Bitmap bitmap, String path);
    }

    private static BitmapLoader INSTANCE = new BitmapLoader();

    public static BitmapLoader getInstance() {
        return INSTANCE;
    }

    private BitmapLoader() {
        // maxMemory is converted to kilobytes so the cache limit and sizeOf use the same unit; a
        // 256 MB heap gives 262144 KB and a cache limit of 32768 KB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
// 设置图片缓存大小为程序最大可用内存的1/8
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
// 重写此方法来衡量每张图片的大小,默认返回图片数量。
                return calculateSize(key, value);
            }

            // Returns the size in kilobytes as row bytes times height divided by 1024, truncated;
            // a 400x300 ARGB_8888 bitmap has 1600 row bytes, so 1600*300/1024 = 468, while a
            // bitmap under 1 KB counts as 0.
            protected int calculateSize(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };
    }

    // 缓存
    private LruCache<String, Bitmap> memoryCache;// 图片缓存类

    /**
     * With a single thread, decodes run one at a time in the order they were queued.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    @SuppressLint("HandlerLeak")
    public Bitmap loadBitmap(final String path, final Point size, final OnBitmapLoadedListener listener) {
        Bitmap bitmap = getCachedBitmap(path);
        // The Handler is bound to the looper of the thread that calls loadBitmap, so the listener
        // runs on that thread rather than on the worker; that thread must have a Looper. The
        // Handler is created on every call, even when a cached bitmap is returned and the listener
        // never fires.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // msg.obj is null when decoding failed, and the listener receives that null.
                listener.onBitmapLoaded((Bitmap) msg.obj, path);
            }
        };

        if (bitmap == null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The size fields are read only when the task runs, so they reflect the
                    // Point's values at that moment; a null size becomes 0x0, which means no
                    // scaling.
                    Bitmap bitmap = decodeSampledBitmap(path, //
                            size == null ? 0 : size.x, //
                            size == null ? 0 : size.y);
                    Message msg = handler.obtainMessage();
                    msg.obj = bitmap;
                    handler.sendMessage(msg);
                    // The bitmap is cached after the message is sent, so the listener may run
                    // before the cache holds it; two calls for the same path that are queued
                    // before either finishes will both decode.
                    cacheBitmap(path, bitmap);
                }
            });
        }
        // A null return means "not cached yet"; the result arrives later through the listener.
        return bitmap;
    }

    private void cacheBitmap(String key, Bitmap bitmap) {
        // An entry already stored for the key is kept, and a null decode result is never stored.
        if (getCachedBitmap(key) == null) {
            if (bitmap != null) {
                memoryCache.put(key, bitmap);
            }
        }
    }

    /**
     * A hit also marks the entry as most recently used for eviction.
     */
    public Bitmap getCachedBitmap(String key) {
        return memoryCache.get(key);

    }

    private Bitmap decodeSampledBitmap(String path, int reqWidth,
                                       int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);
        options.inJustDecodeBounds = false;
        // The second pass decodes the pixels at the chosen sample size; it yields null if the file
        // can't be decoded.
        return BitmapFactory.decodeFile(path, options);
    }

    private int calculateInSampleSize(BitmapFactory.Options options,
                                      int reqWidth, int reqHeight) {
        // Zero in either dimension means there is no target size, so the image decodes at full
        // size.
        if (reqWidth == 0 || reqHeight == 0)
            return 1;

        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;


        // The factor only shrinks; an image that already fits keeps factor 1.
        if (width > reqWidth || height > reqHeight) {

            final int widthRatio = Math.round((float) width / (float) reqWidth);
            final int heightRatio = Math.round((float) height
                    / (float) reqHeight);

            // The smaller ratio is taken so both sides stay near or above the target; 4000x3000
            // for 200x200 gives ratios 20 and 15, so the factor is 15.
            inSampleSize = widthRatio < heightRatio ? widthRatio : heightRatio;
        }

        return inSampleSize;
    }

}
