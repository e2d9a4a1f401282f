/*
 * Supplies the rows of a widget's call list from the system call log. onDataSetChanged clears the
 * name cache, closes the old cursor and, when contacts and call log permissions are both granted,
 * queries the call log filtered by the show_missed, show_outgoing and show_incoming preferences.
 * getCount and getViewAt then read that cursor under the mSync lock to build each row. A row's
 * name comes from the call log's cached name or else from a contact lookup through Utility, kept
 * per number until the next reload. Each clickable part of a row carries an intent for the paid
 * app's store page.
 */
package com.lorlabex.calllogwidget;

import android.appwidget.AppWidgetManager;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.HashMap;

/**
 * RemoteViewsFactory for manipulating ListView in app widget
 */
public class ListProvider implements RemoteViewsService.RemoteViewsFactory {

    private Context mContext = null;
    /**
     * Holds the current query result. It is closed and set to null at the start of every reload
     * and on destroy, and it stays null when permissions are missing.
     */
    private Cursor mCursor = null;

    // set request query fields
    // 1. call log id
    // 2. call log number
    // 3. call log type
    // 4. call log time
    // 5. call log cached name
    // 6. call log cached number type
    // 7. call log cached number label
    // 8. call log read status
    static String[] CALLLOG_PROJECTION = new String[]{
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.CACHED_NUMBER_TYPE,
            CallLog.Calls.CACHED_NUMBER_LABEL,
            CallLog.Calls.IS_READ
    };

    /**
     * These are column indexes into CALLLOG_PROJECTION. getViewAt reads columns by index, not by
     * name, so these must stay in step with the projection's order.
     */
    static final int CALL_LOG_ID = 0;
    static final int CALL_LOG_NUMBER = 1;
    static final int CALL_LOG_TYPE = 2;
    static final int CALL_LOG_DATE = 3;
    static final int CALL_LOG_CACHED_NAME = 4;
    static final int CALL_LOG_CACHED_NUMBER_TYPE = 5;
    static final int CALL_LOG_CACHED_LABEL = 6;
    static final int CALL_LOG_IS_READ = 7;

    private QueryHandler mQueryHandler;
    /**
     * getCount, getViewAt and closeCursor lock on this object, so reading a row and closing the
     * cursor do not overlap.
     */
    private Object mSync = new Object();
    private int appWidgetId;

    // store contact name and number, improve performance
    private HashMap<String, String> mLogName = new HashMap<>();
    public ListProvider(Context context, Intent intent) {
        mContext = context;
        // Takes the widget id from the binding intent's extra, or INVALID_APPWIDGET_ID when the
        // extra is absent.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        Utility.log("ListProvider:ListProvider(), appWidgetId = " + appWidgetId);
    }

    @Override
    public int getCount() {

        Utility.log("ListProvider:getCount()");
        // number of all rows of list view
        synchronized (mSync) {

          // With no cursor loaded the count is zero, which lets the widget show the empty view set
          // by the provider.
          return mCursor == null ? 0 : mCursor.getCount();
        }
    }

    @Override
    public long getItemId(int position) {
        Utility.log("ListProvider:getItemId(), position=" + position);
        // The row position doubles as the item id.
        return position;
    }

    @Override
    public RemoteViews getViewAt(final int position) {

        Utility.log("ListProvider:getViewAt(), position=" + position);

        // get each row view
        final RemoteViews remoteView = new RemoteViews(
                mContext.getPackageName(), R.layout.list_row);


        // values of cursor at current row
        int call_log_id = 0;
        // These defaults are used when no row exists at the position. A null number leads to the
        // unavailable text, type 0 leads to the default icon, and date 0 is measured from the
        // epoch.
        String number = null;
        String name = null;
        int type = 0;
        long date = 0;
        boolean is_read = true;
        synchronized (mSync) {
            // moveToPosition returns false for a position outside the cursor, and then the
            // defaults above stay in place.
            if (mCursor != null && mCursor.moveToPosition(position)) {

                call_log_id = mCursor.getInt(CALL_LOG_ID);
                number = mCursor.getString(CALL_LOG_NUMBER);
                type = mCursor.getInt(CALL_LOG_TYPE);
                name = mCursor.getString(CALL_LOG_CACHED_NAME);
                date = mCursor.getLong(CALL_LOG_DATE);
                is_read = mCursor.getInt(CALL_LOG_IS_READ) == 1;
            }

            // set intent value of the advanced widget
            remoteView.setOnClickFillInIntent(R.id.content_area, getPaidAppIntent());

            // if number is empty or is number not available
            if (TextUtils.isEmpty(number)
                    || "-1".equals(number)
                    || "-2".equals(number)
                    || "-3".equals(number)) {
                // An empty number or one of these marker values is shown as the unavailable
                // string. Both action icons and the divider between them are hidden.
                number = mContext.getString(R.string.number_unavailable);
                remoteView.setViewVisibility(R.id.first_action_icon, View.INVISIBLE);
                remoteView.setViewVisibility(R.id.divider_two, View.INVISIBLE);
                remoteView.setViewVisibility(R.id.secondary_action_icon, View.INVISIBLE);
            } else {

                remoteView.setViewVisibility(R.id.first_action_icon, View.VISIBLE);
                // Each fill-in intent is merged into the list's click template set by the widget
                // provider. Tapping the row or either icon therefore opens the paid app's store
                // page.
                remoteView.setOnClickFillInIntent(R.id.first_action_icon, getPaidAppIntent());

                remoteView.setViewVisibility(R.id.divider_two, View.VISIBLE);

                remoteView.setViewVisibility(R.id.secondary_action_icon, View.VISIBLE);
                remoteView.setOnClickFillInIntent(R.id.secondary_action_icon, getPaidAppIntent());

                // using performance optimization
                if (TextUtils.isEmpty(name)) {
                    // mLogName maps a number to a name. A hit skips the contacts query. A lookup
                    // result is stored only when it is non-empty, so a number with no matching
                    // contact is queried again each time its row is built.
                    if (mLogName.containsKey(number)) {
                        name = mLogName.get(number);
                    } else {
                        name = Utility.getContactNameFromNumber(mContext.getContentResolver(), number);
                        if (!TextUtils.isEmpty(name)) {
                            mLogName.put(number, name);
                        }
                    }
                } else {
                    // A name cached in the call log seeds the map, but an entry already present
                    // for that number is kept.
                    if (!mLogName.containsKey(number)) {
                        mLogName.put(number, name);
                    }
                }
            }

            // Without a name, the number fills the main line and the label stays blank. With a
            // name, the name takes the main line and the number moves to the label.
            if (TextUtils.isEmpty(name)) {
                remoteView.setTextViewText(R.id.name, number);
                remoteView.setTextViewText(R.id.label, "");
            } else {
                remoteView.setTextViewText(R.id.name, name);
                remoteView.setTextViewText(R.id.label, number);
            }

            // Any type other than the three listed, including type 0 from a missing row, falls
            // through to the voicemail icon.
            switch (type) {
                case CallLog.Calls.INCOMING_TYPE:
                    remoteView.setImageViewResource(R.id.call_type_icons, R.drawable.ic_call_incoming_holo_dark);
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                    remoteView.setImageViewResource(R.id.call_type_icons, R.drawable.ic_call_outgoing_holo_dark);
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    remoteView.setImageViewResource(R.id.call_type_icons, R.drawable.ic_call_missed_holo_dark);
                    break;
                case CallLog.Calls.VOICEMAIL_TYPE:
                default:
                    remoteView.setImageViewResource(R.id.call_type_icons, R.drawable.ic_call_voicemail_holo_dark);
                    break;
            }

            // Shows the time since the call, relative to now, abbreviated and at minute
            // resolution.
            remoteView.setTextViewText(R.id.call_count_and_date,
                    DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString());

            return remoteView;
        }
    }

