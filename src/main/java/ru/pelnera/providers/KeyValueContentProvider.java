/*
 * Exposes one key-value table through Android's content provider interface. query reads the values
 * stored under the key named by the uri's last path segment, and insert writes a row, while update
 * and delete change nothing. The framework calls attachInfo before onCreate, and the authority
 * saved there is what currentSharedIdUri builds on.
 */
package ru.pelnera.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import ru.pelnera.helpers.KeyValueDbHelper;

/**
 * Key-value store over KeyValueDbHelper, shared with other apps that embed the SDK: each app
 * declares it exported under "&lt;package&gt;.ru.pelnera.data.keyvalue.provider". A uri
 * content://&lt;authority&gt;/&lt;key&gt; selects the rows of one key.
 */
public class KeyValueContentProvider extends ContentProvider {
    /**
     * Static, so it holds the authority of the last provider instance attached in this process,
     * and stays null until one is attached.
     */
    private static String currentAuthority;
    private KeyValueDbHelper dbHelper;

    public static Uri currentSharedIdUri() {
        return sharedIdUri(currentAuthority);
    }

    public static Uri sharedIdUri(String authority) {
        return new Uri.Builder().scheme("content").authority(authority)
                .appendPath(KeyValueDbHelper.SHARED_ID_KEY).build();
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // Set before super.attachInfo, which goes on to call onCreate, so the authority is already
        // in place when onCreate runs.
        currentAuthority = info.authority;
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new KeyValueDbHelper(getContext(), KeyValueDbHelper.DB_NAME, null, KeyValueDbHelper.DB_VERSION);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The projection, selection and sort arguments are ignored. Only the value column is
        // returned, for rows whose key equals the last path segment, which is passed as a bound
        // argument.
        return dbHelper.getReadableDatabase().query(KeyValueDbHelper.TABLE_KEY_VALUE_DATA,
                new String[]{KeyValueDbHelper.COL_VALUE}, KeyValueDbHelper.COL_KEY + " = ?",
                new String[]{uri.getLastPathSegment()}, null, null, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The uri does not choose the table. With CONFLICT_REPLACE, a row that clashes with a
        // table constraint replaces the old row instead of failing.
        long row = dbHelper.getWritableDatabase().insertWithOnConflict(KeyValueDbHelper.TABLE_KEY_VALUE_DATA,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // insertWithOnConflict returns -1 on failure, reported here as null; otherwise the new row
        // id is appended to the given uri.
        return row < 0 ? null : ContentUris.withAppendedId(uri, row);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
