/*
 * Tests that the SMS listener debounces changes. The service started by placing a widget is
 * created so that it registers its observer. Three inserts spread out by less than
 * MSG_PROVIDER_CHANGED_INTERVAL give no refresh until one interval after the last, then exactly
 * one. After the service is destroyed, new messages give none.
 */
package com.alnenex.timelysmswidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.RemoteViewsService;

import com.alnenex.timelysmswidget.start.HomeScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SmsListenerServiceTest extends WidgetTestCase {

    @Test
    public void aBurstOfNewMessagesRefreshesTheWidgetOnce() {
        int widgetId = placeWidget("sms|+15550101|10|1|1|Old news");
        // Placing the widget starts the service; building it from that intent runs onCreate, which
        // registers the observer.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SmsListenerService.class.getName(), started.getComponent().getClassName());
        ServiceController<SmsListenerService> service = Robolectric.buildService(SmsListenerService.class, started)
                .create().startCommand(0, 1);
        assertTrue(SmsListenerService.isStarted);
        RemoteViewsService.RemoteViewsFactory list = HomeScreen.bindList(app, widgetId);

        addSms("+15550102", "First");
        addSms("+15550103", "Second");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.MSG_PROVIDER_CHANGED_INTERVAL - 100));
        // Each insert restarts the wait, so by now nearly two intervals have passed with no
        // refresh.
        addSms("+15550104", "Third");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.MSG_PROVIDER_CHANGED_INTERVAL - 100));
        assertEquals(0, refreshes());
        assertEquals(1, list.getCount());

        // This reaches exactly one interval after the third insert, so one refresh lands and the
        // list holds the old message plus three new ones, newest first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, refreshes());
        assertEquals(4, list.getCount());
        assertTrue(rows(widgetId, list).startsWith("+15550104 | Third"));

        // Destroying unregisters the observer, so the later insert leaves the count at 1.
        service.destroy();
        assertFalse(SmsListenerService.isStarted);
        addSms("+15550105", "Unwatched");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, refreshes());
    }

    private int refreshes() {
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Only explicit update broadcasts are counted, like the one the service sends to
            // SmsWidget.
            if (sent.getComponent() != null && AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())) {
                count++;
            }
        }
        return count;
    }
}
