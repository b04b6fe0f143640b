/*
 * Keeps the widget's settings in static fields shared by the whole process and stores them as one
 * string in SharedPreferences. getPackedSettings joins nine fields with "~" in a fixed order, and
 * fillSettingsFromString reads them back by index, so the two must change together. loadSettings
 * has to run before the getters reflect stored values, as SmsWidgetRemoteViewFactory.getLatestSms
 * does. When no trial end is stored, loadSettings also sets one a week ahead and saves it.
 * trialExpired compares that end with the clock unless premium is set.
 */
package com.alnenex.timelysmswidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * Remote SMS Widget settings
 */

public class WidgetSettings {

    public static final String PUBLIC_KEY_P3 =
            "6ketsth8IDXAkW6e6cY6ZV9uqV566gJziQv6tc+Jir95Q30wyNm+uaPQS2Pwij53N7nW/eLYT06aVibI91aXk8wEdBEPALdzFpFkrQ4KM4HsfbJxJ7soyeszp8";

    // Picture rounding types (when it's displayed)
    public enum PictureRoundingType {
        /**
         * Angles and Circle make getUpdatedBitmap mask contact pictures to rounded corners or a
         * circle. Original returns the picture unchanged.
         */
        Angles,
        Circle,
        Original
    }

    // Settings which are stored in the widget
    // Add default values in case if widget entry is empty

    private static final String CONCAT_DELIMITER = "~";

    /**
     * These are defaults only until a stored string parses. If a later string has fewer than nine
     * fields, the fields keep whatever values they already hold.
     */
    private static int maxEntries = 10;
    private static String headerText = "";
    private static PictureRoundingType roundType = PictureRoundingType.Original;
    private static int headerColor = Color.parseColor("#2f4259");
    private static int bgColor = Color.parseColor("#363636");
    private static int textColor = Color.WHITE;
    private static int expandMaxRecords = 3;
    /**
     * Zero means no trial end yet. loadSettings and saveSettings then replace it with now plus
     * seven days.
     */
    private static long validDate = 0;
    private static boolean isPremium = false;

    // Parse settings from packed string
    public static boolean fillSettingsFromString(String stringSettings) {
        // A missing preference arrives as "", which splits to a single element. So nothing is
        // assigned and false is returned.
        boolean settingsRebuilt = false;
        String[] settingsArray = stringSettings.split(CONCAT_DELIMITER);
        if (settingsArray.length>=9) {
            // Order!!!
            maxEntries = Integer.parseInt(settingsArray[0]);
            // Undoes the encoding in reverse order. Example: "50%25%7E" becomes "50%25~" and then
            // "50%~".
            headerText = settingsArray[1].replace("%7E", CONCAT_DELIMITER).replace("%25", "%");
            roundType = PictureRoundingType.valueOf(settingsArray[2]);
            headerColor  = Integer.parseInt(settingsArray[3]);
            bgColor = Integer.parseInt(settingsArray[4]);
            textColor = Integer.parseInt(settingsArray[5]);
            expandMaxRecords = Integer.parseInt(settingsArray[6]);
            validDate = Long.parseLong(settingsArray[7]);
            // Boolean.valueOf gives true only for "true" in any case, and false for anything else.
            isPremium = Boolean.valueOf(settingsArray[8]);
            settingsRebuilt = true;
        }
        return settingsRebuilt;
    }

    // Load settings from preferences
    public static void loadSettings(Context passedContext) {
        // The file name and key must match those in saveSettings, or the saved settings are not
        // found.
        SharedPreferences prefs = passedContext.getSharedPreferences("com.alnenex.timelysmswidget.prefsFile", Context.MODE_PRIVATE);
        String packedString = prefs.getString("com.alnenex.timelysmswidget.settingsKey", "");
        fillSettingsFromString(packedString);

        // If expiration date is empty
        if (getValidDate()==0) {
            // Set default date (7 days from now)
            setValidDate(System.currentTimeMillis() + 7*24*60*60*1000);
            // Save settings
            saveSettings(passedContext);
        }
    }

    // GETTERS AND SETTERS

    public static int getMaxEntries() {
        return maxEntries;
    }

    public static void setMaxEntries(int nmaxEntries) {
        maxEntries = nmaxEntries;
    }

    public static String getHeaderText() {
        return headerText;
    }

    public static void setHeaderText(String nheaderText) {
        headerText = nheaderText;
    }

    public static PictureRoundingType getPictureRoundType() {
        return roundType;
    }

    public static void setPictureRoundType(PictureRoundingType pictureRounding) {
        roundType = pictureRounding;
    }

    public static int getHeaderColor() {
        return headerColor;
    }

    public static void setHeaderColor(int nheaderColor) {
        headerColor = nheaderColor;
    }

    public static int getBgColor() {
        return bgColor;
    }

    public static void setBgColor(int nbgColor) {
        bgColor = nbgColor;
    }

    public static int getTextColor() {
        return textColor;
    }

    public static void setTextColor(int ntextColor) {
        textColor = ntextColor;
    }

    public static int getExpandMaxRecords() { return expandMaxRecords; }

    public static void setExpandMaxRecords(int nmaxRecords) { expandMaxRecords = nmaxRecords; }

    public static long getValidDate() {
        return validDate;
    }

    public static void setValidDate(long nvalidDate) { validDate = nvalidDate; }

    public static boolean isPremium() { return isPremium; }

    public static void setIsPremium(boolean nisPremium) { isPremium = nisPremium; }

    // Save settings to preferences (params that are active)
    public static void saveSettings(Context passedContext) {
        // 7*24*60*60*1000 is 604,800,000 ms, which still fits in an int before it is added to the
        // long time.
        if (getValidDate()==0)
            setValidDate(System.currentTimeMillis() + 7*24*60*60*1000);

        SharedPreferences.Editor prefs = passedContext.getSharedPreferences("com.alnenex.timelysmswidget.prefsFile", Context.MODE_PRIVATE).edit();
        // commit writes synchronously, so the next loadSettings reads this string.
        prefs.putString("com.alnenex.timelysmswidget.settingsKey", getPackedSettings()).commit();
    }

    // Set string with all settings packed for the preferences to store
    // (a delimiter in the header text is escaped as %7E, and % as %25)
    public static String getPackedSettings() {
        // "%" is escaped before "~" so that the "%" in the "%7E" escape is not escaped again.
        // Example: header "50%~" is stored as "50%25%7E".
        return String.valueOf(maxEntries) + CONCAT_DELIMITER +
               headerText.replace("%", "%25").replace(CONCAT_DELIMITER, "%7E") + CONCAT_DELIMITER +
               roundType + CONCAT_DELIMITER +
               String.valueOf(headerColor) + CONCAT_DELIMITER +
               String.valueOf(bgColor) + CONCAT_DELIMITER +
               String.valueOf(textColor) + CONCAT_DELIMITER +
               String.valueOf(expandMaxRecords) + CONCAT_DELIMITER +
               String.valueOf(validDate) + CONCAT_DELIMITER +
               String.valueOf(isPremium);
    }

    // Check if trial expired
    // NOTE: trial never expires for the premium version
    public static boolean trialExpired() {
        // validDate is in epoch milliseconds. With premium set this is always false, whatever the
        // date.
        return !isPremium() && System.currentTimeMillis() > getValidDate();
    }
}
