package com.calvavik.mjpeg.tools;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shared helpers of the stream path: the link flag, the storage root (the same root the gallery
 * lists), media file paths and saving, and short messages.
 */
public class Generic {

    /** true while the stream is linked. */
    public static boolean isConnect = false;

    /** The external storage root, with no trailing slash. */
    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Creates dir and returns the path of fileName in it. */
    public static String buildVideoFile(Context context, String dir, String fileName) {
        new File(dir).mkdirs();
        return dir + File.separator + fileName;
    }

    /** Writes the first length bytes of data to path, creating its folders. */
    public static void savePhoto(Context context, String path, byte[] data, int length) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(data, 0, length);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void showMsg(Context context, String msg, boolean longTime) {
        Toast.makeText(context, msg, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
