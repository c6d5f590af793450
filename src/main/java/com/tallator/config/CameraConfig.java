package com.tallator.config;

import android.content.Context;
import android.os.StatFs;

import com.calvavik.mjpeg.tools.Generic;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Media storage on the external storage root: saves photos and thumbnails under it and lists the
 * gallery's photos and video thumbnails. Lists are in name order, which for the yyyyMMddHHmmss
 * names is the order they were taken.
 */
public class CameraConfig {

    public CameraConfig(Context context) {
    }

    /** The storage root, with no trailing slash. */
    public String getRootPath() {
        return Generic.getRootPath();
    }

    /** Free space on the storage root in MB. */
    public long getFreeSpace() {
        StatFs statFs = new StatFs(getRootPath());
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong() / 1024 / 1024;
    }

    /** Writes data to <root>/relDir/name, creating the folder first. */
    public void saveFile(String relDir, String name, byte[] data) {
        Generic.savePhoto(null, getRootPath() + "/" + relDir + "/" + name, data, data.length);
    }

    /** The .jpg files in dir; an empty list when dir is missing. */
    public List<PhotoItem> loadPhotos(File dir) {
        List<PhotoItem> list = new ArrayList<PhotoItem>();
        for (File f : listJpg(dir)) {
            list.add(new PhotoItem(f.getAbsolutePath()));
        }
        return list;
    }

    /** The .jpg thumbnails in dir and in its VIDEO subfolder, where direct-mode clips go. */
    public List<VideoItem> loadVideos(File dir) {
        List<VideoItem> list = new ArrayList<VideoItem>();
        for (File f : listJpg(dir)) {
            list.add(new VideoItem(f.getAbsolutePath()));
        }
        for (File f : listJpg(new File(dir, "VIDEO"))) {
            list.add(new VideoItem(f.getAbsolutePath()));
        }
        return list;
    }

    private File[] listJpg(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return new File[0];
        }
        List<File> jpgs = new ArrayList<File>();
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(".jpg")) {
                jpgs.add(f);
            }
        }
        File[] result = jpgs.toArray(new File[jpgs.size()]);
        Arrays.sort(result);
        return result;
    }
}
