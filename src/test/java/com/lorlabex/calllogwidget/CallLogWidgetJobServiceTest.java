/*
 * Drives CallLogWidgetJobService by hand under Robolectric: runJob starts a job with a chosen id,
 * and waitSeconds moves the fake clock and drains the loopers so that delayed work runs. The tests
 * check when job 1 redraws and that it schedules itself again, that job 0 does not schedule job 1,
 * and that the redraw thread ends.
 */
package com.lorlabex.calllogwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CallLogWidgetJobServiceTest {

    final Application app = RuntimeEnvironment.getApplication();
    final JobScheduler jobs = app.getSystemService(JobScheduler.class);

    private CallLogWidgetJobService runJob(int jobId) {
        // JobParameters offers no public constructor, so it is built by reflection and the job id
        // is written straight into its field.
        JobParameters parameters = ReflectionHelpers.callConstructor(JobParameters.class);
        ReflectionHelpers.setField(parameters, "jobId", jobId);
        CallLogWidgetJobService service = Robolectric.setupService(CallLogWidgetJobService.class);
        service.onStartJob(parameters);
        return service;
    }

    /**
     * Advancing the clock alone runs nothing; every live looper is idled to run what is now due. A
     * thread that has ended, like a finished redraw thread, keeps its looper listed, so it is
     * skipped.
     */
    private static void waitSeconds(int seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void contentJobRedrawsAfterTwoSecondsAndWatchesAgain() {
        shadowOf(app).grantPermissions(WidgetProviderTest.PERMISSIONS);
        int appWidgetId = WidgetProviderTest.placeWidget();
        RemoteViews placed = WidgetProviderTest.sentViews(appWidgetId);
        // Placing the widget already schedules job 1; cancelling first means the check below shows
        // that the job scheduled itself again.
        jobs.cancelAll();

        runJob(1);
        assertNotNull(jobs.getPendingJob(1));
        // After one second the placed views are still the last sent; new ones arrive only by the
        // two-second mark.
        waitSeconds(1);
        assertSame(placed, WidgetProviderTest.sentViews(appWidgetId));
        waitSeconds(1);
        assertNotSame(placed, WidgetProviderTest.sentViews(appWidgetId));
        WidgetProviderTest.sentViews(appWidgetId).apply(app, null).findViewById(R.id.settings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void redrawThreadEndsAfterTheRedraw() throws InterruptedException {
        Set<Looper> loopers = new HashSet<>(ShadowLooper.getAllLoopers());
        CallLogWidgetJobService service = runJob(0);
        // The difference of the two looper sets, less the service's own handler thread, is what
        // the job started for the redraw.
        Set<Looper> redraw = new HashSet<>(ShadowLooper.getAllLoopers());
        redraw.removeAll(loopers);
        redraw.remove(service.handlerThread.getLooper());
        waitSeconds(2);

        assertEquals(1, redraw.size());
        Thread thread = redraw.iterator().next().getThread();
        thread.join(1000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void refreshJobDoesNotWatch() {
        runJob(0);
        assertNull(jobs.getPendingJob(1));
    }
}
