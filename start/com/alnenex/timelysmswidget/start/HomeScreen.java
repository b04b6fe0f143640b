// The start: under Robolectric, does a home screen's part in placing the widget and prints what
// the widget then shows. The README's start command runs it with the path of a phone file (see
// stubs/sample-sms.txt), which fills the stand-ins for the phone's SMS and contacts stores.
package com.alnenex.timelysmswidget.start;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.alnenex.timelysmswidget.R;
import com.alnenex.timelysmswidget.SmsWidget;
import com.alnenex.timelysmswidget.SmsWidgetConfigureActivity;
import com.alnenex.timelysmswidget.SmsWidgetRemoteViewService;
import com.alnenex.timelysmswidget.standin.ContactsStoreProvider;
import com.alnenex.timelysmswidget.standin.SmsStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

    @Test
    public void placeWidget() throws Exception {
        // Given on the command line; without it there is nothing to fill the phone from.
        String phoneFile = System.getProperty("phone.file");
        if (phoneFile == null) {
            throw new IllegalArgumentException("name the phone file: -Dphone.file=stubs/sample-sms.txt");
        }
        Application app = RuntimeEnvironment.getApplication();
        installPhone(app, Files.readAllLines(Paths.get(phoneFile)));

        int widgetId = placeWidget(app);
        System.out.println(header(app, widgetId));
        System.out.print(rows(app, widgetId, bindList(app, widgetId)));
    }

    /**
     * Puts the stand-ins for the phone's SMS and contacts stores in place, fills them from the
     * phone file's lines, and grants the permissions a user grants.
     * contact|number|name
     * sms|sender|age in minutes|read (1) or unread (0)|thread id|text
     */
    public static void installPhone(Application app, List<String> lines) {
        // The providers must be registered before the inserts below.
        Robolectric.setupContentProvider(SmsStoreProvider.class, Telephony.Sms.CONTENT_URI.getAuthority());
        Robolectric.setupContentProvider(ContactsStoreProvider.class, ContactsContract.AUTHORITY);
        ContentResolver resolver = app.getContentResolver();
        for (String line : lines) {
            // A limit of -1 keeps trailing empty fields, so an sms line with empty text still has
            // field[5]. Lines starting with anything else, blank lines too, are skipped.
            String[] field = line.split("\\|", -1);
            ContentValues values = new ContentValues();
            if (field[0].equals("contact")) {
                values.put(ContactsContract.PhoneLookup.NUMBER, field[1]);
                values.put(ContactsContract.PhoneLookup.DISPLAY_NAME, field[2]);
                resolver.insert(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, values);
            } else if (field[0].equals("sms")) {
                values.put(Telephony.Sms.ADDRESS, field[1]);
                // The age in minutes may be fractional: 0.5 gives 30000 ms before now, 2880 gives
                // 172800000 ms, two days.
                values.put(Telephony.Sms.DATE, System.currentTimeMillis() - (long) (Double.parseDouble(field[2]) * 60000));
                values.put(Telephony.Sms.READ, Integer.parseInt(field[3]));
                values.put(Telephony.Sms.THREAD_ID, Integer.parseInt(field[4]));
                values.put(Telephony.Sms.BODY, field[5]);
                resolver.insert(Telephony.Sms.CONTENT_URI, values);
            }
        }
        // Granted after the stores are filled and before a widget is placed, so the widget's reads
        // pass the permission checks.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * Places a widget: a new widget id bound to SmsWidget, the configure screen launched with it,
     * and Add pressed. Returns the widget id.
     */
    public static int placeWidget(Application app) {
        AppWidgetHost host = new AppWidgetHost(app, 1);
        // The system hands out ids from 1; Robolectric's host would start at 0, the invalid id
        shadowOf(host).setAppWidgetIdToAllocate(1);
        int widgetId = host.allocateAppWidgetId();
        // The id is bound to SmsWidget as the home screen's bind would.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(widgetId, new ComponentName(app, SmsWidget.class));

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, SmsWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup() takes the activity through create, start and resume, so its views exist for the
        // click.
        SmsWidgetConfigureActivity activity = Robolectric.buildActivity(SmsWidgetConfigureActivity.class, configure)
                .setup().get();
        activity.findViewById(R.id.add_button).performClick();
        // Lets work posted by the Add button run before the widget's views are read.
        ShadowLooper.idleMainLooper();
        return widgetId;
    }

    /** The header as the widget shows it: its text and the unread count. */
    public static String header(Context context, int widgetId) {
        View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId);
        return "Header: " + text(widget, R.id.smsWidgetHeaderText)
                + " (unread: " + text(widget, R.id.smsWidgetUnreadCount) + ")";
    }

    /** Binds the widget's list as a host does: the factory from SmsWidgetRemoteViewService. */
    public static RemoteViewsService.RemoteViewsFactory bindList(Context context, int widgetId) {
        Intent intent = new Intent(context, SmsWidgetRemoteViewService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The intent's own URI as its data makes intents for different widget ids unequal under
        // filterEquals, so the service keeps a separate factory for each.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        RemoteViewsService.RemoteViewsFactory factory = Robolectric
                .buildService(SmsWidgetRemoteViewService.class, intent).create().get().onGetViewFactory(intent);
        // A host calls onCreate on a new factory before it asks for rows.
        factory.onCreate();
        return factory;
    }

    /**
     * The list as the widget shows it, a line a row: name (or age), text, date and the row's
     * layout; the empty view's text when there is no row.
     */
    public static String rows(Context context, int widgetId, RemoteViewsService.RemoteViewsFactory factory) {
        // With no row, the widget's empty view is read instead.
        if (factory.getCount() == 0) {
            View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId);
            return text(widget, R.id.timely_sms_empty_item) + "\n";
        }
        StringBuilder shown = new StringBuilder();
        for (int position = 0; position < factory.getCount(); position++) {
            RemoteViews item = factory.getViewAt(position);
            // Inflated into a throwaway parent so its views can be read.
            View row = item.apply(context, new FrameLayout(context));
            shown.append(text(row, R.id.itemContactName)).append(" | ")
                    .append(text(row, R.id.itemSmsText)).append(" | ")
                    .append(text(row, R.id.itemSmsDateTime)).append(" | ")
                    .append(context.getResources().getResourceEntryName(item.getLayoutId())).append("\n");
        }
        return shown.toString();
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
