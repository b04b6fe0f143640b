package com.alnenex.timelysmswidget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Telephony;
import android.widget.RemoteViewsService;

import com.alnenex.timelysmswidget.start.HomeScreen;
import com.alnenex.timelysmswidget.util.IabHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** A phone with the widget's stand-ins, placed as the start places it. */
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetTestCase {

    protected Application app;

    @Before
    public void newProcess() {
        app = RuntimeEnvironment.getApplication();
        // The app's statics outlive a test in Robolectric's sandbox: give them a new process's values
        WidgetSettings.fillSettingsFromString("10~~Original~" + Color.parseColor("#2f4259") + "~"
                + Color.parseColor("#363636") + "~" + Color.WHITE + "~3~0~false");
        SmsWidgetRemoteViewFactory.expandedNumber = "";
        AppWidgetAlarm.alarmIsSet = false;
        SmsListenerService.isStarted = false;
        // The billing helper's owned items and next sale are statics too.
        IabHelper.resetForTest();
    }

    /** Phone-file lines (see HomeScreen.installPhone) to a placed widget; returns its id. */
    protected int placeWidget(String... phoneLines) {
        // With no lines the inbox is empty.
        HomeScreen.installPhone(app, Arrays.asList(phoneLines));
        return HomeScreen.placeWidget(app);
    }

    protected String rows(int widgetId, RemoteViewsService.RemoteViewsFactory list) {
        return HomeScreen.rows(app, widgetId, list);
    }

    /** What the list's PendingIntent template and a row's fill-in intent send when it is tapped. */
    protected void tapRow(int widgetId, Intent fillIn) {
        Intent tap = new Intent(app, SmsWidget.class).setAction(Constants.ACTION_ITEM_CLICKED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // fillIn merges the row's extras; with flags 0 it keeps the template's action and class.
        tap.fillIn(fillIn, 0);
        app.sendBroadcast(tap);
        // Idling lets SmsWidget's receiver run before the caller checks its effect.
        ShadowLooper.idleMainLooper();
    }

    /** An unread message received just now, which the SMS store stand-in tells its observers of. */
    protected void addSms(String address, String body) {
        ContentValues sms = new ContentValues();
        sms.put(Telephony.Sms.ADDRESS, address);
        sms.put(Telephony.Sms.BODY, body);
        // The current time makes it the newest message.
        sms.put(Telephony.Sms.DATE, System.currentTimeMillis());
        app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, sms);
    }
}
