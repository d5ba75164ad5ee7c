/*
 * Reads the installed app's versionName from the PackageManager, looked up by the app's own
 * package name.
 */
package com.ralsalia.fmradio.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtils {

    /**
     * @return the app's versionName, or an empty string when the package can't be read
     */
    public static String getVersionNumber(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
