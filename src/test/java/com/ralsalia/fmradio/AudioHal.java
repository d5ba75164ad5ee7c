/*
 * Robolectric shadow that makes AudioManager.getParameters return an empty string for any keys, so
 * code under test gets text instead of null; it applies only where a test configures this shadow.
 */
package com.ralsalia.fmradio;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * The host's audio HAL: like a device's, it answers "" for parameters it does not know, where
 * Robolectric's AudioManager answers null.
 */
@Implements(AudioManager.class)
public class AudioHal extends ShadowAudioManager {
    @Implementation
    protected String getParameters(String keys) {
        return "";
    }
}
