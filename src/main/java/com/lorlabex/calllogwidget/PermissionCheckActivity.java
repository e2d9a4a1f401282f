/*
 * Asks the user for whichever permissions Utility.askPermissions reports missing, and finishes at
 * once when none are. After the user answers it checks again. If nothing is missing it schedules
 * the widget refresh job, and it closes in every case.
 */
package com.lorlabex.calllogwidget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

public class PermissionCheckActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> permissions = Utility.askPermissions(this);
        if (permissions.size() == 0) {
            this.finish();
        }
        else {
            // The request code is not checked in the callback, which rechecks every permission
            // itself.
            requestPermissions(permissions.toArray(new String[permissions.size()]), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<String> permissions = Utility.askPermissions(this);
        if (permissions.size() > 0) {
            this.finish();
        }
        else {
            Utility.scheduleJob(this);
            this.finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> lstPermissions = Utility.askPermissions(this);
        if (lstPermissions.size() > 0) {
            this.finish();
        }
        else {
            Utility.scheduleJob(this);
            this.finish();
        }
    }
}
