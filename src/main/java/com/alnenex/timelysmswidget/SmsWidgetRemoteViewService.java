/*
 * Gives the widget's list host a new SmsWidgetRemoteViewFactory, bound to the application context,
 * on each request.
 */
package com.alnenex.timelysmswidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class SmsWidgetRemoteViewService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new SmsWidgetRemoteViewFactory(getApplicationContext(), intent);
    }
}
