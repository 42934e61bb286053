/*
 * Keeps billing records in a local SQLite database with two tables: one holds eleven text fields
 * per purchase, and the other holds a key and a data string per log entry. The constructor opens
 * the database once through the nested helper. The helper creates both tables the first time the
 * database file is built, and every read and write then uses that shared handle. Writes upsert by
 * each table's first column, its primary key, and reads copy the whole table into a string grid
 * ordered like the column list.
 */
package com.daldavel.module.inapp.kddi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BillingDatabase {

    /**
     * Opened once in the constructor and used by every data method; the synchronized methods take
     * turns on this instance's lock.
     */
    private SQLiteDatabase mDb;
    private DatabaseHelper mDatabaseHelper;

    public BillingDatabase(Context context) {
    	mDatabaseHelper = new DatabaseHelper(context);
    	// Opening for writing creates the file and runs onCreate on first use, so both tables
    	// exist before any other method runs; this throws if the database cannot be opened.
    	mDb = mDatabaseHelper.getWritableDatabase();
    }

    /**
     * Closes the helper, which closes the database it opened, so mDb cannot be used afterwards.
     */
    public void close() {
        mDatabaseHelper.close();
    }

    /**
     * Each argument goes to the column at indexes 7 through 17 in turn, the same order that
     * getPurchaseData reads them back.
     */
    public synchronized void updatePurchase(String hash, String receiptId, String cmdtyId, String itemPrice, String numOfItems, String authCate, String authCode, String statusCode, String trsDate, String ccyDecid, String extend) {
        ContentValues values = new ContentValues();

        values.put(Utility.getString(7), hash);
        values.put(Utility.getString(8), receiptId);
        values.put(Utility.getString(9), cmdtyId);
        values.put(Utility.getString(10), itemPrice);
        values.put(Utility.getString(11), numOfItems);
        values.put(Utility.getString(12), authCate);
        values.put(Utility.getString(13), authCode);
        values.put(Utility.getString(14), statusCode);
        values.put(Utility.getString(15), trsDate);
        values.put(Utility.getString(16), ccyDecid);
        values.put(Utility.getString(17), extend);

        // replace acts as INSERT OR REPLACE, so a second call with the same hash overwrites that
        // row instead of adding one; a failure is reported as a -1 return, which is ignored here.
        mDb.replace(Utility.getString(1), null, values);
    }

    public synchronized void deletePurchase(String hash) {
        // Removes the row whose key column equals hash, passed as a bound argument; an unknown
        // hash deletes nothing.
        mDb.delete(Utility.getString(1), Utility.getString(7) + "=?", new String[]{ hash });
    }

    public synchronized String[][] getPurchaseData() {
        
        // This order fixes the result layout: result[i][0] is the hash and result[i][10] is the
        // extend value.
        String[] columns = {
                Utility.getString(7), 
                Utility.getString(8), 
                Utility.getString(9), 
                Utility.getString(10), 
                Utility.getString(11), 
                Utility.getString(12), 
                Utility.getString(13), 
                Utility.getString(14), 
                Utility.getString(15), 
                Utility.getString(16), 
                Utility.getString(17)
        };
        
        // With no selection or ordering, every row is returned in whatever order SQLite yields.
        Cursor cursor = mDb.query(Utility.getString(1), columns, null, null, null, null, null, null);
        if(cursor == null) {
            return null;
        }

        // Sized from the row count before iterating, so three stored rows give a 3 by 11 array; an
        // empty table yields a zero-length array rather than null, and NULL cells come back as
        // null strings.
        String[][] result = new String[cursor.getCount()][columns.length];
        try {
            int i = 0;
            while (cursor.moveToNext()) {
                result[i][0] = cursor.getString(0);
                result[i][1] = cursor.getString(1);
                result[i][2] = cursor.getString(2);
                result[i][3] = cursor.getString(3);
                result[i][4] = cursor.getString(4);
                result[i][5] = cursor.getString(5);
                result[i][6] = cursor.getString(6);
                result[i][7] = cursor.getString(7);
                result[i][8] = cursor.getString(8);
                result[i][9] = cursor.getString(9);
                result[i][10] = cursor.getString(10);
                i++;
            }

            return result;
        } finally {
            // Runs whether copying finishes or throws, so the cursor is always released.
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized void updateLogData(String hash, String data) {
        ContentValues values = new ContentValues();

        // The index 18 column is the key, so a repeated hash replaces that entry's data.
        values.put(Utility.getString(18), hash);
        values.put(Utility.getString(19), data);

        mDb.replace(Utility.getString(2), null, values);
    }

    public synchronized void deleteLogData(String hash) { 
        mDb.delete(Utility.getString(2), Utility.getString(18) + "=?", new String[]{ hash });
    }

    public synchronized String[][] getLogData() {
        // Two columns, so each result row is {hash, data}.
        String[] columns = {
                Utility.getString(18), 
                Utility.getString(19)
        };
        Cursor cursor = mDb.query(Utility.getString(2), columns, null, null, null, null, null, null);
        if(cursor == null) {
            return null;
        }

        // Sized like the purchase grid: n stored entries give an n by 2 array.
        String[][] result = new String[cursor.getCount()][columns.length];
        try {
            int i = 0;
            while (cursor.moveToNext()) {
                result[i][0] = cursor.getString(0);
                result[i][1] = cursor.getString(1);
                i++;
            }

            return result;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Names the database with index 0 at version 1; because onCreate fires only for a new
            // file, a schema change below reaches an existing database only if this version
            // changes.
            super(context, Utility.getString(0), null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createPurchaseTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        private void createPurchaseTable(SQLiteDatabase db) {
            // The index 7 column is the text primary key that replace and delete match on; the
            // other ten columns are plain text.
            db.execSQL("CREATE TABLE " + Utility.getString(1) + "("
                    + Utility.getString(7) + " TEXT PRIMARY KEY, "
                    + Utility.getString(8) + " TEXT, " 
                    + Utility.getString(9) + " TEXT, " 
                    + Utility.getString(10) + " TEXT, " 
                    + Utility.getString(11) + " TEXT, " 
                    + Utility.getString(12) + " TEXT, " 
                    + Utility.getString(13) + " TEXT, " 
                    + Utility.getString(14) + " TEXT, " 
                    + Utility.getString(15) + " TEXT, " 
                    + Utility.getString(16) + " TEXT, " 
                    + Utility.getString(17) + " TEXT)");

            // Log table, keyed by the index 18 column, with one text data column.
            db.execSQL("CREATE TABLE " + Utility.getString(2) + "("
                    + Utility.getString(18) + " TEXT PRIMARY KEY, "
                    + Utility.getString(19) + " TEXT)");
        }

    }

}
