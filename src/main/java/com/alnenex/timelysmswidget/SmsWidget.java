/*
 * Drives the home-screen SMS widget. Broadcasts arrive in onReceive, which either opens a
 * conversation, changes which contact or message the list shows expanded, or rebuilds every widget
 * instance. Rebuilding goes through refreshWidgets, which gathers instance ids into mWidgetIds,
 * calls onUpdate to redraw the header, colours and click handlers, and then tells the manager to
 * reload the list rows. The expanded state and unread count live in static fields of
 * SmsWidgetRemoteViewFactory, so changes made here are picked up there when the list reloads.
 */
package com.alnenex.timelysmswidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

public class SmsWidget extends AppWidgetProvider {

    /**
     * Instance ids gathered by refreshWidgets; appendWidgetIds keeps out duplicates and the
     * invalid id.
     */
    private List<Integer> mWidgetIds = new ArrayList<Integer>();

    @Override
    public void onReceive(Context context, Intent i) {
        // Item taps come back through the list's click template set in onUpdate, and the extras on
        // the tap pick the branch: a phone number opens the conversation, a contact toggles its
        // expansion, otherwise a message position is toggled.
        if (i.getAction().equals(Constants.ACTION_ITEM_CLICKED)) {
            String phoneNumber = i.getStringExtra(Constants.KEY_PHONE_NUMBER);
            String contactExpanded = i.getStringExtra(Constants.KEY_CONTACT_EXPANDED);
            // A missing thread id reads as 0, which viewSmsThread still treats as a conversation
            // id.
            int threadId = i.getIntExtra(Constants.KEY_THREAD_ID, 0);
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                viewSmsThread(context, threadId, phoneNumber);
            } else if (contactExpanded != null && !contactExpanded.isEmpty()) {
                // Tapping the contact that is already expanded clears the shared value; any other
                // contact replaces it, so at most one contact is expanded.
                if (contactExpanded.equals(SmsWidgetRemoteViewFactory.expandedNumber)) {
                    SmsWidgetRemoteViewFactory.expandedNumber = "";
                } else {
                    SmsWidgetRemoteViewFactory.expandedNumber = contactExpanded;
                }
                refreshWidgets(context, i, true);
            } else {
                // Only the list contents change here, so refreshWidgets is told to skip rebuilding
                // the layout and just reload the rows.
                int viewMessagePosition = i.getIntExtra(Constants.KEY_ITEM_EXPANDED, 0);
                SmsWidgetRemoteViewFactory.toggleMessageExpanded(viewMessagePosition);
                refreshWidgets(context, i, false);
            }
        } else if (i.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            //start sms listener service
            if (!SmsListenerService.isStarted) {
                // The service is only asked to start while its isStarted flag is false.
                context.startService(new Intent(context, SmsListenerService.class));
            }
            refreshWidgets(context, i, true);
            // The alarm is armed here only while alarmIsSet is false; after that, each auto-update
            // rearms it.
            if (!AppWidgetAlarm.alarmIsSet) {
                AppWidgetAlarm.startAlarm(context);
            }
        } else if (i.getAction().equals(Constants.ACTION_AUTO_UPDATE)) {
            //reset any expanded numbers and refresh
            SmsWidgetRemoteViewFactory.expandedNumber = "";
            refreshWidgets(context, i, true);
            // startAlarm uses a single set or setExact, so each firing must schedule the next
            // night's run.
            AppWidgetAlarm.startAlarm(context);
        }
        // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted and
        // onDisabled, so an update broadcast can reach onUpdate a second time through this call.
        super.onReceive(context, i);
    }

    private void appendWidgetIds(int widgetId) {
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return;
        } else {
            // Linear scan for the id; only an id not yet present is added, which keeps the
            // no-duplicates rule that onDeleted relies on.
            boolean bFound = false;
            for (int id : mWidgetIds) {
                if (id == widgetId) {
                    bFound = true;
                    break;
                }
            }
            if (!bFound) mWidgetIds.add(widgetId);
        }
    }

    /**
     * Takes ids from the app's own KEY_WIDGET_IDS array if present, else from the single standard
     * widget id extra. For example, an array of {7, 7, 9} leaves mWidgetIds as [7, 9], and both
     * onUpdate and the list reload receive {7, 9}.
     */
    private void refreshWidgets(Context c, Intent i, boolean bOnUpdate) {
        Bundle b = i.getExtras();
        int[] widgetIds = b == null ? null : b.getIntArray(Constants.KEY_WIDGET_IDS);
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        if (widgetIds == null) {
            appendWidgetIds(i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
        } else {
            for (int id : widgetIds) {
                appendWidgetIds(id);
            }
        }
        //no ids known yet, ask the widget manager for all of ours
        if (mWidgetIds.size() == 0) {
            // When neither extra gave a valid id and none were gathered earlier, every placed
            // instance of this provider is fetched instead.
            ComponentName com = new ComponentName(c, SmsWidget.class);
            widgetIds = mgr.getAppWidgetIds(com);
            for (int id : widgetIds) {
                appendWidgetIds(id);
            }
        }
        //copy the collected ids into a plain array
        int count = mWidgetIds.size();
        // With no ids collected, the array the manager returned is passed on unchanged.
        if (count > 0) {
            widgetIds = new int[count];
            for (int ind = 0; ind < count; ind++) {
                widgetIds[ind] = mWidgetIds.get(ind);
            }
        }
        // True rebuilds the RemoteViews of each instance; false leaves the layout as it is and
        // only reloads the list.
        if (bOnUpdate)
            onUpdate(c, mgr, widgetIds);
        // Makes each widget's list adapter fetch its rows again, so state changed in the factory's
        // static fields becomes visible.
        mgr.notifyAppWidgetViewDataChanged(widgetIds, R.id.timely_sms_list);
    }


    private Intent getStartSmsAppIntent(Context context) {
        Intent i;
        // From KitKat on, the user's default SMS app is known and targeted; if none is reported,
        // the intent stays an open ACTION_MAIN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String msgSmsPack = Telephony.Sms.getDefaultSmsPackage(context);
            i = new Intent(Intent.ACTION_MAIN);
            // The new-task flag is required because these intents are started from a receiver or
            // widget rather than from an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (msgSmsPack != null)
                i.setPackage(msgSmsPack);
        } else {
            i = new Intent(Intent.ACTION_MAIN);
            // Older releases reach the messaging app through the mms-sms directory MIME type
            // instead.
            i.setType("vnd.android-dir/mms-sms");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return i;
    }

    private Intent getNewSmsAppIntent(Context context) {
        Intent i;
        // Opens an empty plain-text send in the default SMS app; before KitKat the stock messaging
        // compose screen is named directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String msgSmsPack = Telephony.Sms.getDefaultSmsPackage(context);
            i = new Intent(Intent.ACTION_SEND);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setType("text/plain");
            if (msgSmsPack != null)
                i.setPackage(msgSmsPack);
        } else {
            i = new Intent(Intent.ACTION_SENDTO);
            i.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return i;
    }

    private void viewSmsThread(Context c, int threadId, String address) {
        Intent i;
        // Zero and positive ids open the conversation by its content URI; a negative id uses a
        // view keyed by the address.
        if (threadId >= 0) {
            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("content://mms-sms/conversations/" + threadId));
        } else {
            i = new Intent(Intent.ACTION_VIEW);
            i.setType("vnd.android-dir/mms-sms");
            i.putExtra("address", address);
        }
        try {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (ActivityNotFoundException executeException) {
            //no activity for the thread, open the default sms app instead
            i = getStartSmsAppIntent(c);
            // The fallback opens the SMS app's main screen and passes the address and thread id as
            // extras.
            i.putExtra("address", address);
            i.putExtra("thread_id", threadId);
            c.startActivity(i);
        }
    }


    /**
     * Reloads the SMS list only when there is at least one instance to draw and rereads the
     * settings on every call, then rebuilds each instance.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        //refresh sms list incase there was a sync
        if (appWidgetIds.length > 0)
            SmsWidgetRemoteViewFactory.getLatestSms(context);
        //refresh settings incase there was a change
        WidgetSettings.loadSettings(context);

        for (int widgetId : appWidgetIds) {
            //hook up the list view
            Intent intent = new Intent(context, SmsWidgetRemoteViewService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Intent equality ignores extras, so the widget id is encoded into the data URI to
            // give each instance its own adapter intent instead of one shared by all.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.sms_widget);
            rv.setRemoteAdapter(R.id.timely_sms_list, intent);
            rv.setEmptyView(R.id.timely_sms_list, R.id.timely_sms_empty_item);
            //populate header values
            rv.setTextViewText(R.id.smsWidgetHeaderText, WidgetSettings.getHeaderText());
            rv.setTextColor(R.id.smsWidgetHeaderText, WidgetSettings.getTextColor());
            int unreadMessages = SmsWidgetRemoteViewFactory.unreadMessagesCount;
            rv.setTextViewText(R.id.smsWidgetUnreadCount, String.valueOf(unreadMessages));
            rv.setTextColor(R.id.smsWidgetUnreadCount, WidgetSettings.getTextColor());
            // With nothing unread, the count takes the header colour, the same colour the header
            // background gets below, so the 0 blends into it.
            if (unreadMessages == 0) {
                rv.setTextColor(R.id.smsWidgetUnreadCount, WidgetSettings.getHeaderColor());
            }
            //hook up default button actions
            Intent startDefaultApp = getStartSmsAppIntent(context);
            // Request code 0 is used for both buttons, but their intents differ in action, so they
            // stay separate PendingIntents.
            PendingIntent startDefaultAppIntent = PendingIntent.getActivity(context, 0, startDefaultApp, 0);
            rv.setOnClickPendingIntent(R.id.smsWidgetHeader, startDefaultAppIntent);
            rv.setInt(R.id.smsWidgetHeader, "setBackgroundColor", WidgetSettings.getHeaderColor());
            rv.setInt(R.id.smsWidgetBackground, "setBackgroundColor", WidgetSettings.getBgColor());
            rv.setInt(R.id.smsWidgetHeaderIcon, "setColorFilter", WidgetSettings.getTextColor());
            rv.setInt(R.id.smsWidgetSendIcon, "setColorFilter", WidgetSettings.getTextColor());
            //hook up the new message button
            Intent newSmsMsg = getNewSmsAppIntent(context);
            PendingIntent newSmsMessage = PendingIntent.getActivity(context, 0, newSmsMsg, 0);
            rv.setOnClickPendingIntent(R.id.smsWidgetSendIcon, newSmsMessage);
            //hook up the item click intent
            Intent intentItemClick = new Intent(context, SmsWidget.class);
            intentItemClick.setAction(Constants.ACTION_ITEM_CLICKED);
            intentItemClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            intentItemClick.setData(Uri.parse(intentItemClick.toUri(Intent.URI_INTENT_SCHEME)));
            // Update-current refreshes this template on every call; the phone number, contact and
            // position keys that onReceive reads have to come from each row's fill-in intent.
            PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context, 0, intentItemClick, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setPendingIntentTemplate(R.id.timely_sms_list, pendingIntentClick);
            //notify the app widget manager of changes
            appWidgetManager.updateAppWidget(widgetId, rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance is removed; it cancels the nightly alarm and clears
        // alarmIsSet.
        AppWidgetAlarm.stopAlarm(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        //remove the instance from the active list
        for (int i : appWidgetIds) {
            // Removing by index without stepping back would skip the next entry, but
            // appendWidgetIds never stores an id twice, so there is at most one match per id.
            for (int ind = 0; ind < mWidgetIds.size(); ind++) {
                if (mWidgetIds.get(ind).intValue() == i) {
                    mWidgetIds.remove(ind);
                }
            }
        }
    }
}
