package com.tallator.config;

/**
 * One photo of the gallery. path is the .jpg file; setSelected and isChecked share one flag.
 */
public class PhotoItem {

    public String path;

    private boolean checked = false;

    public PhotoItem(String path) {
        this.path = path;
    }

    public void setSelected(boolean selected) {
        checked = selected;
    }

    public boolean isChecked() {
        return checked;
    }
}
