/*
 * Checks what taps on the widget do. Each row tap is sent as the list's click broadcast to
 * SmsWidget, merged with a fill-in intent, and the test then reads the started activity or the
 * list factory's new state. Alice has three messages in thread 7, the newest unread; Bob has one
 * read message in thread 8, so the collapsed list has two rows. Expanding a sender and expanding a
 * row are toggles kept between taps, so a second identical tap undoes the first.
 */
package com.alnenex.timelysmswidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.RemoteViewsService;

import com.alnenex.timelysmswidget.start.HomeScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTapTest extends WidgetTestCase {

    private static final String[] PHONE = {
            "contact|+15550101|Alice",
            "sms|+15550101|0|0|7|Newest from Alice",
            "sms|+15550101|5|1|7|Older from Alice",
            "sms|+15550101|180|1|7|Oldest from Alice",
            "sms|+15550102|60|1|8|From Bob"};

    @Test
    public void nameOpensTheConversation() {
        int widgetId = placeWidget(PHONE);
        // A tap on the name carries the sender's number and thread id, and opens that thread's
        // conversation URI.
        tapRow(widgetId, new Intent().putExtra(Constants.KEY_PHONE_NUMBER, "+15550101").putExtra(Constants.KEY_THREAD_ID, 7));

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("content://mms-sms/conversations/7"), opened.getData());
    }

    @Test
    public void nameFallsBackToTheSmsAppWithoutAConversationScreen() {
        int widgetId = placeWidget(PHONE);
        // Only an app that answers ACTION_MAIN is installed
        shadowOf(app).checkActivities(true);
        ResolveInfo smsApp = new ResolveInfo();
        smsApp.activityInfo = new ActivityInfo();
        smsApp.activityInfo.packageName = "sms.app";
        smsApp.activityInfo.name = "sms.app.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN), smsApp);

        tapRow(widgetId, new Intent().putExtra(Constants.KEY_PHONE_NUMBER, "+15550101").putExtra(Constants.KEY_THREAD_ID, 7));

        // The fallback starts the SMS app with the number and thread id as extras.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, opened.getAction());
        assertEquals("+15550101", opened.getStringExtra("address"));
        assertEquals(7, opened.getIntExtra("thread_id", 0));
    }

    @Test
    public void pictureExpandsTheContactAndASecondTapCollapsesIt() {
        int widgetId = placeWidget(PHONE);
        RemoteViewsService.RemoteViewsFactory list = HomeScreen.bindList(app, widgetId);

        tapRow(widgetId, new Intent().putExtra(Constants.KEY_CONTACT_EXPANDED, "+15550101"));
        // Once expanded, the list holds Alice's newest row, her two older messages, then Bob: four
        // rows.
        String[] rows = rows(widgetId, list).split("\n");
        assertEquals(4, rows.length);
        // The separator search starts past the first " | " (at index 9 here and 7 below), so the
        // cut keeps the age and text and drops the date and layout.
        assertEquals("5 minutes | Older from Alice", rows[1].substring(0, rows[1].indexOf(" | ", 12)));
        assertEquals("3 hours | Oldest from Alice", rows[2].substring(0, rows[2].indexOf(" | ", 10)));

        tapRow(widgetId, new Intent().putExtra(Constants.KEY_CONTACT_EXPANDED, "+15550101"));
        // The same tap again collapses Alice back to two rows.
        assertEquals(2, list.getCount());
    }

    @Test
    public void textTogglesTheRowsExpandedLayout() {
        int widgetId = placeWidget(PHONE);
        RemoteViewsService.RemoteViewsFactory list = HomeScreen.bindList(app, widgetId);

        // The fill-in gives a row position; row 0 is unread, so it switches to the unread expanded
        // layout, while row 1 (Bob, read) switches to the read one.
        tapRow(widgetId, new Intent().putExtra(Constants.KEY_ITEM_EXPANDED, 0));
        assertEquals(R.layout.list_item_unread_expanded, list.getViewAt(0).getLayoutId());
        tapRow(widgetId, new Intent().putExtra(Constants.KEY_ITEM_EXPANDED, 1));
        assertEquals(R.layout.list_item_expanded, list.getViewAt(1).getLayoutId());

        // Tapping row 0 again returns it to the plain unread layout.
        tapRow(widgetId, new Intent().putExtra(Constants.KEY_ITEM_EXPANDED, 0));
        assertEquals(R.layout.list_item_unread, list.getViewAt(0).getLayoutId());
    }

    @Test
    public void aTapInOneOfTwoWidgetsReachesSmsWidgetWithThatWidgetsId() throws Exception {
        int first = placeWidget(PHONE);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // A second widget id is bound next to the first, so two widgets share the app's click
        // handling.
        shadowOf(manager).bindAppWidgetId(first + 1, new ComponentName(app, SmsWidget.class));
        // The system's update for both widgets
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, SmsWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {first, first + 1}));
        ShadowLooper.idleMainLooper();

        // The first widget's list holds its click template as the list view's tag
        PendingIntent template = (PendingIntent) shadowOf(manager).getViewFor(first).findViewById(R.id.timely_sms_list).getTag();
        // Sending the first widget's template with a picture fill-in takes the same path a host's
        // row tap would.
        template.send(app, 0, new Intent().putExtra(Constants.KEY_CONTACT_EXPANDED, "+15550101"));
        ShadowLooper.idleMainLooper();
        assertEquals("+15550101", SmsWidgetRemoteViewFactory.expandedNumber);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent must carry the first widget's id, not the second's.
        assertEquals(first, sent.get(sent.size() - 1).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void headerOpensTheSmsAppAndSendIconANewMessage() {
        int widgetId = placeWidget(PHONE);
        android.view.View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);

        // A tap on the header starts the SMS app.
        widget.findViewById(R.id.smsWidgetHeader).performClick();
        assertEquals(Intent.ACTION_MAIN, shadowOf(app).getNextStartedActivity().getAction());
        widget.findViewById(R.id.smsWidgetSendIcon).performClick();
        Intent compose = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, compose.getAction());
        assertEquals("text/plain", compose.getType());
        // Each click starts exactly one activity, so none is left queued.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
