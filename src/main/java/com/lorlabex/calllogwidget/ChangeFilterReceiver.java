package com.lorlabex.calllogwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that schedules a widget refresh job when the filter changes
 */
public class ChangeFilterReceiver extends BroadcastReceiver {
    public ChangeFilterReceiver() {
    }
    /**
     * Any broadcast reaching this receiver schedules job 0, a one-off refresh within one to three
     * seconds.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Utility.log("intent received in IncomingCallReceiver" + intent);

        Utility.scheduleJob(context);
    }
}
