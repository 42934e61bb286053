/*
 * Keeps in-app purchase records, log strings and item list details in a local SQLite database of
 * three tables, with every table and column name taken from Utility.getString by index. The
 * constructor opens the database through the inner helper, which builds the full schema on a fresh
 * file or migrates an older one, and that one writable handle then serves every read and write.
 * Each table has a write that inserts or replaces by primary key, a delete by key, and a read that
 * copies all rows into a String array of arrays. The data methods are synchronized on the
 * instance, and close must come last.
 */
package com.daldavel.module.inapp.plasma;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Array;

public class BillingDatabase {
    
    /**
     * Version handed to the helper; a file with a lower stored version goes through onUpgrade,
     * which migrates from versions 1 and 2, while a new file gets onCreate with all columns at
     * once.
     */
    private static final int DATABASE_VERSION   = 3;
    
    private DatabaseHelper mDatabaseHelper;
    /**
     * Opened once in the constructor and shared by every data method; it stays usable only until
     * close is called.
     */
    private SQLiteDatabase mDb;
        
    public BillingDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        // Opening the writable database here runs onCreate or onUpgrade on first use, so the
        // schema is ready before any data method runs; if the file cannot be opened, the
        // constructor throws and no instance exists.
        mDb = mDatabaseHelper.getWritableDatabase();
    }
    
    public void close() {
        // Closes the database the helper opened, which is the one held in mDb, so no data method
        // may be called afterwards.
        mDatabaseHelper.close();
    }
    
    /**
     * Writes one purchase row of 17 text columns; the first column is the primary key, so a call
     * with an orderkey already stored replaces that whole row, and any argument passed as null is
     * stored as NULL.
     */
    public synchronized void updatePurchase(String orderkey, String pid, String quantity, 
            String uid, String tid, String result, String errorCode, String errorMsg, 
            String dateLocal, String receiveData, String ordervalue, String ticketPurchaseid,
            String ticketItemid, String ticketVerifyUrl, String ticketParam1, String ticketParam2,
            String ticketParam3) {
        
        ContentValues values = new ContentValues();
        values.put(Utility.getString(8), orderkey);
        values.put(Utility.getString(9), pid);
        values.put(Utility.getString(10), quantity);
        values.put(Utility.getString(11), uid);
        values.put(Utility.getString(12), tid);
        values.put(Utility.getString(13), result);
        values.put(Utility.getString(14), errorCode);
        values.put(Utility.getString(15), errorMsg);
        values.put(Utility.getString(16), dateLocal);
        values.put(Utility.getString(17), receiveData);
        values.put(Utility.getString(23), ordervalue);
        
        values.put(Utility.getString(24), ticketPurchaseid);
        values.put(Utility.getString(25), ticketItemid);
        values.put(Utility.getString(26), ticketVerifyUrl);
        values.put(Utility.getString(27), ticketParam1);
        values.put(Utility.getString(28), ticketParam2);
        values.put(Utility.getString(29), ticketParam3);
        
        // replace runs an INSERT OR REPLACE; the row id it returns is not used.
        mDb.replace(Utility.getString(1), null, values);
    }
    
    /**
     * Removes the purchase row whose key column, the one orderkey fills, equals hash; a value that
     * matches no row changes nothing.
     */
    public synchronized void deletePurchase(String hash) {
        mDb.delete(Utility.getString(1), Utility.getString(8) + "=?", new String[] {hash});
    }
    
    public synchronized String[][] getPurchaseData() {
        // This order fixes the result layout: index 0 is orderkey and 10 is ordervalue, in the
        // same order as the updatePurchase parameters, and 11 to 16 are the ticket fields.
        String[] columns = { 
            Utility.getString(8), // 0
            Utility.getString(9), // 1
            Utility.getString(10), // 2
            Utility.getString(11), // 3
            Utility.getString(12), // 4
            Utility.getString(13), // 5
            Utility.getString(14), // 6
            Utility.getString(15), // 7
            Utility.getString(16), // 8
            Utility.getString(17), // 9
            Utility.getString(23), // 10
            
            Utility.getString(24), // 11
            Utility.getString(25), // 12
            Utility.getString(26), // 13
            Utility.getString(27), // 14
            Utility.getString(28), // 15
            Utility.getString(29) // 16
        };
        
        Cursor cursor = mDb.query(Utility.getString(1), columns, null, null, null, null, null, null);
        String[][] ret = null;
        
        if (cursor == null) {
            return ret;
        }
        
        int count = cursor.getCount();
        // The array is sized from the row count before reading, so an empty table yields a
        // zero-length array rather than null; only a null cursor leads to a null return.
        ret = (String[][])Array.newInstance(String.class, new int[] {count, columns.length});
        
        int cnt = 0;
        try {
            // Each row is copied into ret[cnt] in cursor order; the query gives no ordering
            // clause, so row order is whatever SQLite returns.
            while (cursor.moveToNext()) {
                ret[cnt][0] = cursor.getString(0);
                ret[cnt][1] = cursor.getString(1);
                ret[cnt][2] = cursor.getString(2);
                ret[cnt][3] = cursor.getString(3);
                ret[cnt][4] = cursor.getString(4);
                ret[cnt][5] = cursor.getString(5);
                ret[cnt][6] = cursor.getString(6);
                ret[cnt][7] = cursor.getString(7);
                ret[cnt][8] = cursor.getString(8);
                ret[cnt][9] = cursor.getString(9);
                ret[cnt][10] = cursor.getString(10);
                ret[cnt][11] = cursor.getString(11);
                ret[cnt][12] = cursor.getString(12);
                ret[cnt][13] = cursor.getString(13);
                ret[cnt][14] = cursor.getString(14);
                ret[cnt][15] = cursor.getString(15);
                ret[cnt][16] = cursor.getString(16);
                
                cnt++;
            }
        } finally {
            // The cursor is closed even if reading a column throws, so the exception reaches the
            // caller without leaving the cursor open.
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return ret;
    }
    
    /**
     * The log table has one column that is also its primary key, so writing the same string twice
     * leaves a single row.
     */
    public synchronized void updateLogData(String logData) {
        ContentValues values = new ContentValues();
        values.put(Utility.getString(18), logData);
        
        mDb.replace(Utility.getString(2), null, values);
    }
    
    public synchronized void deleteLogData(String hash) {
        // Deletes the log row whose only column equals hash, which is the same string once passed
        // to updateLogData.
        mDb.delete(Utility.getString(2), Utility.getString(18) + "=?", new String[] {hash});
    }
    
    public synchronized String[][] getLogData() {
        String[] columns = { 
            Utility.getString(18) // 0
        };
        
        Cursor cursor = mDb.query(Utility.getString(2), columns, null, null, null, null, null, null);
        String[][] ret = null;
        
        if (cursor == null) {
            return ret;
        }
        
        int count = cursor.getCount();
        // For two stored log entries this builds a 2 by 1 array, each inner array holding one
        // string.
        ret = (String[][])Array.newInstance(String.class, new int[] {count, columns.length});
        
        int cnt = 0;
        try {
            while (cursor.moveToNext()) {
                ret[cnt][0] = cursor.getString(0);
                
                cnt++;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return ret;
    }
    
    /**
     * Item rows are keyed by the same column name that holds pid in the purchase table, so a
     * second call for the same pid replaces its currency, title and desc.
     */
    public synchronized void updateItemListData(String pid, String currency, String title, String desc) {
        ContentValues values = new ContentValues();
        values.put(Utility.getString(9), pid);
        values.put(Utility.getString(20), currency);
        values.put(Utility.getString(21), title);
        values.put(Utility.getString(22), desc);
        
        mDb.replace(Utility.getString(3), null, values);
    }
    
    public synchronized void deleteItemListData(String hash) {
        mDb.delete(Utility.getString(3), Utility.getString(9) + "=?", new String[] {hash});
    }
    
    public synchronized String[][] getItemListData() {
        // Result layout: index 0 is pid, 1 currency, 2 title and 3 desc, matching the
        // updateItemListData parameters.
        String[] columns = { 
            Utility.getString(9), // 0
            Utility.getString(20), // 1
            Utility.getString(21), // 2
            Utility.getString(22) // 3
        };
        
        Cursor cursor = mDb.query(Utility.getString(3), columns, null, null, null, null, null, null);
        String[][] ret = null;
        
        if (cursor == null) {
            return ret;
        }
        
        int count = cursor.getCount();
        ret = (String[][])Array.newInstance(String.class, new int[] {count, columns.length});
        
        int cnt = 0;
        try {
            while (cursor.moveToNext()) {
                ret[cnt][0] = cursor.getString(0);
                ret[cnt][1] = cursor.getString(1);
                ret[cnt][2] = cursor.getString(2);
                ret[cnt][3] = cursor.getString(3);
                
                cnt++;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return ret;
    }
    
    /**
     * Creates, opens and migrates the database file named by Utility.getString(0);
     * SQLiteOpenHelper calls onCreate when the file has no schema yet and onUpgrade when its
     * stored version is below DATABASE_VERSION.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        
        public DatabaseHelper(Context context) {
            super(context, Utility.getString(0), null, DATABASE_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh database gets the full version 3 schema directly, so none of the ALTER steps
            // in onUpgrade run for it.
            createPurchaseTable(db);
        }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
          // These IF NOT EXISTS statements recreate any missing table in the older purchase layout
          // without the later columns, which the switch below then adds; tables already present
          // are left as they are.
          StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
          sb.append(Utility.getString(1)).append("(").append(Utility.getString(8)).append(" TEXT PRIMARY KEY, ");
          sb.append(Utility.getString(9)).append(" TEXT, ").append(Utility.getString(10)).append(" TEXT, ");
          sb.append(Utility.getString(11)).append(" TEXT, ").append(Utility.getString(12)).append(" TEXT, ");
          sb.append(Utility.getString(13)).append(" TEXT, ").append(Utility.getString(14)).append(" TEXT, ");
          sb.append(Utility.getString(15)).append(" TEXT, ").append(Utility.getString(16)).append(" TEXT, ");
          sb.append(Utility.getString(17)).append(" TEXT)");
          
          db.execSQL(sb.toString());
          
          sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
          sb.append(Utility.getString(2)).append("(").append(Utility.getString(18)).append(" TEXT PRIMARY KEY)");
          
          db.execSQL(sb.toString());
          
          sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
          sb.append(Utility.getString(3)).append("(").append(Utility.getString(9)).append(" TEXT PRIMARY KEY, ");
          sb.append(Utility.getString(20)).append(" TEXT, ").append(Utility.getString(21)).append(" TEXT, ");
          sb.append(Utility.getString(22)).append(" TEXT)");
          
          db.execSQL(sb.toString());
          
          // cases fall through so every later migration step runs as well
          switch (oldVersion) {
          // From version 1 all seven ALTER statements run, this ordervalue column and then the six
          // ticket columns; from version 2 only those six run.
          case 1:
              db.execSQL("ALTER TABLE " + Utility.getString(1) + " ADD COLUMN " + Utility.getString(23) + " TEXT");
          case 2:
              db.execSQL("ALTER TABLE " + Utility.getString(1) + " ADD COLUMN " + Utility.getString(24) + " TEXT");
              db.execSQL("ALTER TABLE " + Utility.getString(1) + " ADD COLUMN " + Utility.getString(25) + " TEXT");
              db.execSQL("ALTER TABLE " + Utility.getString(1) + " ADD COLUMN " + Utility.getString(26) + " TEXT");
              db.execSQL("ALTER TABLE " + Utility.getString(1) + " ADD COLUMN " + Utility.getString(27) + " TEXT");
              db.execSQL("ALTER TABLE " + Utility.getString(1) + " ADD COLUMN " + Utility.getString(28) + " TEXT");
              db.execSQL("ALTER TABLE " + Utility.getString(1) + " ADD COLUMN " + Utility.getString(29) + " TEXT");
          // An old version other than 1 or 2 adds no columns and keeps whatever layout the tables
          // already have.
          default :
              break;
          }
      }
        
        private void createPurchaseTable(SQLiteDatabase db) {
            // Plain CREATE TABLE without IF NOT EXISTS, since this runs only from onCreate on an
            // empty database; its column list must stay equal to the upgrade path's CREATE plus
            // ALTER columns so both routes end with the same schema.
            StringBuilder sb = new StringBuilder("CREATE TABLE ");
            sb.append(Utility.getString(1)).append("(").append(Utility.getString(8)).append(" TEXT PRIMARY KEY, ");
            sb.append(Utility.getString(9)).append(" TEXT, ").append(Utility.getString(10)).append(" TEXT, ");
            sb.append(Utility.getString(11)).append(" TEXT, ").append(Utility.getString(12)).append(" TEXT, ");
            sb.append(Utility.getString(13)).append(" TEXT, ").append(Utility.getString(14)).append(" TEXT, ");
            sb.append(Utility.getString(15)).append(" TEXT, ").append(Utility.getString(16)).append(" TEXT, ");
            sb.append(Utility.getString(17)).append(" TEXT, ");
            sb.append(Utility.getString(23)).append(" TEXT, ");
            sb.append(Utility.getString(24)).append(" TEXT, ");
            sb.append(Utility.getString(25)).append(" TEXT, ");
            sb.append(Utility.getString(26)).append(" TEXT, ");
            sb.append(Utility.getString(27)).append(" TEXT, ");
            sb.append(Utility.getString(28)).append(" TEXT, ");
            sb.append(Utility.getString(29)).append(" TEXT)");
            
            db.execSQL(sb.toString());
            
            sb = new StringBuilder("CREATE TABLE ");
            sb.append(Utility.getString(2)).append("(").append(Utility.getString(18)).append(" TEXT PRIMARY KEY)");
            
            db.execSQL(sb.toString());
            
            sb = new StringBuilder("CREATE TABLE ");
            // Same item table layout as the one onUpgrade creates, so item rows read alike on both
            // routes.
            sb.append(Utility.getString(3)).append("(").append(Utility.getString(9)).append(" TEXT PRIMARY KEY, ");
            sb.append(Utility.getString(20)).append(" TEXT, ").append(Utility.getString(21)).append(" TEXT, ");
            sb.append(Utility.getString(22)).append(" TEXT)");
            
            db.execSQL(sb.toString());
        }
    }
}
