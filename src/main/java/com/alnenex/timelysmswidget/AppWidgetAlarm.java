package com.alnenex.timelysmswidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Schedules the single once-a-day ACTION_AUTO_UPDATE broadcast; the receiver reschedules it each
 * time it fires.
 */
public class AppWidgetAlarm {
    private final static int ALARM_ID = 0;

    public static boolean alarmIsSet = false;

    public static void startAlarm(Context context) {
        // midnight tonight + 10 minutes
        // The phone's own midnight, in its time zone: tomorrow's date at 00:00 (a lenient
        // calendar rolls the day past a month's end).
        Calendar now = Calendar.getInstance();
        long midnight = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH) + 1).getTimeInMillis();
        long msInTenMinutes = 1000 * 60 * 10;
        // Adding 600,000 ms puts the trigger ten minutes past the next local midnight, so it is
        // always in the future.
        midnight += msInTenMinutes;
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
