/*
 * Stores purchase records and log entries in a local SQLite database with two tables: eleven text
 * fields per purchase, and a key plus a data string per log entry. The nested helper creates both
 * tables when the database file is first built, and the constructor opens one writable handle that
 * all methods share. Each write upserts on the table's first column, and each read returns every
 * row as a string grid whose columns follow the order used when writing.
 */
package com.daldavel.module.inapp.mbiz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BillingDatabase {

    /**
     * Shared handle for all data methods; the synchronized methods take turns on this instance's
     * lock.
     */
    private SQLiteDatabase mDb;
    private DatabaseHelper mDatabaseHelper;

    public BillingDatabase(Context context) {
    	mDatabaseHelper = new DatabaseHelper(context);
    	// Building a writable database runs onCreate the first time, so both tables exist before
    	// use; this throws if opening fails.
    	mDb = mDatabaseHelper.getWritableDatabase();
    }

    /**
     * Closes the database through its helper; no data method should run after this.
     */
    public void close() {
        mDatabaseHelper.close();
    }

    /**
     * Arguments fill the columns at indexes 7 through 17 in turn, hash first and extend last,
     * matching the layout of getPurchaseData.
     */
    public synchronized void updatePurchase(String hash, String productId, String productName, String productPrice, String productCurrency, String orderId, String status, String error, String signature, String payload, String extend) {
        ContentValues values = new ContentValues();

        values.put(Utility.getString(7), hash);
        values.put(Utility.getString(8), productId);
        values.put(Utility.getString(9), productName);
        values.put(Utility.getString(10), productPrice);
        values.put(Utility.getString(11), productCurrency);
        values.put(Utility.getString(12), orderId);
        values.put(Utility.getString(13), status);
        values.put(Utility.getString(14), error);
        values.put(Utility.getString(15), signature);
        values.put(Utility.getString(16), payload);
        values.put(Utility.getString(17), extend);

        // INSERT OR REPLACE keyed on hash: an existing row with that hash is overwritten. A failed
        // write shows only as an ignored -1 return.
        mDb.replace(Utility.getString(1), null, values);
    }

    public synchronized void deletePurchase(String hash) {
        // Deletes by the key column with hash bound as an argument; if nothing matches, nothing
        // changes.
        mDb.delete(Utility.getString(1), Utility.getString(7) + "=?", new String[]{ hash });
    }

    public synchronized String[][] getPurchaseData() {
        
        // Result column j holds the value written by the j-th argument of updatePurchase, so
        // result[i][5] is the orderId.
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
        
        // No filter or sort is applied, so all rows come back in SQLite's order.
        Cursor cursor = mDb.query(Utility.getString(1), columns, null, null, null, null, null, null);
        if (cursor == null) {
            return null;
        }

        // Sized by the row count: two rows give a 2 by 11 array, and zero rows give an empty array
        // rather than null.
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
            // Releases the cursor even if copying throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized void updateLogData(String hash, String data) {
        ContentValues values = new ContentValues();

        // Column 18 is the primary key, so writing an existing hash replaces its data.
        values.put(Utility.getString(18), hash);
        values.put(Utility.getString(19), data);

        mDb.replace(Utility.getString(2), null, values);
    }

    public synchronized void deleteLogData(String hash) {
        mDb.delete(Utility.getString(2), Utility.getString(18) + "=?", new String[]{ hash });
    }

    public synchronized String[][] getLogData() {
        // Each returned row is {hash, data}, in this order.
        String[] columns = {
                Utility.getString(18), 
                Utility.getString(19)
        };
        Cursor cursor = mDb.query(Utility.getString(2), columns, null, null, null, null, null, null);
        if (cursor == null) {
            return null;
        }

        // n stored entries give an n by 2 array, with null strings for NULL cells.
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
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Database named by index 0, version 1; onCreate runs only for a new file, so an
            // existing database keeps its old tables while the version stays 1.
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
            // The index 7 column is the text primary key used by replace and delete; the remaining
            // ten hold plain text.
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

            // Log table: the index 18 key column plus one text data column.
            db.execSQL("CREATE TABLE " + Utility.getString(2) + "("
                    + Utility.getString(18) + " TEXT PRIMARY KEY, "
                    + Utility.getString(19) + " TEXT)");
        }

    }

}
