/*
 * Stores favourite list items in a local SQLite table and keeps the highest favourite id held by
 * F1Reader in step with it. Each data method gets a database from the shared helper, runs one
 * query or change, and returns plain values or F1ReaderListItem objects. Inserts raise the stored
 * maximum id when needed, and single deletes recompute it with getMaxID. Deleting everything
 * resets the maximum, the id list string and the size. The helper creates the table on first use,
 * and drops and recreates it whenever the schema version changes in either direction.
 */
package org.telvonia.f1readerapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

import org.telvonia.f1readerapp.F1Reader;
import org.telvonia.f1readerapp.F1ReaderListItem;

public class FavDatabase {
    /**
     * Changing this number runs onUpgrade or onDowngrade, and both drop the favourites table with
     * its rows.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "FavFr1.db";

    private final FavDbHelper mDatabaseOpenHelper;
    private final F1Reader f1reader;


    public FavDatabase(Context context) {
        mDatabaseOpenHelper = new FavDbHelper(context);
        // The context must be an F1Reader instance; any other Context throws ClassCastException
        // here.
        f1reader = (F1Reader)context;
    }

    public boolean insertData(F1ReaderListItem item){
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put(FavDatabase.FavEntry.COLUMN_ID, item.getId());
        contentValues.put(FavDatabase.FavEntry.COLUMN_TITLE, item.getTitle());
        contentValues.put(FavDatabase.FavEntry.COLUMN_DESCRIPTION, item.getDescription());
        contentValues.put(FavDatabase.FavEntry.COLUMN_URL, item.getUrl());
        contentValues.put(FavDatabase.FavEntry.COLUMN_IMAGE, item.getThumb());
        contentValues.put(FavDatabase.FavEntry.COLUMN_COLOR, item.getColor());
        contentValues.put(FavDatabase.FavEntry.COLUMN_DATE, item.getDate());
        // Seconds since the epoch. listFavs sorts on this, so later inserts come first.
        contentValues.put(FavDatabase.FavEntry.COLUMN_ADDED, System.currentTimeMillis() / 1000L);
        contentValues.put(FavDatabase.FavEntry.COLUMN_REMEMBER_CHOICE, 0);

        // id is the primary key, so an id that is already stored does not get a second row. The
        // method returns true whatever insert reports.
        db.insert(FavDatabase.FavEntry.TABLE_NAME, null, contentValues);

        // This only raises the stored maximum: inserting 12 when it is 20 leaves 20, and inserting
        // 25 sets 25.
        if (item.getId() > f1reader.getMaxIDFav())
            f1reader.setMaxIDFav(item.getId());

        return true;
    }

    public boolean removeData(F1ReaderListItem item){

        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();

        db.delete(FavDatabase.FavEntry.TABLE_NAME,FavEntry.COLUMN_ID+" = ?", new String[] {""+item.getId()});
        // Recomputed because the removed row may have held the maximum. Removing the only row
        // gives 0.
        f1reader.setMaxIDFav(getMaxID());
        return true;
    }

    public boolean removeAllData(){
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();

        db.delete(FavDatabase.FavEntry.TABLE_NAME,null,null);
        f1reader.setMaxIDFav(0);
        // A lone comma is the same form idsToString returns for an empty table.
        f1reader.setFavList(",");
        f1reader.setFavSize(0);
        return true;
    }


    public long getCount(){
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db,FavEntry.TABLE_NAME);
    }


    public List<F1ReaderListItem> listFavs()
    {
        // The first page, from the newest row.
        return listFavs(0);
    }

    /**
     * Returns up to 30 favourites, newest added first, after skipping offset rows. With 75 rows
     * stored, offset 30 yields rows 31 to 60 of that order. Only the first seven columns are
     * copied into each item; added and remember are fetched but not set on it.
     */
    public List<F1ReaderListItem> listFavs(int offset){
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();

        String[] projection = {
                FavEntry.COLUMN_ID,
                FavEntry.COLUMN_TITLE,
                FavEntry.COLUMN_DESCRIPTION,
                FavEntry.COLUMN_URL,
                FavEntry.COLUMN_IMAGE,
                FavEntry.COLUMN_COLOR,
                FavEntry.COLUMN_DATE,
                FavEntry.COLUMN_ADDED,
                FavEntry.COLUMN_REMEMBER_CHOICE
        };

        String selection = null;
        String[] selectionArgs = { "My Title" };

        // The limit string uses SQLite's "offset,count" form, so offset 30 becomes "30,30".
        Cursor c = db.query(FavEntry.TABLE_NAME,
                projection,                    // The columns to return
                selection,                     // The columns for the WHERE clause
                null,                          // The values for the WHERE clause
                null,                          // don't group the rows
                null,                          // don't filter by row groups
                FavEntry.COLUMN_ADDED + " DESC",     // The sort order
                offset + ",30"                 // The offset and the number of rows we want
        );

        List<F1ReaderListItem> output = new ArrayList<>();

        while(c.moveToNext()){
            F1ReaderListItem item = new F1ReaderListItem();
            item.setId(c.getInt(c.getColumnIndexOrThrow(FavEntry.COLUMN_ID)));
            item.setTitle(c.getString(c.getColumnIndexOrThrow(FavEntry.COLUMN_TITLE)));
            item.setDescription(c.getString(c.getColumnIndexOrThrow(FavEntry.COLUMN_DESCRIPTION)));
            item.setUrl(c.getString(c.getColumnIndexOrThrow(FavEntry.COLUMN_URL)));
            item.setThumb(c.getString(c.getColumnIndexOrThrow(FavEntry.COLUMN_IMAGE)));
            item.setColor(c.getString(c.getColumnIndexOrThrow(FavEntry.COLUMN_COLOR)));
            item.setDate(c.getString(c.getColumnIndexOrThrow(FavEntry.COLUMN_DATE)));
            output.add(item);
        }

        c.close();
        return output;
    }

