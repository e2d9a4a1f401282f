/*
 * Checks PermissionCheckActivity's request and result handling: it asks only for the permissions
 * not yet held, schedules refresh job 0 when the answer leaves all three granted, and finishes
 * either way. Results are passed by calling onRequestPermissionsResult directly, after granting on
 * the application so that its state matches the reported grants.
 */
package com.lorlabex.calllogwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckActivityTest {

    final Application app = RuntimeEnvironment.getApplication();
    final JobScheduler jobs = app.getSystemService(JobScheduler.class);

    @Test
    public void asksForMissingAndRefreshesOnceAllGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        PermissionCheckActivity activity = Robolectric.setupActivity(PermissionCheckActivity.class);

        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // READ_CALL_LOG is already held, so only the other two are requested, contacts first.
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE}, asked);

        shadowOf(app).grantPermissions(asked);
        // 0 is PackageManager.PERMISSION_GRANTED, one for each of the two permissions asked.
        activity.onRequestPermissionsResult(1, asked, new int[]{0, 0});
        assertNotNull(jobs.getPendingJob(0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void partialGrantOnlyCloses() {
        PermissionCheckActivity activity = Robolectric.setupActivity(PermissionCheckActivity.class);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Nothing was held at the start, so granting contacts alone still leaves two missing: no
        // refresh is scheduled, but the activity closes.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{0});
        assertNull(jobs.getPendingJob(0));
        assertTrue(activity.isFinishing());
    }
}
