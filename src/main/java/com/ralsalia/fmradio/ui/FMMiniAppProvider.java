/*
 * Home-screen widget provider that keeps no radio state of its own. Widget updates and removal,
 * and every button press, become Intents that carry an FMMiniAppProcessor action to FMService.
 * updateWidget does all the drawing from the full state passed in: it builds one RemoteViews,
 * pushes it to every instance, and then sets isPowerSetOver back to true.
 */
package com.ralsalia.fmradio.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ralsalia.fmradio.R;
import com.ralsalia.fmradio.service.FMMiniAppProcessor;
import com.ralsalia.fmradio.service.FMService;

/**
 * The home-screen widget: frequency, favourite mark, previous / power / next saved channel.
 * Its buttons send their actions to FMService, whose FMMiniAppProcessor redraws it.
 */
public class FMMiniAppProvider extends AppWidgetProvider {
    /** False while a power press is handled; set again once the power state is redrawn. */
    public static boolean isPowerSetOver = true;

    private static void startService(Context context, String action) {
        // setClass makes the Intent explicit, so the action string only selects what FMService
        // does.
        context.startService(new Intent(action).setClass(context, FMService.class));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        startService(context, FMMiniAppProcessor.ACTION_WIDGET_UPDATE);
    }

    @Override
    public void onDisabled(Context context) {
        startService(context, FMMiniAppProcessor.ACTION_WIDGET_DISABLED);
    }

    private static PendingIntent action(Context context, String action) {
        // Request code and flags are 0 on every call, but the Intents differ by action, so each
        // button gets its own PendingIntent.
        return PendingIntent.getService(context, 0,
                new Intent(action).setClass(context, FMService.class), 0);
    }

    /** Redraws every widget of the app. */
    public static void updateWidget(Context context, int frequency, boolean isMarked,
            boolean enabled, boolean powerOn, boolean muted, boolean lastSavedEnabled,
            boolean nextSavedEnabled) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.fm_widget);
        views.setTextViewText(R.id.widget_freq, FMActivity.changeToString(context, frequency));
        views.setTextViewText(R.id.widget_star, context.getString(
                isMarked ? R.string.favorite_mark : R.string.favorite_unmark));
        // Power shows as on only when the radio is on and not muted; muted reads as off.
        views.setTextViewText(R.id.widget_power, context.getString(
                powerOn && !muted ? R.string.power_on : R.string.power_off));
        // The star depends on enabled alone, while previous and next also need their own flag, so
        // enabled false disables all three.
        views.setBoolean(R.id.widget_star, "setEnabled", enabled);
        views.setBoolean(R.id.widget_prev, "setEnabled", enabled && lastSavedEnabled);
        views.setBoolean(R.id.widget_next, "setEnabled", enabled && nextSavedEnabled);
        views.setOnClickPendingIntent(R.id.widget_power,
                action(context, FMMiniAppProcessor.ACTION_WIDGET_POWER));
        views.setOnClickPendingIntent(R.id.widget_prev,
                action(context, FMMiniAppProcessor.ACTION_WIDGET_LASTSAVED));
        views.setOnClickPendingIntent(R.id.widget_next,
                action(context, FMMiniAppProcessor.ACTION_WIDGET_NEXTSAVED));
        views.setOnClickPendingIntent(R.id.widget_star,
                action(context, FMMiniAppProcessor.ACTION_WIDGET_ADD_FAVORITE));
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // One RemoteViews is applied to every widget id of this provider, so all instances show
        // the same state.
        manager.updateAppWidget(manager.getAppWidgetIds(
                new ComponentName(context, FMMiniAppProvider.class)), views);
        // Set only after the update has been sent, which marks the power press as handled.
        isPowerSetOver = true;
    }
}
