/*
 * Starts and stops what lasts while at least one widget is placed. enable schedules an hourly
 * alarm that starts WidgetUpdateService with the refresh-weather action, and disable cancels that
 * alarm and stops the service.
 */
package util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.theme.look.at.the.bubbles.mildcontrast.WidgetUpdateService;

/**
 * What lives while at least one widget instance is placed: the periodic weather refresh and the
 * update service.
 */
public class WidgetLifecycle {

    private static final long WEATHER_INTERVAL = AlarmManager.INTERVAL_HOUR;

    public static void enable(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed-realtime alarms do not wake the device. The first alarm fires one interval after
        // enabling rather than at once, and inexact repeats let the system batch it with others.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + WEATHER_INTERVAL, WEATHER_INTERVAL, createWeatherIntent(context));
    }

    public static void disable(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createWeatherIntent(context));
        context.stopService(new Intent(context, WidgetUpdateService.class));
    }

    private static PendingIntent createWeatherIntent(Context context) {
        Intent intent = new Intent(context, WidgetUpdateService.class);
        intent.setAction(WidgetUpdateService.ACTION_REFRESH_WEATHER);
        // Each call builds an equal intent with request code 0, so disable gets the same
        // PendingIntent that enable scheduled and can cancel it.
        return PendingIntent.getService(context, 0, intent, 0);
    }
}
