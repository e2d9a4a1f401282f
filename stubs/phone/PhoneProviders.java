// Stand-in for the phone's call log and contacts providers, which Robolectric lacks; test sources only.
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * One SQLite database behind the authorities call_log (table calls) and com.android.contacts
 * (table contacts). Queries run as asked; phone_lookup/NUMBER matches a contact's number.
 */
public class PhoneProviders extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER,"
                + " name TEXT, numbertype INTEGER, numberlabel TEXT, is_read INTEGER)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, number TEXT, display_name TEXT,"
                + " type INTEGER, label TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        return "call_log".equals(uri.getAuthority()) ? "calls" : "contacts";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("phone_lookup".equals(uri.getPathSegments().get(0))) {
            // The number must match exactly as text here, unlike the platform's phone lookup,
            // which compares numbers by phone-number rules.
            selection = "number=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI here, unlike the platform providers, which give MIME types.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }
}
