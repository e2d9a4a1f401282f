/*
 * Checks the phone-state path. An implicit phone-state broadcast leaves refresh job 0 pending.
 * Utility.askPermissions turns PhoneStateReceiver off only when its setting was explicitly
 * enabled, and leaves the default state untouched.
 */
package com.lorlabex.calllogwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateReceiverTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void phoneStateChangeRefreshes() {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Delivery runs on the main looper, so it is idled before the job is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(0));
    }

    @Test
    public void askPermissionsDisablesOnlyAnExplicitlyEnabledReceiver() {
        PackageManager pm = app.getPackageManager();
        ComponentName receiver = new ComponentName(app, PhoneStateReceiver.class);

        Utility.askPermissions(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(receiver));

        // Only after the setting is made explicitly enabled does the same call switch it to
        // disabled.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Utility.askPermissions(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
    }
}
