package com.lorlabex.calllogwidget;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract.PhoneLookup;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities class
 */
public class Utility {

    public static String PreferenceFile = "WidgetPreferenceFile";
    public static String OldPhonecallStatus = "OldPhonecallStatus";
    public static String WidgetAvailable = "IsAnyWidgetAvailable";

    /**
     * Has no body, so log calls have no effect, though callers still build their message strings.
     */
    static void log(String info) {
    }

    /**
     * A key that was never set reads as false.
     */
    public static boolean getPreferenceValueBool(Context context, String name) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Utility.log(name + "=" + prefs.getBoolean(name, false));
        return prefs.getBoolean(name, false);
    }

    /**
     * Job id 0 is reused, so scheduling again replaces a pending refresh rather than queueing
     * another. The refresh runs between one and three seconds later.
     */
    public static void scheduleJob(Context context) {

        ComponentName serviceComponent = new ComponentName(context, CallLogWidgetJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
        // wait at least 1000ms, run no later than 3000ms
        builder.setMinimumLatency(1000).setOverrideDeadline(3000);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
    }

    /**
     * Job id 1 is cancelled then rescheduled, so at most one content watch exists.
     * FLAG_NOTIFY_FOR_DESCENDANTS makes a change to any row under the call log URI trigger it;
     * below N no trigger is added.
     */
    public static void scheduleContentProviderChangeJob(Context context) {

        ComponentName serviceComponent = new ComponentName(context, CallLogWidgetJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(1, serviceComponent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.addTriggerContentUri(new JobInfo.TriggerContentUri(CallLog.CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        }

        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.cancel(1);
        jobScheduler.schedule(builder.build());
    }

    /**
     * Returns the permissions still to be granted, empty when all are held and always empty below
     * API 23. On N and above it also disables PhoneStateReceiver, but only when its state is
     * explicitly enabled; the default state is left as it is.
     */
    public static List<String> askPermissions(Context context) {

        // initialize list of permissions to grant
        List<String> lstPermissions = new ArrayList<String>();

        // request contact permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                lstPermissions.add(android.Manifest.permission.READ_CONTACTS);
            }
        }

        // request available permission
        // in android 6.0 Marshmallow, the user can toggle opt in or out permission after installed the app
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(android.Manifest.permission.READ_CALL_LOG)
                    != PackageManager.PERMISSION_GRANTED) {
                lstPermissions.add(android.Manifest.permission.READ_CALL_LOG);
            }
        }

        // check if version of Android is less than N, we should enable phone call broadcast receiver
        // else disable phone call broadcast receiver
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

            Utility.log("version is less than N, we need to enable receiver");
            // request available permission
            // in android 6.0 Marshmallow, the user can toggle opt in or out permission after installed the app
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {
                    lstPermissions.add(android.Manifest.permission.READ_PHONE_STATE);
                }
            }
        }
        else {

            Utility.log("version is big than N, we need to disable receiver");

            PackageManager pm = context.getPackageManager();
            ComponentName componentName = new ComponentName(context, PhoneStateReceiver.class);
            if (pm.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                // Should not receive PhoneState From Service
                Utility.log("version is big than N, disable receiver");
                // DONT_KILL_APP keeps the process running while the component state changes.
                pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        }

        // request call phone permission
        // in android 6.0 Marshmallow, the user can toggle opt in or out permission after installed the app
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(android.Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                lstPermissions.add(android.Manifest.permission.CALL_PHONE);
            }
        }

        // permissions that still need to be granted
        return lstPermissions;
    }

    /**
     * Returns an empty string, never null, when the number is null or empty or no contact matches.
     * The number is URI-encoded so characters such as + or # survive in the lookup path.
     */
    public static String getContactNameFromNumber(ContentResolver cr, String number) {

        String contactName = "";

        if (number != null && !number.isEmpty()) {

            Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

            // take contact info
            Cursor cursor = cr.query(lookupUri, CONTACT_ID_PROJECTION, null, null, null);

            try {
                if (cursor != null && cursor.moveToFirst()) {

                    //contact name
                    contactName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return contactName;
    }

    // take the columns which are needed from contact database
    // 1. contact name
    // 2. contact type
    // 3. contact label
    // 4. contact id
    private static final String[] CONTACT_ID_PROJECTION={
            PhoneLookup.DISPLAY_NAME,
            PhoneLookup.TYPE,
            PhoneLookup.LABEL,
            PhoneLookup._ID,
    };
}
