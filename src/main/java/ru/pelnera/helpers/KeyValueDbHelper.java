/*
 * Creates the SQLite database holding a single key-value table; other classes reuse its table and
 * column names when building content values and reading cursors.
 */
package ru.pelnera.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KeyValueDbHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "ru_mobile_sdk";
    public static final int DB_VERSION = 1;

    public static final String TABLE_KEY_VALUE_DATA = "data";
    public static final String COL_KEY = "d_key";
    public static final String COL_VALUE = "d_value";

    /**
     * The key is the primary key, so each key has at most one row, and a value may not be null.
     */
    private static final String DB_SCHEMA = "create table " + TABLE_KEY_VALUE_DATA +
            " (" + COL_KEY + " text primary key, " + COL_VALUE + " text not null" + ");";
    private static final String CREATE_TABLE = DB_SCHEMA;

    public static String SHARED_ID_KEY = "ru.pelnera.data.sharedId";

    public KeyValueDbHelper(Context context, String name,
                            SQLiteDatabase.CursorFactory factory,
                            int version) {
        // Name and version come from the caller rather than from DB_NAME and DB_VERSION.
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
