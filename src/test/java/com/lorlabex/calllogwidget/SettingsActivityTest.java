/*
 * Clicks the first preference row of SettingsActivity and checks both effects: the stored value
 * flips, and the broadcast it sends leaves refresh job 0 pending with its timing window.
 */
package com.lorlabex.calllogwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void turningAFilterOffStoresItAndRefreshes() {
        Application app = RuntimeEnvironment.getApplication();
        ListView list = Robolectric.setupActivity(SettingsActivity.class).getListView();

        // the first row is show_missed
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The broadcast to ChangeFilterReceiver is delivered on the main looper, so the looper is
        // idled first.
        shadowOf(Looper.getMainLooper()).idle();

        // true is the default passed here, so reading false proves the click was stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_missed", true));
        JobInfo refresh = app.getSystemService(JobScheduler.class).getPendingJob(0);
        // The refresh waits at least one second and runs within three seconds at most.
        assertEquals(1000, refresh.getMinLatencyMillis());
        assertEquals(3000, refresh.getMaxExecutionDelayMillis());
    }
}
