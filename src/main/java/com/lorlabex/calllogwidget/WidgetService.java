/*
 * When the system asks for a list factory, creates a new ListProvider with the application context
 * and the binding intent carrying the widget id.
 */
package com.lorlabex.calllogwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Widget service
 */
public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(Intent intent) {
        Utility.log("WidgetService:onGetViewFactory()");
        return new ListProvider(this.getApplicationContext(), intent);
    }
}
