/*
 * Loads WidgetService's list factory the way a widget host does and checks the rows it builds.
 * Before each test an in-memory call log and contacts provider is filled with calls. Four calls of
 * different types and ages cover sort order, a name taken from the cached name or from a contact
 * lookup, the unavailable number, a filter setting, the two read permissions, and closing of the
 * cursor that a reload replaces.
 */
package com.lorlabex.calllogwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import phone.PhoneProviders;

@RunWith(RobolectricTestRunner.class)
public class ListProviderTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void phoneWithCalls() {
        // Registers one provider for both authorities, given as a semicolon-separated list.
        Robolectric.setupContentProvider(PhoneProviders.class, "call_log;com.android.contacts");
        ContentResolver resolver = app.getContentResolver();
        // The dates give the newest-first order 777, 999, -1, 555 for positions 0 to 3. Only 555
        // has a cached name. 777 gets the name Bob from the contact inserted below, whose number
        // column the lookup matches. 999 has neither, so it shows its number.
        long now = System.currentTimeMillis();
        addCall(resolver, "555", Calls.INCOMING_TYPE, now - 4000, "Ann");
        addCall(resolver, "777", Calls.OUTGOING_TYPE, now - 1000, null);
        addCall(resolver, "999", Calls.MISSED_TYPE, now - 2000, null);
        addCall(resolver, "-1", Calls.INCOMING_TYPE, now - 3000, null);
        ContentValues contact = new ContentValues();
        contact.put("number", "777");
        contact.put(ContactsContract.PhoneLookup.DISPLAY_NAME, "Bob");
        resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact);
    }

    private static void addCall(ContentResolver resolver, String number, int type, long date, String name) {
        ContentValues call = new ContentValues();
        call.put(Calls.NUMBER, number);
        call.put(Calls.TYPE, type);
        call.put(Calls.DATE, date);
        call.put(Calls.CACHED_NAME, name);
        resolver.insert(Calls.CONTENT_URI, call);
    }

    /** The factory as the widget host gets and loads it. */
    private RemoteViewsFactory loadedList() {
        // Widget id 1 only fills the extra. onCreate and then onDataSetChanged follow, the order
        // in which a host loads a factory.
        RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    private View row(RemoteViewsFactory factory, int position) {
        return factory.getViewAt(position).apply(app, null);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void assertRow(View row, String name, String label, int icon) {
        assertEquals(name, text(row, R.id.name));
        assertEquals(label, text(row, R.id.label));
        // Compares the resource the icon's drawable was created from, which tells the call types
        // apart.
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.call_type_icons)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void listsCallsNewestFirst() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        RemoteViewsFactory factory = loadedList();

        assertEquals(4, factory.getCount());
        // A known name fills the name field and moves the number to the label. With no name, the
        // number fills the name and the label is empty, as row 1 shows.
        assertRow(row(factory, 0), "Bob", "777", R.drawable.ic_call_outgoing_holo_dark);
        assertRow(row(factory, 1), "999", "", R.drawable.ic_call_missed_holo_dark);
        assertRow(row(factory, 3), "Ann", "555", R.drawable.ic_call_incoming_holo_dark);
        assertEquals(View.VISIBLE, row(factory, 0).findViewById(R.id.first_action_icon).getVisibility());

        // Row 2 is the call with number -1: it shows the unavailable text and hides the action
        // icons and the second divider.
        View unavailable = row(factory, 2);
        assertEquals(app.getString(R.string.number_unavailable), text(unavailable, R.id.name));
        for (int id : new int[]{R.id.first_action_icon, R.id.divider_two, R.id.secondary_action_icon}) {
            assertEquals(View.INVISIBLE, unavailable.findViewById(id).getVisibility());
        }
    }

    @Test
    public void hiddenTypeIsLeftOut() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_missed", false).commit();
        RemoteViewsFactory factory = loadedList();

        // With missed calls off, the 999 call drops out, so the unavailable call moves up from
        // position 2 to 1.
        assertEquals(3, factory.getCount());
        assertRow(row(factory, 1), app.getString(R.string.number_unavailable), "", R.drawable.ic_call_incoming_holo_dark);
    }

    @Test
    public void withoutContactsOrCallLogPermissionListIsEmpty() {
        // Each pass holds exactly one of the two read permissions: both are denied first, since
        // the grant from the previous pass persists, and then one is granted. Either gap gives an
        // empty list and starts PermissionCheckActivity.
        for (String held : new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS}) {
            shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
            shadowOf(app).grantPermissions(held);

            assertEquals(0, loadedList().getCount());
            assertEquals(PermissionCheckActivity.class.getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void reloadAndDestroyCloseTheLastCursor() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        RemoteViewsFactory factory = loadedList();
        // The cursor field is read by reflection before and after a reload. The reload must close
        // the old cursor and still count four rows, and onDestroy closes the newer one.
        Cursor first = ReflectionHelpers.getField(factory, "mCursor");
        factory.onDataSetChanged();
        Cursor second = ReflectionHelpers.getField(factory, "mCursor");

        assertTrue(first.isClosed());
        assertEquals(4, factory.getCount());
        factory.onDestroy();
        assertTrue(second.isClosed());
    }
}
