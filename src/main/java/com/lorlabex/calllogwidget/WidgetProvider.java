package com.lorlabex.calllogwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.List;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * While any permission is missing the permission screen is opened and no widget is redrawn, so
     * placed widgets keep their previous views. Otherwise each id is redrawn and, on N and above,
     * the call log content watch is started again.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        List<String> permissions = Utility.askPermissions(context);

        Utility.log("WidgetProvider:onUpdate()");

        // permission has not been granted
        if (permissions.size() > 0) {
            Intent intent = new Intent(context, PermissionCheckActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {



            super.onUpdate(context, appWidgetManager, appWidgetIds);

            // Perform this loop procedure for each App Widget that belongs to this provider
            final int N = appWidgetIds.length;
            for (int i = 0; i < N; i++) {
                int appWidgetId = appWidgetIds[i];
                RemoteViews remoteViews = updateWidgetListView(appWidgetManager,
                        context,
                        appWidgetId);

                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Utility.scheduleContentProviderChangeJob(context);
            }
        }
    }

    /**
     * Builds the same frame as the job service. The intent's URI becomes
     * its data because extras are ignored when intents are compared; without it all widgets would
     * share one list factory.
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
        // Each row's fill-in intent supplies the action and data for this empty template.
        PendingIntent clickPI = PendingIntent.getActivity(context, 0,
                clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setPendingIntentTemplate(R.id.listViewWidget, clickPI);

        // open the paid app store page when clicking the widget title
        remoteViews.setOnClickPendingIntent(R.id.whole_title_area, getTitleIntent(context));

        // launch setting activity when clicking the settings button
        remoteViews.setOnClickPendingIntent(R.id.settings, getSettingsButtonIntent(context));

        return remoteViews;
    }

    private PendingIntent getTitleIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.PAID_PACKAGE_NAME));
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Title and settings both use request code 0. They stay distinct PendingIntents because their
     * intents differ in action, data or component.
     */
    static PendingIntent getSettingsButtonIntent(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