    /**
     * Builds a new store intent on each call, pointing at the details page of the paid package.
     */
    private Intent getPaidAppIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.PAID_PACKAGE_NAME));
    }

    @Override
    public RemoteViews getLoadingView() {
        Utility.log("ListProvider:getLoadingView()");
        // Returning null makes the list use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {

        Utility.log("ListProvider:getViewTypeCount()");
        // All rows share the list_row layout.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        Utility.log("ListProvider:hasStableIds()");
        return true;
    }

    @Override
    public void onCreate() {
        Utility.log("ListProvider:onCreate()");
    }

    @Override
    public void onDataSetChanged() {

        Utility.log("ListProvider:onDataSetChanged()");

        // clear the cached contact names
        mLogName.clear();

        // close the cursor of the previous load before it is replaced
        closeCursor();

        // Without contact or call log permission no rows are shown, so the empty view appears,
        // and the permission screen is opened. NEW_TASK is required to start an activity from
        // this non-activity context.
        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {

            Intent intent = new Intent(mContext, PermissionCheckActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } else {

            // query call log source from content provider
            String selection = "type=? OR type=? OR type=?";
            // Each placeholder compares the row type with one value. When a preference is switched
            // off, its value is replaced with 100, so that clause stops matching the type it stood
            // for. For example, with show_missed off the arguments become 100, the outgoing type
            // and the incoming type, and missed calls drop out. Voicemail and any other types are
            // never selected.
            String[] selectionArgs = new String[]{
                    String.valueOf(CallLog.Calls.MISSED_TYPE),
                    String.valueOf(CallLog.Calls.OUTGOING_TYPE),
                    String.valueOf(CallLog.Calls.INCOMING_TYPE)
            };

            // Each filter preference defaults to true, so an unset preference shows its call type.
            boolean missed = PreferenceManager.getDefaultSharedPreferences(mContext)
                    .getBoolean("show_missed", true);
            if (!missed) {
                selectionArgs[0] = String.valueOf(100);
            }

            boolean outgoing = PreferenceManager.getDefaultSharedPreferences(mContext)
                    .getBoolean("show_outgoing", true);
            if (!outgoing) {
                selectionArgs[1] = String.valueOf(100);
            }

            boolean incoming = PreferenceManager.getDefaultSharedPreferences(mContext)
                    .getBoolean("show_incoming", true);
            if (!incoming) {
                selectionArgs[2] = String.valueOf(100);
            }

            // Rows come back in the provider's default sort order. A null result leaves getCount
            // at zero.
            mCursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, CALLLOG_PROJECTION, selection, selectionArgs, CallLog.Calls.DEFAULT_SORT_ORDER);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the cursor when the factory is discarded.
        closeCursor();
    }

    /**
     * Closes the cursor and clears it under the lock. Calling it again with no cursor does
     * nothing.
     */
    private void closeCursor() {
        synchronized (mSync) {
            if (mCursor != null) {
                mCursor.close();
                mCursor = null;
            }
        }
    }

    class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            switch(token) {
                case 0:

                    synchronized (mSync) {
                        mCursor = cursor;
                    }

                    ComponentName thisWidget = new ComponentName(mContext, WidgetProvider.class);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
                    int[] widgetId = appWidgetManager.getAppWidgetIds(thisWidget);
                    appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.listViewWidget);
            }
        }
    }
}
