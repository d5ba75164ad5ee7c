/*
 * A Notification.MediaStyle under its own name, built with no extra setup.
 */
package com.ralsalia.fmradio.service;

import android.app.Notification;
import android.content.Context;

/**
 * The media style of FMService's notification.
 */
public class NotificationStyle extends Notification.MediaStyle {
    public NotificationStyle(Context context) {
        super();
    }
}
