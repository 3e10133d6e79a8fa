/*
 * Keeps named string values in a SQLite key-value table and, when the table is created, fills it
 * with the bundled calendar. Calling init opens and closes the database once, which makes the
 * helper create the table on first run. That in turn starts a background thread that reads
 * calendar.xml from the assets, stores it under "calendar", and passes the parsed events to
 * F1Reader.setNextReminder. getVar polls until a non-empty value appears or its retries run out,
 * because that thread may still be writing. updateVar changes only rows that already exist.
 */
package org.telvonia.f1readerapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.io.IOException;
import java.io.InputStream;

import org.telvonia.f1readerapp.F1Reader;
import org.telvonia.f1readerapp.Utils;

public class VarDatabase {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Fr1Var.db";

    private final  VarReaderDbHelper mDatabaseOpenHelper;

    public VarDatabase(Context context, int update) {
        mDatabaseOpenHelper = new VarReaderDbHelper(context);


    }
    public void init(){
        // Locks the helper object, the same monitor addVariable takes. This makes the background
        // insert wait until this open and close have finished.
        synchronized (mDatabaseOpenHelper) { mDatabaseOpenHelper.getReadableDatabase().close(); }
    }

    /**
     * Returns the value stored for _var, or an empty string if none appears. A missing row makes
     * getString throw, and the catch turns that into an empty value. An empty result brings up to
     * 31 pauses of 100 ms, so a var that never appears costs 32 queries and about 3.1 seconds. An
     * interrupted pause does not count toward that limit. The database is closed before the method
     * returns.
     */
    public String getVar(String _var){

        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        String[] columns= {
                VarEntry.COLUMN_VAR,
                VarEntry.COLUMN_VALUE
        };
        String selection = VarEntry.COLUMN_VAR + "=?";
        String[] selectionArgs = {_var};

        String value;
        int i = 0;
        // The value may still be written by a background thread, so retry for a while
        while (true) {
            Cursor cursor = null;
            try {
                cursor = db.query(VarEntry.TABLE_NAME, columns, selection, selectionArgs, null, null, null);

                cursor.moveToFirst();

                value = cursor.getString(cursor.getColumnIndexOrThrow(VarEntry.COLUMN_VALUE));

                if (cursor != null)
                    cursor.close();
            } catch(Exception ignored){
                value = "";
                if (cursor != null)
                    cursor.close();
            }

            if (!value.isEmpty() || i > 30)
                break;

            try {
                Thread.sleep(100L);
                i++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        db.close();
        return value;
    }

    /**
     * Overwrites the value of every row whose var equals _var and returns how many rows changed.
     * When no such row exists, nothing is inserted and 0 is returned.
     */
    public int updateVar(String _var, String _value){
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();

        String[] columns= {
                VarEntry.COLUMN_VAR,
                VarEntry.COLUMN_VALUE
        };
        ContentValues values = new ContentValues();
        values.put(VarEntry.COLUMN_VALUE, _value);

        String selection = VarEntry.COLUMN_VAR + "=?";
        String[] selectionArgs = {_var};

        int update = db.update(VarEntry.TABLE_NAME, values, selection, selectionArgs);
        db.close();

        return update;
    }
    public abstract static class VarEntry implements BaseColumns {
        public static final String TABLE_NAME = "variables";
        public static final String COLUMN_VAR = "var";
        public static final String COLUMN_VALUE = "value";

    }


    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    /**
     * Rows are keyed only by _ID; var carries no unique constraint.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + VarEntry.TABLE_NAME + " (" +
                    VarEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    VarEntry.COLUMN_VAR + TEXT_TYPE + COMMA_SEP +
                    VarEntry.COLUMN_VALUE + TEXT_TYPE +
                    " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + VarEntry.TABLE_NAME;


    private class VarReaderDbHelper extends SQLiteOpenHelper {
        private final Context mHelperContext;
        private SQLiteDatabase mDatabase;

        public VarReaderDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mHelperContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            mDatabase = sqLiteDatabase;
            sqLiteDatabase.execSQL(SQL_CREATE_ENTRIES);
            // Called only from onCreate, so the calendar is loaded only when the table is first
            // created or is recreated by onUpgrade.
            loadCalendar();
        }


        private void loadCalendar() {

            new Thread(new Runnable() {
                public void run() {
                    try {
                        InputStream inputStream = mHelperContext.getAssets().open("calendar.xml");

                        // available() is taken as the full asset length, and a single read fills
                        // the buffer. The bytes are then decoded with the platform default
                        // charset.
                        int size = inputStream.available();
                        byte[] buffer = new byte[size];
                        inputStream.read(buffer);
                        inputStream.close();
                        String calendarXml = new String(buffer);
                        addVariable("calendar", calendarXml);
                        F1Reader app = (F1Reader)mHelperContext.getApplicationContext();
                        app.setNextReminder(Utils.generateCalendarEventList(calendarXml),true);
                    }catch(IOException e) {
                        // The wrapped exception is thrown on the background thread, not back to
                        // the caller of init.
                        throw new RuntimeException(e);
                    }
                }
            }).start();

        }


        /**
         * Inserts a new row on each call. It takes the helper's lock, so the write waits for any
         * open and close in init to finish.
         */
        public long addVariable(String var, String value) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(VarEntry.COLUMN_VAR, var);
            initialValues.put(VarEntry.COLUMN_VALUE, value);

            synchronized (this) { return getWritableDatabase().insert(VarEntry.TABLE_NAME, null, initialValues); }
        }


        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
            // Discards every stored value. onCreate then rebuilds the table and starts loading the
            // calendar again.
            sqLiteDatabase.execSQL(SQL_DELETE_ENTRIES);
            onCreate(sqLiteDatabase);
        }

        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
    }

}
