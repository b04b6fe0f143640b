/*
 * Checks what a placed widget shows: its header and the rows of its list. Each test fills the
 * phone's SMS and contacts stores from phone-file lines (sender, age in minutes, read flag, thread
 * id, text) and places the widget through its configure screen. It then reads the header from the
 * host's view of the widget, and the rows from a list factory bound the way a host binds it. Any
 * settings a test changes are set and saved before the widget is placed.
 */
package com.alnenex.timelysmswidget;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.alnenex.timelysmswidget.start.HomeScreen;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetListTest extends WidgetTestCase {

    @Test
    public void showsNewestReceivedMessagePerContact() {
        // Alice has an unread message from now and a read one 30 minutes old. The other sender's
        // only message is read and 2880 minutes (two days) old, so exactly one message counts as
        // unread.
        int widgetId = placeWidget(
                "contact|+15550101|Alice",
                "sms|+15550101|0|0|1|See you soon",
                "sms|+15550101|30|1|1|Earlier from Alice",
                "sms|+15550199|2880|1|2|Your code is 1234");

        assertEquals("Header: Latest SMS (unread: 1)", HomeScreen.header(app, widgetId));
        // There is one row per sender, newest first, so Alice's older message is not listed, and a
        // sender with no contact is shown by number.
        String[] rows = rows(widgetId, HomeScreen.bindList(app, widgetId)).split("\n");
        assertEquals(2, rows.length);
        // Today's message shows a clock time and uses the unread layout; the two-day-old one shows
        // a two-digit day and a word and uses the read layout.
        assertTrue(rows[0], rows[0].matches("Alice \\| See you soon \\| \\d\\d:\\d\\d \\| list_item_unread"));
        assertTrue(rows[1], rows[1].matches("\\+15550199 \\| Your code is 1234 \\| \\d\\d \\w+ \\| list_item"));
    }

    @Test
    public void headerTakesTheSettingsAndDrawsAZeroUnreadCountInTheHeaderColour() {
        WidgetSettings.setHeaderText("Inbox");
        WidgetSettings.setHeaderColor(0xff112233);
        WidgetSettings.setTextColor(0xffeeddcc);
        WidgetSettings.saveSettings(app);
        // The only message is read, so the unread count is zero.
        int widgetId = placeWidget("sms|+15550101|5|1|1|Read already");

        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        assertEquals("Header: Inbox (unread: 0)", HomeScreen.header(app, widgetId));
        assertEquals(0xff112233, ((ColorDrawable) widget.findViewById(R.id.smsWidgetHeader).getBackground()).getColor());
        assertEquals(0xffeeddcc, ((TextView) widget.findViewById(R.id.smsWidgetHeaderText)).getCurrentTextColor());
        // With nothing unread, the count's text takes the header's colour, while the header text
        // takes the chosen text colour.
        assertEquals(0xff112233, ((TextView) widget.findViewById(R.id.smsWidgetUnreadCount)).getCurrentTextColor());

        // The insert notifies the SMS store's observers; the update broadcast and idling the main
        // looper let the widget redraw before its view is read again.
        addSms("+15550102", "Unread one");
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        ShadowLooper.idleMainLooper();
        widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        assertEquals("Header: Inbox (unread: 1)", HomeScreen.header(app, widgetId));
        // Once a message is unread, the count is drawn in the text colour instead.
        assertEquals(0xffeeddcc, ((TextView) widget.findViewById(R.id.smsWidgetUnreadCount)).getCurrentTextColor());
    }

    @Test
    public void maxEntriesCutsTheList() {
        WidgetSettings.setMaxEntries(3);
        WidgetSettings.saveSettings(app);
        // Five senders are 1 to 5 minutes old; with a limit of 3, the three newest (One, Two,
        // Three) stay, and Four and Five are cut.
        int widgetId = placeWidget(
                "sms|+15550101|1|1|1|One", "sms|+15550102|2|1|2|Two", "sms|+15550103|3|1|3|Three",
                "sms|+15550104|4|1|4|Four", "sms|+15550105|5|1|5|Five");

        RemoteViewsService.RemoteViewsFactory list = HomeScreen.bindList(app, widgetId);
        assertEquals(3, list.getCount());
        assertTrue(rows(widgetId, list).contains("Three"));
    }

    @Test
    public void emptyInboxShowsTheEmptyView() {
        int widgetId = placeWidget();
        // With no rows, the rows helper reads the widget's empty view instead of the list.
        assertEquals("No messages\n", rows(widgetId, HomeScreen.bindList(app, widgetId)));
    }

    @Test
    public void olderMessagesTellTheirAgeInWords() {
        // A limit of 9 lets all nine messages from one sender show once it is expanded.
        WidgetSettings.setExpandMaxRecords(9);
        WidgetSettings.saveSettings(app);
        // Nine messages come from one sender, with the newest unread; their ages run from half a
        // minute to 576000 minutes (400 days), each landing in a different wording.
        int widgetId = placeWidget(
                "sms|+15550101|0|0|1|newest", "sms|+15550101|0.5|1|1|a", "sms|+15550101|5|1|1|b",
                "sms|+15550101|180|1|1|c", "sms|+15550101|1440|1|1|d", "sms|+15550101|14400|1|1|e",
                "sms|+15550101|17280|1|1|f", "sms|+15550101|64800|1|1|g", "sms|+15550101|576000|1|1|h");
        RemoteViewsService.RemoteViewsFactory list = HomeScreen.bindList(app, widgetId);
        // Tapping the picture expands the sender, and the factory bound before the tap then counts
        // one row per message.
        tapRow(widgetId, new Intent().putExtra(Constants.KEY_CONTACT_EXPANDED, "+15550101"));

        String[] ages = new String[list.getCount() - 1];
        // Row 0 is the newest message under the sender's name, and each older row shows its age in
        // the name field: for example 14400 minutes (10 days) reads "more than a week" and 17280
        // minutes (12 days) reads "almost 2 weeks".
        for (int row = 1; row < list.getCount(); row++) {
            ages[row - 1] = text(list, row, R.id.itemContactName);
        }
        assertEquals(Arrays.asList("now", "5 minutes", "3 hours", "day", "more than a week", "almost 2 weeks",
                "almost 2 months", "over a year"), Arrays.asList(ages));
    }

    /**
     * Native graphics gives bitmaps real pixels, so the colour and alpha checks below can read
     * them.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void contactPhotoElseTheUnknownPictureReshapedByTheRoundingType() {
        WidgetSettings.setPictureRoundType(WidgetSettings.PictureRoundingType.Circle);
        WidgetSettings.saveSettings(app);
        // installPhone is called directly so that the providers exist for the photo and contact
        // inserts below, which are made before the widget is placed.
        HomeScreen.installPhone(app, Arrays.asList(
                "sms|+15550101|1|1|1|From Alice", "sms|+15550102|2|1|2|From a stranger"));
        Bitmap photo = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues data = new ContentValues();
        data.put(ContactsContract.Contacts.Photo.PHOTO, png.toByteArray());
        // The data row's id comes back as the last path segment of the inserted URI, and it links
        // the contact to its photo.
        long photoId = Long.parseLong(app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data).getLastPathSegment());
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.PhoneLookup.NUMBER, "+15550101");
        contact.put(ContactsContract.PhoneLookup.DISPLAY_NAME, "Alice");
        contact.put(ContactsContract.PhoneLookup.PHOTO_ID, photoId);
        app.getContentResolver().insert(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, contact);
        int widgetId = HomeScreen.placeWidget(app);

        RemoteViewsService.RemoteViewsFactory list = HomeScreen.bindList(app, widgetId);
        Bitmap alice = picture(list, 0);
        Bitmap stranger = picture(list, 1);
        assertEquals(Color.RED, alice.getPixel(10, 10));
        // The second sender has no contact, so its row gets the unknown picture, which is grey at
        // its centre.
        assertEquals(0xff9e9e9e, stranger.getPixel(stranger.getWidth() / 2, stranger.getHeight() / 2));
        // Circle: the corners are cut away
        assertEquals(0, Color.alpha(alice.getPixel(0, 0)));
        assertEquals(0, Color.alpha(stranger.getPixel(0, 0)));
    }

    /**
     * Inflates a row's RemoteViews into real views, using a throwaway FrameLayout as the parent.
     */
    private View row(RemoteViewsService.RemoteViewsFactory list, int position) {
        return list.getViewAt(position).apply(app, new FrameLayout(app));
    }

    private String text(RemoteViewsService.RemoteViewsFactory list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private Bitmap picture(RemoteViewsService.RemoteViewsFactory list, int position) {
        // Reads the row's picture as the bitmap the widget set on it.
        return ((BitmapDrawable) ((ImageView) row(list, position).findViewById(R.id.itemContactPic)).getDrawable()).getBitmap();
    }
}
