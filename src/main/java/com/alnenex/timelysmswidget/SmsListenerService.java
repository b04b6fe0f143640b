package com.alnenex.timelysmswidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Telephony;

/**
 * Watches the SMS store while it runs and refreshes every widget when it changes. A burst of
 * changes gives one refresh, MSG_PROVIDER_CHANGED_INTERVAL ms after the last change.
 */
public class SmsListenerService extends Service {

    // Read by SmsWidget, so that each widget update does not start the service again
    public static boolean isStarted = false;

    /**
     * The main looper runs both onChange and the delayed refresh on one thread, so removeMessages
     * and sendEmptyMessageDelayed never interleave.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Constants.MSG_PROVIDER_CHANGED) {
                // No widget ids: SmsWidget then refreshes all of its widgets
                Intent update = new Intent(SmsListenerService.this, SmsWidget.class);
                update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                sendBroadcast(update);
            }
        }
    };

    private final ContentObserver mSmsObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            // Each change moves the pending refresh further out
            mHandler.removeMessages(Constants.MSG_PROVIDER_CHANGED);
            mHandler.sendEmptyMessageDelayed(Constants.MSG_PROVIDER_CHANGED, Constants.MSG_PROVIDER_CHANGED_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        isStarted = true;
        // true also reports changes to URIs below the SMS URI, such as a single message's own URI.
        getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, mSmsObserver);
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(mSmsObserver);
        // Without this, a refresh still pending would be broadcast after the service has gone.
        mHandler.removeMessages(Constants.MSG_PROVIDER_CHANGED);
        isStarted = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
