package com.alnenex.timelysmswidget;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Generate remote view item for each SMS in widget's list
 */

public class SmsWidgetRemoteViewFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Kept as a single literal; not read anywhere in this class.
     */
    public static final String PUBLIC_KEY_P2 =
            "yf/PGCnhTNt35xm9TyJCbDOtXjMCQbaFpM3NLhDJu83Pu3ytXy/pEN5u/w/jl89J0vr3nDTcoEV7TtCIvAbnGdWLTCtbTybxfGZw0zp7n2dF0AHFYrigxSfVUi";

    // Message representation for a widget item
    private static class SmsMessage {
        private int threadId = 0;
        private int flagRead = 0;
        private String contactNumber = "";
        private String contactName = "";
        private Bitmap contactPicture = null;
        private String messageBody = "";
        private String messageDate = "";
        private String messageInterval = "";
        private boolean showExpanded = false;

        // Store full SMS info
        public SmsMessage(String contactNumber, String contactName, Bitmap contactPicture, String messageBody,
                          String messageDate, String messageInterval, int threadId, int flagRead) {

            this.contactNumber = contactNumber;
            this.contactName = contactName;
            this.contactPicture = contactPicture;
            this.messageBody = messageBody;
            this.messageDate = messageDate;
            this.messageInterval = messageInterval;
            this.threadId = threadId;
            this.flagRead = flagRead;
        }

        public String getContactNumber() {
            return contactNumber;
        }

        public String getContactName() {
            return contactName;
        }

        public Bitmap getContactPicture() {
            return contactPicture;
        }

        public String getMessageBody() {
            return messageBody;
        }

        public String getMessageDate() {
            return messageDate;
        }

        public String getMessageInterval() {
            return messageInterval;
        }

        public int getThreadId() {
            return threadId;
        }

        public int getFlagRead() {
            return flagRead;
        }

        public void setShowExpanded(boolean showExpanded) {
            this.showExpanded = showExpanded;
        }

        public boolean isShowExpanded() {
            return showExpanded;
        }
    }

    // Content (Context)
    private Context mContext = null;

    // List of SMS details including picture
    // (filled from the inbox, limited depending on the Widget settings)
    private final static List<SmsMessage> messageList = new ArrayList<SmsMessage>();

    // Latest message expanded contact number (empty string = no current expanded messages)
    public static String expandedNumber = "";

    // Total number of unread messages
    public static int unreadMessagesCount = 0;

    // View Factory constructor
    public SmsWidgetRemoteViewFactory(Context context, Intent intent) {
        mContext = context;
    }

    // Create service (it's called automatically once widget created)
    public void onCreate() {
        // Retrieve latest SMS
        getLatestSms(mContext);
    }

    // Destroy service
    public void onDestroy() {
        // Nothing to do
    }

    // Get count of widget items
    public int getCount() {
        return messageList.size();
    }

    // Return remote view for the message at the given position
    public RemoteViews getViewAt(int position) {
        RemoteViews widgetItem = null;

        // If there is any items in the list
        if (messageList != null && !messageList.isEmpty() && position < messageList.size()) {
            // Get information about current message (take from messageList array)
            // We'll fill all elements in the widget with details below
            SmsMessage currentMessage = messageList.get(position);

            // Read state and expanded state choose one of four layouts. getViewTypeCount must stay
            // equal to the number of layouts used here.
            if (currentMessage.getFlagRead() == 0) {
                // Unread SMS
                if (currentMessage.isShowExpanded()) {
                    widgetItem = new RemoteViews(mContext.getPackageName(), R.layout.list_item_unread_expanded);
                } else {
                    widgetItem = new RemoteViews(mContext.getPackageName(), R.layout.list_item_unread);
                }
            } else {
                if (currentMessage.isShowExpanded()) {
                    widgetItem = new RemoteViews(mContext.getPackageName(), R.layout.list_item_expanded);
                } else {
                    widgetItem = new RemoteViews(mContext.getPackageName(), R.layout.list_item);
                }
            }

            // Number and name
            widgetItem.setTextViewText(R.id.itemContactName, currentMessage.getContactName());
            widgetItem.setTextViewTextSize(R.id.itemContactName, TypedValue.COMPLEX_UNIT_SP, 17);

            // Body of the message
            widgetItem.setTextViewText(R.id.itemSmsText, currentMessage.getMessageBody());
            // Date
            widgetItem.setTextViewText(R.id.itemSmsDateTime, currentMessage.getMessageDate());

            // No picture: hide it and show the interval instead of the name
            if (currentMessage.getContactPicture() == null) {
                widgetItem.setInt(R.id.itemContactPic, "setVisibility", View.INVISIBLE);
                widgetItem.setTextViewText(R.id.itemContactName, currentMessage.getMessageInterval());
                widgetItem.setTextViewTextSize(R.id.itemContactName, TypedValue.COMPLEX_UNIT_SP, 14);
            } else {
                widgetItem.setInt(R.id.itemContactPic, "setVisibility", View.VISIBLE);
                widgetItem.setImageViewBitmap(R.id.itemContactPic, currentMessage.getContactPicture());
            }

            // Process colors from the theme
            widgetItem.setTextColor(R.id.itemContactName, WidgetSettings.getTextColor());
            widgetItem.setTextColor(R.id.itemSmsText, WidgetSettings.getTextColor());
            widgetItem.setTextColor(R.id.itemSmsDateTime, WidgetSettings.getTextColor());

            // Contact name click processing
            // Fill in the onclick PendingIntent Template using the specific URI
            Bundle extras = new Bundle();
            Intent fillInIntent = new Intent();
            extras.putString(Constants.KEY_PHONE_NUMBER, currentMessage.getContactNumber());
            extras.putInt(Constants.KEY_THREAD_ID, currentMessage.getThreadId());
            fillInIntent.putExtras(extras);

            widgetItem.setOnClickFillInIntent(R.id.itemContactName, fillInIntent);

            // EXPANDED messages (all others except latest)
            // Contact icon click processing
            // Fill in the onclick PendingIntent Template using the specific URI
            Bundle extrasExpanded = new Bundle();
            Intent fillInExpandedIntent = new Intent();
            extrasExpanded.putString(Constants.KEY_CONTACT_EXPANDED, currentMessage.getContactNumber());
            fillInExpandedIntent.putExtras(extrasExpanded);

            widgetItem.setOnClickFillInIntent(R.id.itemContactPic, fillInExpandedIntent);

            //Item click makes item to expand
            Bundle extrasItem = new Bundle();
            Intent fillInItemIntent = new Intent();
            // Carries the row position, which toggleMessageExpanded later uses as a list index, so
            // it holds only while the list order has not changed.
            extrasItem.putInt(Constants.KEY_ITEM_EXPANDED, position);
            fillInItemIntent.putExtras(extrasItem);

            widgetItem.setOnClickFillInIntent(R.id.itemSmsText, fillInItemIntent);
        }

        return widgetItem;
    }

    // The loading view is shown when fetching of the items is delayed
    public RemoteViews getLoadingView() {
        // Null lets the host use its default loading view.
        return null;
    }

    // Number of different views that this provider can show
    public int getViewTypeCount() {
        // Must match the four layouts chosen in getViewAt.
        return 4;
    }

    // ID of the Item (by position)
    public long getItemId(int position) {
        // The position doubles as the ID, so an ID names a slot and not a particular message.
        return position;
    }

    // Do we have stable IDs (yes)
    public boolean hasStableIds() {
        return true;
    }

    // Nothing to do here; the list is refreshed by getLatestSms
    public void onDataSetChanged() {
    }

    // Get latest SMS headers from the inbox (also adding more messages if expanded is enabled)
    // Fill in the "messageList" array with maxEntries items from the DB and additional records if needed
    public static void getLatestSms(Context widgetContext) {
        messageList.clear();

        unreadMessagesCount = 0;

        // Load settings from storage
        WidgetSettings.loadSettings(widgetContext);

        // Get the localized resources from widget context
        Resources widgetResources = widgetContext.getResources();

        // TRIAL: display that trial expired by special SMS-element
        if (WidgetSettings.trialExpired()) {
            // When the trial has expired, a single placeholder row with no picture is shown, so
            // getViewAt shows the second string in the name slot.
            messageList.add(new SmsMessage("","", null,
                    widgetResources.getString(R.string.trial_expired2),"",
                    widgetResources.getString(R.string.trial_expired1),
                    0, 0));
            return;
        }

        // For monitoring of the latest contacts to be added, we'll use this set array
        List<String> contactIds = new ArrayList<String>();

        // Requested contacts projection
        final String[] phoneLookupProjection = new String[] { ContactsContract.PhoneLookup.PHOTO_ID, ContactsContract.PhoneLookup.DISPLAY_NAME};

        // Using the ContentResolver to load information about contacts
        final ContentResolver resolver = widgetContext.getContentResolver();

        // Initialize string variables
        String phoneNumber = null;

        // Number of records we take to display
        int takeCount = 0;

        try {
            Cursor smsCursor;

            // See if we are on SDK 19 which breaks backward compatibility
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Request only records of type "1" (received)
                String smsQuery = "type=1";
                smsCursor = resolver.query(Telephony.Sms.CONTENT_URI, SMS_PROJECTION, smsQuery, null, "date DESC");
            } else {
                // < 19
                smsCursor = resolver.query(Uri.parse("content://sms/inbox"), SMS_PROJECTION, null, null, "date DESC");
            }

            // If cursor is not empty
            if (smsCursor != null) {
                // Do the cycle until there are records
                while (smsCursor.moveToNext()) {
                    // 3: flag_read
                    // Increment the number of unread message depending on the flag
                    int isRead = smsCursor.getInt(3);
                    if (isRead==0) {
                        unreadMessagesCount++;
                    }

                    // Phone number and contact name
                    phoneNumber = smsCursor.getString(0);
                    // The raw number is used as the name when no contact matches.
                    String contactName = phoneNumber;

                    // Flag if the current message has been already added (for the current contact there are multiple messages)
                    boolean contactExists = false;

                    // Search this contact in the existing list
                    for(String existingNumber : contactIds) {
                        // If current number exists
                        if (existingNumber.equals(phoneNumber)) {
                            // Mark that it's already added
                            contactExists = true;
                            break;
                        }
                    }

                    // If current contact is not in the list
                    if (!contactExists) {
                        contactIds.add(phoneNumber);

                        // Take the rest of the values
                        String messageBody = smsCursor.getString(1);
                        long messageDateRaw = smsCursor.getLong(2);
                        int threadId = smsCursor.getInt(4);
                        Bitmap contactPicture = null;

                        // Get Uri for contact
                        final Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phoneNumber);

                        // Request current contacts record
                        final Cursor contactCursor = resolver.query(personUri, phoneLookupProjection, null, null, null);

                        // If there is a data (otherwise - number)
                        if (contactCursor != null) {
                            if (contactCursor.moveToFirst()) {
                                contactName = contactCursor.getString(1);

                                // The lookup's photo ID is appended to the Data URI to find the
                                // photo row; a photo ID of 0 or a missing row leaves the picture
                                // null.
                                long photoId= contactCursor.getInt(0);
                                // Get photo Uri
                                Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);
                                // Request to get a photo data
                                Cursor photoCursor = resolver.query(photoUri, new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);

                                if (photoCursor != null) {
                                    if (photoCursor.moveToFirst()) {
                                        byte[] data = photoCursor.getBlob(0);
                                        // A contact without a photo has a null blob. If decoding
                                        // fails the result is also null, and the fallback icon
                                        // below is used.
                                        if (data != null)
                                            contactPicture = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    }

                                    photoCursor.close();
                                }
                            }

                            contactCursor.close();
                        }

                        // If photo data is empty
                        if (contactPicture == null) {
                            // Use demo one
                            contactPicture = BitmapFactory.decodeResource(widgetContext.getResources(), R.drawable.icon_contact_unknown);
                        }

                        // The fallback icon is also reshaped, so every row gets the same outline.
                        contactPicture = getUpdatedBitmap(contactPicture);

                        // Add record to the array
                        messageList.add(new SmsMessage(phoneNumber, contactName, contactPicture, messageBody, getFormattedMessageDate(messageDateRaw),
                                getIntervalWords(widgetResources, messageDateRaw), threadId, isRead));

                        // Increase number of added records
                        takeCount++;

                        // Check if we have all needed records already
                        if (takeCount>WidgetSettings.getMaxEntries()) {
                            break;
                        }

                        // Check if expanded support needed - in general we display also all older records from this contact
                        if (phoneNumber.equals(expandedNumber)) {
                            // Only messages older than this one are fetched; the row just added is
                            // not repeated. No picture is passed, so the older rows have no
                            // picture and show their age instead of a name.
                            List<SmsMessage> expandedRecords = getAdditionalContactSms(resolver, widgetResources, phoneNumber, messageDateRaw, contactName, null);

                            // Add rest items to the array
                            messageList.addAll(expandedRecords);
                            takeCount += expandedRecords.size();
                        }

                        // Check if we have all needed records already
                        if (takeCount>=WidgetSettings.getMaxEntries()) {
                            break;
                        }
                    }
                }

                smsCursor.close();
            }
        }

        catch(SecurityException security)
        {
            security.printStackTrace();
        }
    }

    // Toggle "expand" status for the message at the given position
    public static void toggleMessageExpanded(int position) {
        SmsMessage currentMessage = messageList.get(position);

        // Simply change
        currentMessage.setShowExpanded(!currentMessage.isShowExpanded());
    }

    // Get ADDITIONAL messages coming BEFORE the current SMS for the determined contact
    private static List<SmsMessage> getAdditionalContactSms(ContentResolver resolver, Resources widgetResources,
                                                            String contactPhoneNumber, Long periodStartDate, String contactName, Bitmap contactPicture) {
        // Scheduled array to be filled with sms records
        List<SmsMessage> additionalSms = new ArrayList<>();

        // Counter for number of records selected
        int takeCount = 0;

        Cursor smsCursor;

        // Request all required data for the CURRENT contact (backward compatibility - manual filter for Android versions < 19)
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String smsQuery = Telephony.Sms.ADDRESS +" = ? AND "+ Telephony.Sms.DATE + " <  " + periodStartDate;
            smsCursor = resolver.query(Uri.parse("content://sms/inbox"), SMS_PROJECTION, smsQuery, new String[] {contactPhoneNumber}, "date DESC");
        } else {
            // Only received messages (type 1)
            String smsQuery = "type=1 AND " + Telephony.Sms.ADDRESS +" = ? AND "+ Telephony.Sms.DATE + " < " + periodStartDate;
            smsCursor = resolver.query(Telephony.Sms.CONTENT_URI, SMS_PROJECTION, smsQuery, new String[] {contactPhoneNumber}, "date DESC");
        }

        // If cursor is not empty
        if (smsCursor != null) {
            // Do the cycle until there are records
            while (smsCursor.moveToNext()) {
                // Get phone number
                String phoneNumber = smsCursor.getString(0);

                // Add current SMS to the array
                additionalSms.add(new SmsMessage(phoneNumber, contactName, contactPicture, smsCursor.getString(1),
                        getFormattedMessageDate(smsCursor.getLong(2)), getIntervalWords(widgetResources, smsCursor.getLong(2)),
                        smsCursor.getInt(4), smsCursor.getInt(3)));

                // Increase number of added records
                takeCount++;

                // Check if we have all needed records already
                if (takeCount>=WidgetSettings.getExpandMaxRecords()) {
                    break;
                }
            }

            smsCursor.close();
        }

        return additionalSms;
    }

    // Get formatted date for the SMS item
    // Display time if message dated Today / date if beyond
    private static String getFormattedMessageDate(long dateFromDB) {
        // Compose Current Date
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(System.currentTimeMillis());

        // Calculate Date From DB
        Calendar candidateDate = Calendar.getInstance();
        candidateDate.setTimeInMillis(dateFromDB);

        // Check if date is dated beyond Today
        DateFormat formatter;
        if (currentDate.get(Calendar.YEAR)==candidateDate.get(Calendar.YEAR)
                && currentDate.get(Calendar.DAY_OF_YEAR)==candidateDate.get(Calendar.DAY_OF_YEAR)) {
            formatter = new SimpleDateFormat("HH:mm");
        } else {
            formatter = new SimpleDateFormat("dd MMM");
        }

        // Get date text
        return formatter.format(candidateDate.getTime());
    }

    // Get string of time difference
    private static String getIntervalWords(Resources widgetResources, long messageDate) {
        // Interval as string
        String intervalWords;

        // Date interval (reduced to whole units step by step)
        long difference = System.currentTimeMillis() - messageDate;

        // Less then minute?
        if (difference<60000) { // < 1 min
            intervalWords = widgetResources.getString(R.string.interval_now);
        } else {
            difference /= 1000; // seconds
            if (difference<60*60) { // < 1 hr
                intervalWords = getSpelledInterval(difference*1.0F/60, false, widgetResources.getStringArray(R.array.interval_mins), widgetResources);
            } else {
                difference /= 60; // minutes
                if (difference<60*24) { // < 1 day
                    intervalWords = getSpelledInterval(difference*1.0F/60, false, widgetResources.getStringArray(R.array.interval_hrs), widgetResources);
                } else {
                    difference /= 60; // hours
                    if (difference<24*7) { // One week
                        intervalWords = getSpelledInterval(difference*1.0F/24, false, widgetResources.getStringArray(R.array.interval_days), widgetResources);
                    } else {
                        difference /= 24; // days
                        // Days from 7 to 29 are shown in weeks and days from 30 to 364 in 30-day
                        // months. Example: 10 days gives 10/7 = 1.43, which rounds to 1 week with
                        // fraction 0.43, shown as "more than" one week.
                        if (difference<30) { //  Month
                            intervalWords = getSpelledInterval(difference*1.0F/7, true, widgetResources.getStringArray(R.array.interval_weeks), widgetResources);
                        } else if (difference<365) { //  Year
                            intervalWords = getSpelledInterval(difference*1.0F/30, true, widgetResources.getStringArray(R.array.interval_months), widgetResources);
                        } else {
                            intervalWords = widgetResources.getString(R.string.interval_years);
                        }
                    }
                }
            }
        }

        return intervalWords;
    }

    // Get message interval spelled
    private static String getSpelledInterval(float timeInterval, boolean showExact, String[] timeEntities, Resources widgetResources) {
        // Whole amount of the intervals
        int numberOfIntervals = Math.round(timeInterval);
        // Decimals
        float fraction = timeInterval - (int) timeInterval;
        // Interval's string (template)
        String intervalWord;

        // Depending on the number choose the word form
        if (numberOfIntervals==1 || (numberOfIntervals>20 && numberOfIntervals%10==1)) {
            intervalWord = timeEntities[0];
            // In exact mode, "more than one" uses form [1] instead of the singular.
            if (showExact && fraction<0.5 && numberOfIntervals==1) {
                intervalWord = timeEntities[1];
            }
        } else if (numberOfIntervals>=5 && (numberOfIntervals<=20 || numberOfIntervals%10>=5 || numberOfIntervals%10==0)) {
            intervalWord = timeEntities[2]; // Word for numbers from 5 and above
        } else {
            intervalWord = timeEntities[1]; // Word in plural after 1 and below 5
            // In exact mode, the counts 2 to 4 use form [2].
            if (showExact) {
                intervalWord = timeEntities[2];
            }
        }

        // A single interval is shown without the number
        if (numberOfIntervals==1) {
            intervalWord = "" + intervalWord;
        } else {
            intervalWord = numberOfIntervals + " " + intervalWord;
        }

        // If it's exact
        if (showExact) {
            // Before/after the interval
            if (fraction<0.5) {
                intervalWord = widgetResources.getString(R.string.interval_more) + " " + intervalWord; // slightly after the exact int number
            } else {
                intervalWord = widgetResources.getString(R.string.interval_nearly) + " " + intervalWord; // slightly before int number
            }
        }

        return intervalWord;
    }

    /**
     * Define projection we request
     */
    private static final String[] SMS_PROJECTION = new String[] {
            "address",
            "body",
            "date",
            "read",
            "thread_id",
    };

    /**
     * Get bitmap with the customized round bitmap
     */

    public static Bitmap getUpdatedBitmap(Bitmap src) {
        Bitmap output = null;

        if (src == null) {
            output =  null;
        } else {
            if (WidgetSettings.getPictureRoundType() == WidgetSettings.PictureRoundingType.Original) {
                output = src;
            } else {
                // Create a new empty bitmap
                Bitmap bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

                // Prepare canvas
                Canvas canvas = new Canvas(bitmap);

                // Get color and rect
                final int colorGray = 0xff424242;
                final Paint paint = new Paint();
                final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());

                // Draw rounding border (angles % of width and height for Y&X)
                paint.setAntiAlias(true);
                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(colorGray);

                // Draw the shape itself based on user preferences
                switch (WidgetSettings.getPictureRoundType()) {
                    case Circle:
                        // The radius is half the width, so a tall picture is cut top and bottom
                        // and a wide one is clipped by the top and bottom edges. Example: a
                        // 100x100 picture gives center (50,50) and radius 50.
                        canvas.drawCircle(src.getWidth()/2, src.getHeight()/2, src.getWidth()/2, paint);
                        break;
                    case Angles:
                        // Calculate angle in the widget (20%)
                        float angleSize = src.getWidth() * 0.2F;
                        // The corner radii are 20% of each side. Example: a 100x80 picture gives
                        // rx 20 and ry 16.
                        canvas.drawRoundRect(new RectF(rect), angleSize, src.getHeight() * 0.2F, paint);
                        break;
                }

                // Set the draw mode to SRC_IN to dissolve the rest of the image behind the container
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(src, rect, rect, paint);

                output = bitmap;
            }
        }

        return output;
    }
}