    /**
     * Returns true when a row with this id exists. The id is bound as a string argument, and the
     * limit of 1 stops the query at the first match.
     */
    public boolean isFav(int id){
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();

        {
            String[] columns= {
                    FavEntry.COLUMN_ID
            };
            String selection = FavEntry.COLUMN_ID + " =?";
            String[] selectionArgs = {""+id};

            Cursor cursor = db.query(FavEntry.TABLE_NAME, columns, selection, selectionArgs, null, null, null, "1");

            if (cursor.getCount() > 0)
            {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Builds a comma-wrapped list of up to max stored ids, in whatever order the table returns
     * them. Ids 3 and 7 give ",3,7,", and an empty table gives ",". The capacity max*8+1 is only a
     * size hint for the builder.
     */
    public String idsToString(int max)
    {
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        String[] columns= {
                FavEntry.COLUMN_ID
        };
        String limit = String.valueOf(max);
        StringBuilder output = new StringBuilder(max*8+1);
        Cursor cursor = db.query(FavEntry.TABLE_NAME,columns,null,null,null,null,null,limit);
        output.append(",");
        while(cursor.moveToNext()){
            output.append(cursor.getString(cursor.getColumnIndexOrThrow(FavEntry.COLUMN_ID)));
            output.append(",");
        }
        cursor.close();
        return output.toString();

    }

    /**
     * MAX(id) always yields one row, holding NULL on an empty table, and getInt reads that NULL as
     * 0. So the method returns 0 when there are no favourites.
     */
    public int getMaxID()
    {
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
        String[] columns= {
                "MAX("+FavEntry.COLUMN_ID+")"
        };
        int id = 0;
        Cursor cursor = db.query(FavEntry.TABLE_NAME,columns,null,null,null,null,null,"1");
        if (cursor.getCount() > 0)
        {
            cursor.moveToNext();
            id = cursor.getInt(0);
        }
        cursor.close();
        return id;
    }

    /**
     * Returns the given ids that are favourites; a query like id IN (?,?,?) is built with one
     * placeholder per entry.
     */
    public List<Integer> getFaved(List<String> ids){
        SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();

        String[] columns= {
                FavEntry.COLUMN_ID
        };
        int n = ids.size();
        // An empty list still writes one "?" but binds no argument, so ids must not be empty.
        StringBuilder selection = new StringBuilder(n*2+7).append("id IN (?");
        for(int i = 1; i < n; ++i){
            selection.append(",?");
        }
        selection.append(")");

        // Each id matches at most one row because id is the primary key, so a limit of n never
        // drops a match.
        String limit = String.valueOf(n);

        // Results follow the table's order, not the order of ids. They come back as ints even
        // though the ids were bound as strings.
        Cursor cursor = db.query(FavEntry.TABLE_NAME,columns,selection.toString(),ids.toArray(new String[n]),null,null,null,limit);
        List<Integer> faved = new ArrayList<>();
        while (cursor.moveToNext()) {
            faved.add(cursor.getInt(cursor.getColumnIndexOrThrow(FavEntry.COLUMN_ID)));
        }
        cursor.close();
        return faved;
    }

    /**
     * Closes the helper's open database; the next call that asks the helper for a database opens
     * it again.
     */
    public void closeDB(){
        mDatabaseOpenHelper.close();
    }


    /**
     * Table and column names shared by the schema string and the queries. COLUMN_ID also appears
     * written out as "id" in getFaved.
     */
    public static abstract class FavEntry implements BaseColumns {
        public static final String TABLE_NAME = "favorites";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_URL = "url";
        public static final String COLUMN_IMAGE  = "image";
        public static final String COLUMN_COLOR = "color";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_ADDED = "added";
        public static final String COLUMN_REMEMBER_CHOICE = "remember";
    }


    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INT(11)";
    private static final String COMMA_SEP = ",";
    /**
     * Declaring id as INTEGER PRIMARY KEY allows one row per id. The INT(11) columns get integer
     * affinity in SQLite.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + FavEntry.TABLE_NAME + " (" +
                    FavEntry.COLUMN_ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    FavEntry.COLUMN_TITLE + TEXT_TYPE + COMMA_SEP +
                    FavEntry.COLUMN_DESCRIPTION + TEXT_TYPE + COMMA_SEP +
                    FavEntry.COLUMN_URL + TEXT_TYPE + COMMA_SEP +
                    FavEntry.COLUMN_IMAGE + TEXT_TYPE + COMMA_SEP +
                    FavEntry.COLUMN_COLOR + TEXT_TYPE + COMMA_SEP +
                    FavEntry.COLUMN_DATE + TEXT_TYPE + COMMA_SEP +
                    FavEntry.COLUMN_ADDED + INT_TYPE + COMMA_SEP +
                    FavEntry.COLUMN_REMEMBER_CHOICE + INT_TYPE +
                    " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + FavEntry.TABLE_NAME;


    private class FavDbHelper extends SQLiteOpenHelper {
        private final Context mHelperContext;

        public FavDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mHelperContext = context;
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        /**
         * Drops the table with all favourites and recreates it empty. The F1Reader counters are
         * not touched here.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(SQL_DELETE_ENTRIES);
            onCreate(db);
        }

        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }

    }
}
