/*
 * Holds the string keys, action names and timing values shared across the widget's classes. The
 * two actions are matched in SmsWidget.onReceive, and the auto-update action is also sent by the
 * nightly alarm.
 */
package com.alnenex.timelysmswidget;

public class Constants {
    /**
     * Every key and action below starts with the package name, so these broadcast actions and
     * extra keys do not clash with names used by other apps.
     */
    private static final String APP_PREFIX = "com.alnenex.timelysmswidget";

    public static final String PREFS_FILE = APP_PREFIX + ".prefsFile";
    public static final String KEY_SETTINGS = APP_PREFIX + ".settingsKey";
    public static final String KEY_PHONE_NUMBER = APP_PREFIX + ".KEY_PHONE_NUMBER";
    public static final String KEY_THREAD_ID = APP_PREFIX + ".KEY_THREAD_ID";
    public static final String KEY_ITEM_EXPANDED = APP_PREFIX + ".KEY_ITEM_EXPANDED";
    public static final String KEY_CONTACT_EXPANDED = APP_PREFIX + ".KEY_CONTACT_EXPANDED";
    public static final String KEY_WIDGET_IDS = APP_PREFIX + ".KEY_WIDGET_IDS";

    public static final String ACTION_ITEM_CLICKED = APP_PREFIX + ".ACTION_ITEM_CLICKED";
    /**
     * Sent by the one-shot alarm ten minutes past midnight; SmsWidget answers it by clearing the
     * expanded contact, redrawing and arming the next alarm.
     */
    public static final String ACTION_AUTO_UPDATE = APP_PREFIX + ".AUTO_UPDATE";

    //number of ms in one week
    public static final long TRIAL_LENGTH_MILLISECONDS = 1000 * 60 * 60 * 24 * 7;

    //message id and interval in ms for notifying widgets of sms provider change (burst filter)
    public static final int MSG_PROVIDER_CHANGED = 0;
    public static final int MSG_PROVIDER_CHANGED_INTERVAL = 500;

    //public key - part 1
    public static final String PUBLIC_KEY_P1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAg2a23uo568YAiTyAI4XObyXVCazfkiGBUw7TZNVR7wN5QUyeHJHnQOsR8sNqzmCs7Tdqr4QXjj26be";

}
