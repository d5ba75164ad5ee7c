/*
 * Validates channel names against emptiness, a 20-character cap, control and listed characters,
 * and names already saved, and reads and writes the system brightness settings. The two public
 * static fields hold the brightness state to restore. recoverLightMode writes the saved manual
 * level and then the saved mode back only when the saved mode is automatic, and always leaves
 * mHistoryMode at -1.
 */
package com.ralsalia.fmradio.service;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.ralsalia.fmradio.provider.FMDataOperator;

/**
 * Checks of channel names, and the screen brightness that a scan of all channels changes.
 */
public class Util {
    /** Characters a channel name may not hold. */
    private static final String ILLEGAL_CHARACTERS = "\\/:*?\"<>|'%";
    /** The longest channel name. */
    private static final int MAX_NAME_LENGTH = 20;

    /** The brightness mode before a scan: 1 automatic, 0 manual, -1 nothing to recover. */
    public static int mHistoryMode = -1;
    /** The manual brightness before a scan. */
    public static int mManualLightness = 0;

    /**
     * @return 0 for a good name, 1 for an empty one, 2 for an illegal one, 3 for a name that a
     *         saved channel already has
     */
    public static int legitimateCheck(String name, FMDataOperator dbManager) {
        // Blank means empty after trimming, so "   " returns 1; null also returns 1 rather than
        // throwing.
        if (name == null || TextUtils.isEmpty(name.trim())) {
            return 1;
        }
        // The cap counts the untrimmed name, spaces included, so a 21-character name returns 2
        // before any character is examined.
        if (name.length() > MAX_NAME_LENGTH) {
            return 2;
        }
        for (char c : name.toCharArray()) {
            // Control characters such as tab or newline fail here as well as the listed ones; the
            // first bad character ends the loop.
            if (Character.isISOControl(c) || ILLEGAL_CHARACTERS.indexOf(c) >= 0) {
                return 2;
            }
        }
        // The database is asked only once the name has passed every local check, so an empty or
        // illegal name never costs a lookup.
        return dbManager.isNameInDB(name) ? 3 : 0;
    }

    /**
     * Falls back to manual when the setting is absent.
     */
    public static int getCurrentLightMode(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    /** @return the level that automatic brightness is adjusted to, 0 to 255 */
    public static int getAutoLightness(Context context) {
        float adjustment = Settings.System.getFloat(context.getContentResolver(),
                "screen_auto_brightness_adj", 0f);
        // Maps the adjustment linearly from -1..1 onto 0..255: -1 gives 0, 1 gives 255, and the
        // default 0 gives Math.round(127.5) = 128.
        return Math.round((adjustment + 1f) / 2f * 255f);
    }

    public static int getManualLightness(Context context) {
        // Reports full brightness, 255, when the setting is absent.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    public static void setLightMode(Context context, int mode) {
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
    }

    public static void setManualLightNess(Context context, int lightness) {
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, lightness);
    }

    /** Puts back the automatic brightness that a scan switched to manual. */
    public static void recoverLightMode(Context context) {
        if (mHistoryMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            // The manual level is written first, while the mode is still manual, and only then
            // does the mode switch to automatic.
            setManualLightNess(context, mManualLightness);
            setLightMode(context, mHistoryMode);
        }
        // Reset on every call, so a second call does nothing until a new mode is recorded.
        mHistoryMode = -1;
    }
}
