/*
 * Keeps two switch states under the keys "sdcard" and "turnDirection", each read as false until
 * first set.
 */
package com.tallator.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings screen's switch states, kept in SharedPreferences "SwitchSettings".
 */
public class SwitchSettings {

    private SharedPreferences prefs;

    public SwitchSettings(Context context) {
        prefs = context.getSharedPreferences("SwitchSettings", Context.MODE_PRIVATE);
    }

    public boolean getSdcardState() {
        return prefs.getBoolean("sdcard", false);
    }

    public boolean getTurnDirectionState() {
        return prefs.getBoolean("turnDirection", false);
    }

    public void setSdcardState(boolean state) {
        // apply updates the in-memory value at once, so the getters see it right away, and writes
        // to disk in the background.
        prefs.edit().putBoolean("sdcard", state).apply();
    }

    public void setTurnDirectionState(boolean state) {
        prefs.edit().putBoolean("turnDirection", state).apply();
    }
}
