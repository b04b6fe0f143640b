package com.alnenex.timelysmswidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Schedules the single once-a-day ACTION_AUTO_UPDATE broadcast; the receiver reschedules it each
 * time it fires.
 */
public class AppWidgetAlarm {
    private final static int ALARM_ID = 0;

    public static boolean alarmIsSet = false;

    public static void startAlarm(Context context) {
        // midnight tonight + 10 minutes
        long msInDay = 1000 * 60 * 60 * 24;
        // Truncating to a whole number of days gives midnight UTC, not local midnight; e.g.
        // 1,000,000,000,000 ms becomes 999,993,600,000.
        long midnight = (System.currentTimeMillis() / msInDay) * msInDay;
        long msInTenMinutes = 1000 * 60 * 10;
        // Adding a full day plus 600,000 ms puts the trigger ten minutes past the next UTC
        // midnight, so it is always in the future.
        midnight += msInDay + msInTenMinutes;
        Intent i = new Intent(Constants.ACTION_AUTO_UPDATE);
        // Same request code and action as stopAlarm, so both build a matching PendingIntent;
        // FLAG_CANCEL_CURRENT replaces any earlier one.
        PendingIntent pi = PendingIntent.getBroadcast(context, ALARM_ID, i,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Before KitKat set() already fires at the exact time; from KitKat on only setExact()
        // keeps that timing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            am.set(AlarmManager.RTC, midnight, pi);
        } else {
            am.setExact(AlarmManager.RTC, midnight, pi);
        }
        alarmIsSet = true;
    }

    public static void stopAlarm(Context context) {
        Intent i = new Intent(Constants.ACTION_AUTO_UPDATE);
        PendingIntent pi = PendingIntent.getBroadcast(context, ALARM_ID, i,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        alarmIsSet = false;
    }
}
