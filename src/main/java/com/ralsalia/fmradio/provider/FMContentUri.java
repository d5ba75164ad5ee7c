/*
 * Holds the provider authority and the two content URIs that FMProvider maps to its channel and
 * status tables. FMDataOperator uses them for every query and write.
 */
package com.ralsalia.fmradio.provider;

import android.net.Uri;

/**
 * The content of FMProvider: the saved channels (_id, frequency, name, channelImage) and the
 * status row _id=1 (fm_status, frequency).
 */
public class FMContentUri {
    public static final String AUTHORITY = "com.ralsalia.fmradio.provider";
    public static final Uri CHANNEL_URI = Uri.parse("content://" + AUTHORITY + "/channel");
    public static final Uri STATUS_URI = Uri.parse("content://" + AUTHORITY + "/status");
}
