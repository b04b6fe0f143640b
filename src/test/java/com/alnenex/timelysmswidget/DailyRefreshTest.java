/*
 * Robolectric tests for the daily alarm. Placing a widget arms an RTC alarm for ten minutes past
 * the next local midnight. Firing it collapses any expanded contact, refreshes the list and arms
 * exactly one new alarm. Disabling the last widget cancels it and clears
 * AppWidgetAlarm.alarmIsSet.
 */
package com.alnenex.timelysmswidget;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.alnenex.timelysmswidget.start.HomeScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DailyRefreshTest extends WidgetTestCase {

    /**
     * Two messages from one number, so the collapsed list has one row and expanding that contact
     * shows two.
     */
    private static final String[] PHONE = {
            "sms|+15550101|0|0|1|Newest", "sms|+15550101|5|1|1|Older"};

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void firstUpdateArmsTenPastTheNextLocalMidnight() {
        TimeZone phoneZone = TimeZone.getDefault();
        // A non-UTC zone makes local midnight differ from UTC midnight; the finally block restores
        // the zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            placeWidget(PHONE);
            ZoneId tokyo = ZoneId.of("Asia/Tokyo");
            // Expected trigger: the start of tomorrow in Tokyo plus ten minutes.
            long tenPastMidnight = ZonedDateTime.now(tokyo).toLocalDate().plusDays(1).atStartOfDay(tokyo)
                    .plusMinutes(10).toInstant().toEpochMilli();

            ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
            assertEquals(tenPastMidnight, alarm.triggerAtTime);
            assertEquals(AlarmManager.RTC, alarm.type);
            assertTrue(AppWidgetAlarm.alarmIsSet);
        } finally {
            TimeZone.setDefault(phoneZone);
        }
    }

    @Test
    public void alarmCollapsesTheExpandedContactRefreshesAndArmsTheNextOne() {
        int widgetId = placeWidget(PHONE);
        // Tapping with the expanded number opens that contact's messages.
        tapRow(widgetId, new Intent().putExtra(Constants.KEY_CONTACT_EXPANDED, "+15550101"));
        assertEquals(2, HomeScreen.bindList(app, widgetId).getCount());

        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // Lets the alarm's broadcast be handled before checking.
        ShadowLooper.idleMainLooper();

        // The expansion is cleared, the list shrinks back to one row, and only the re-armed alarm
        // remains.
        assertEquals("", SmsWidgetRemoteViewFactory.expandedNumber);
        assertEquals(1, HomeScreen.bindList(app, widgetId).getCount());
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void removingTheLastWidgetCancelsTheAlarm() {
        placeWidget(PHONE);
        // DISABLED is sent explicitly to SmsWidget, as the system does when the last widget goes.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, SmsWidget.class));
        ShadowLooper.idleMainLooper();

        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(AppWidgetAlarm.alarmIsSet);
    }
}
