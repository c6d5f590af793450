package com.tallator.config;

import android.content.Context;
import android.media.MediaActionSound;

/**
 * Plays the platform's camera shutter sound when a photo is taken.
 */
public class SoundPlayer {

    private MediaActionSound sound;

    public SoundPlayer(Context context) {
        sound = new MediaActionSound();
        sound.load(MediaActionSound.SHUTTER_CLICK);
    }

    public void play() {
        sound.play(MediaActionSound.SHUTTER_CLICK);
    }
}
