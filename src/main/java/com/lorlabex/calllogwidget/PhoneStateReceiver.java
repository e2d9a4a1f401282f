package com.lorlabex.calllogwidget;

/**
 * Receiver of android.intent.action.PHONE_STATE that refreshes the widget below Android N; from N
 * on Utility.askPermissions disables it, as job 1 then watches the call log. A broadcast here
 * schedules job 0 as a filter change does.
 */
public class PhoneStateReceiver extends ChangeFilterReceiver {
}
