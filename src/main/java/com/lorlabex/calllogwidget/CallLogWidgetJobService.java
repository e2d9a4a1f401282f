package com.lorlabex.calllogwidget;

import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.widget.RemoteViews;

/**
 * JobService that refreshes the call log widgets
 */
public class CallLogWidgetJobService extends JobService {

    Handler handler;
    HandlerThread handlerThread;

    @Override
    public void onCreate() {
        super.onCreate();
        handlerThread = new HandlerThread("handler_thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        handlerThread.quit();
        super.onDestroy();
    }

    /**
     * Job 0 is the one-off refresh from Utility.scheduleJob and job 1 is the call log content
     * trigger. Both are marked finished at once with no reschedule, and the redraw itself runs
     * later on its own thread.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        Utility.log("onStartJob");

        refreshWidget();

        if (jobParameters.getJobId() == 1) {
            jobFinished(jobParameters, false);

            // A content-trigger job fires only once, so job 1 is scheduled again to keep watching
            // the call log for the next change.
            Utility.scheduleContentProviderChangeJob(this);

        } else {
            jobFinished(jobParameters, false);
        }

        // no thing need to be maintained, no more work needs to be done in this thread
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return true;
    }

    /**
     * Redraws every placed widget of WidgetProvider two seconds after being called, on a new
     * background thread that ends after the redraw. With no widgets placed the loop does nothing.
     */
    private void refreshWidget() {

        final HandlerThread handlerThread = new HandlerThread("handler_thread");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());

        handler.postDelayed(new Runnable() {
            public void run() {

                ComponentName thisWidget = new ComponentName(CallLogWidgetJobService.this, WidgetProvider.class);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(CallLogWidgetJobService.this);
                int[] widgetId = appWidgetManager.getAppWidgetIds(thisWidget);
                for(int i = 0; i < widgetId.length; i++) {
                    RemoteViews remoteViews = updateWidgetListView(appWidgetManager,
                            CallLogWidgetJobService.this,
                            widgetId[i]);

                    appWidgetManager.updateAppWidget(widgetId[i], remoteViews);
                }
                handlerThread.quit();
            }
        }, 2000);
    }

    /**
     * Builds the widget frame and binds its list to WidgetService. The intent's own URI is set as
     * its data because extras are ignored when intents are compared, so each widget id gets its
     * own list factory.
     */
    private RemoteViews updateWidgetListView(AppWidgetManager appWidgetManager, Context context, final int appWidgetId) {

        // which layout to show on widget
        RemoteViews remoteViews = new RemoteViews(
                context.getPackageName(), R.layout.widget_layout);

        // RemoteViews Service needed to provide adapter for ListView
        Intent svcIntent = new Intent(context, WidgetService.class);
        // passing app widget id to that RemoteViews Service
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // setting a unique Uri to the intent
        svcIntent.setData(Uri.parse(
                svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // setting adapter to listview of the widget
        remoteViews.setRemoteAdapter(appWidgetId, R.id.listViewWidget,
                svcIntent);
        // scroll to the top of the list
        remoteViews.setScrollPosition(R.id.listViewWidget, 0);
        // update to make above changes reflected
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,
                R.id.listViewWidget);
        // setting an empty view in case of no data
        remoteViews.setEmptyView(R.id.listViewWidget, R.id.empty_view);

        // template intent for clicks on the list items
        Intent clickIntent = new Intent();
        // This empty template is completed by each row's fill-in intent, which supplies the store
        // view action and data.
        PendingIntent clickPI = PendingIntent.getActivity(context, 0,
                clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setPendingIntentTemplate(R.id.listViewWidget, clickPI);

        // open the paid app store page when clicking the widget title
        remoteViews.setOnClickPendingIntent(R.id.whole_title_area, getTitleIntent(context));

        // launch setting activity when clicking the settings button
        remoteViews.setOnClickPendingIntent(R.id.settings, WidgetProvider.getSettingsButtonIntent(context));

        return remoteViews;
    }
    private PendingIntent getTitleIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.PAID_PACKAGE_NAME));
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
