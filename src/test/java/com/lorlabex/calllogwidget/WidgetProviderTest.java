/*
 * Places WidgetProvider's widget through Robolectric's widget manager, which runs the provider's
 * update, and reads back what it sent. With all three permissions, the views bind their list to
 * WidgetService, the title and settings start activities, and job 1 is pending. With CALL_PHONE
 * missing, the permission screen opens instead and nothing is scheduled. The two static helpers
 * are shared with CallLogWidgetJobServiceTest.
 */
package com.lorlabex.calllogwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Places the widget as the launcher does; this is also how the widget is started here.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    static final String[] PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE};

    final Application app = RuntimeEnvironment.getApplication();

    static int placeWidget() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(WidgetProvider.class, R.layout.widget_layout);
    }

    /** The views last sent for the widget, or null when none were. */
    static RemoteViews sentViews(int appWidgetId) {
        // The last views are taken by reflection from the shadow's private widgetInfos map, keyed
        // by widget id.
        Map<Integer, Object> widgets = ReflectionHelpers.getField(
                shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())), "widgetInfos");
        return ReflectionHelpers.getField(widgets.get(appWidgetId), "lastRemoteViews");
    }

    @Test
    public void placedWidgetIsBoundAndScheduled() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        int appWidgetId = placeWidget();

        // applied in a widget host, as the launcher does, so that the list adapter binds
        AppWidgetHostView host = new AppWidgetHostView(app);
        host.setAppWidget(appWidgetId, AppWidgetManager.getInstance(app).getAppWidgetInfo(appWidgetId));
        View widget = sentViews(appWidgetId).apply(app, host);
        // mRemoteAdapter is the list's private adapter field. Its service intent must name
        // WidgetService and carry this widget's id, the extra that the list factory in
        // ListProviderTest is given.
        Intent service = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(widget.findViewById(R.id.listViewWidget), "mRemoteAdapter"),
                "getRemoteViewsServiceIntent");
        assertEquals(WidgetService.class.getName(), service.getComponent().getClassName());
        assertEquals(appWidgetId, service.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // The title sends an ACTION_VIEW intent for the store page of the paid package.
        widget.findViewById(R.id.whole_title_area).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.lorlabex.calllogwidget.paid", store.getDataString());

        widget.findViewById(R.id.settings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Placing the widget with every permission held leaves job 1 pending.
        assertTrue(app.getSystemService(JobScheduler.class).getPendingJob(1) != null);
    }

    @Test
    public void missingPermissionOpensPermissionScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        int appWidgetId = placeWidget();

        // The provider is not an activity, so the intent it starts must carry
        // FLAG_ACTIVITY_NEW_TASK.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionCheckActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // getViewFor gives the shadow's own inflated view, with no host needed. Its title has no
        // click listener, and no job of either id is pending.
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(appWidgetId);
        assertFalse(widget.findViewById(R.id.whole_title_area).hasOnClickListeners());
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }
}
