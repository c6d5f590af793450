package com.tallator.config;

/**
 * One video of the gallery. path is the .jpg thumbnail; the clip is the .mp4 with the same stem.
 * setSelected and isChecked share one flag.
 */
public class VideoItem {

    public String path;

    private boolean checked = false;

    public VideoItem(String path) {
        this.path = path;
    }

    public void setSelected(boolean selected) {
        checked = selected;
    }

    public boolean isChecked() {
        return checked;
    }
}
