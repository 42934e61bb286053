/*
 * Stores billing results and log entries in a local SQLite database with two tables, whose table
 * and column names all come from Utility.getString by index. The constructor opens a writable
 * database through the nested helper, which creates both tables on first use and upgrades older
 * schema versions by adding columns. The purchase methods insert-or-replace a row, delete by key,
 * and read every row as a grid of 13 strings; the log methods do the same for a one-column table.
 * The public data methods are synchronized on the instance, and callers close it when done, as
 * OZstoreBillingView does after each write.
 */
package com.daldavel.module.inapp.ozstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BillingDatabase {

	/**
	 * Opened once in the constructor and reused by every call until close.
	 */
	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDb;
	
	public BillingDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		// getWritableDatabase runs the helper's onCreate or onUpgrade first when the database file
		// is new or at an older version.
		mDb = mDatabaseHelper.getWritableDatabase();
	}
	
	/**
	 * Closing the helper also closes mDb, so later calls on this object would act on a closed
	 * database.
	 */
	public void close() {
		mDatabaseHelper.close();
	}
	
	private class DatabaseHelper extends SQLiteOpenHelper {
		
		public DatabaseHelper(Context context) {
			// Schema version 3; raising it makes existing installs run onUpgrade with their old
			// version number.
			super(context, Utility.getString(0), null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createPurchaseTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Both CREATE statements use IF NOT EXISTS, so an upgrade also restores a missing
			// table. A purchase table created here gets only the first ten columns, and the switch
			// below adds the other three for old versions 1 and 2.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + Utility.getString(1) + "("
		            + Utility.getString(7) + " TEXT PRIMARY KEY, " + Utility.getString(8) + " TEXT, "
		            + Utility.getString(9) + " TEXT, " + Utility.getString(10) + " TEXT, "
		            + Utility.getString(11) + " TEXT, " + Utility.getString(12) + " TEXT, "
		            + Utility.getString(13) + " TEXT, " + Utility.getString(14) + " TEXT, "
		            + Utility.getString(15) + " TEXT, " + Utility.getString(16) + " TEXT" + ")");
		            
		    db.execSQL("CREATE TABLE IF NOT EXISTS " + Utility.getString(2) + "("
		            + Utility.getString(17) + " TEXT PRIMARY KEY" + ")");

			// Case 1 has no break, so a version 1 database gets column 19 and then falls through
			// to get 20 and 21, while a version 2 database gets only 20 and 21. Either way it ends
			// with the same 13 columns that createPurchaseTable builds.
			switch (oldVersion) {
				case 1:
					db.execSQL("ALTER TABLE " + Utility.getString(1) + " ADD COLUMN " + Utility.getString(19) + " TEXT");
				case 2:
					db.execSQL("ALTER TABLE " + Utility.getString(1) + " ADD COLUMN " + Utility.getString(20) + " TEXT");
					db.execSQL("ALTER TABLE " + Utility.getString(1) + " ADD COLUMN " + Utility.getString(21) + " TEXT");
					
					break;
			}
		}
		
		private void createPurchaseTable(SQLiteDatabase db) {
			// On a fresh install the purchase table is built with all 13 columns at once and
			// column 7 as its primary key, in the same order that getPurchaseData reads them.
			db.execSQL("CREATE TABLE " + Utility.getString(1) + "("
	                + Utility.getString(7) + " TEXT PRIMARY KEY, " + Utility.getString(8) + " TEXT, "
	                + Utility.getString(9) + " TEXT, " + Utility.getString(10) + " TEXT, "
	                + Utility.getString(11) + " TEXT, " + Utility.getString(12) + " TEXT, "
	                + Utility.getString(13) + " TEXT, " + Utility.getString(14) + " TEXT, "
	                + Utility.getString(15) + " TEXT, " + Utility.getString(16) + " TEXT, " 
	                + Utility.getString(19) + " TEXT, " + Utility.getString(20) + " TEXT, " + Utility.getString(21) + " TEXT" + ")");
	        
	        // The log table has a single text column that is also its primary key.
	        db.execSQL("CREATE TABLE " + Utility.getString(2) + "("
	                + Utility.getString(17) + " TEXT PRIMARY KEY" + ")");
		}
	}
	
	/**
	 * Purchase Table Start
	 * 
	 * 결제 정보 저장 (같은 키가 있으면 교체)
	 */
	public synchronized void updatePurchase(String orderkey, String pid, String quantity,
            String uid, String tid, String result, String errorCode, String errorMsg,
            String dateLocal, String receiveData, String ordervalue, String ukey, String txid) {
        // The replace below inserts or replaces on the primary key, so a row with an existing
        // orderkey is overwritten in full, and any argument passed as null is stored as null.
        ContentValues value = new ContentValues();
        
        value.put(Utility.getString(7), orderkey);
        value.put(Utility.getString(8), pid);
        value.put(Utility.getString(9), quantity);
        value.put(Utility.getString(10), uid);
        value.put(Utility.getString(11), tid);
        value.put(Utility.getString(12), result);
        value.put(Utility.getString(13), errorCode);
        value.put(Utility.getString(14), errorMsg);
        value.put(Utility.getString(15), dateLocal);
        value.put(Utility.getString(16), receiveData);
        value.put(Utility.getString(19), ordervalue);
        value.put(Utility.getString(20), ukey);
        value.put(Utility.getString(21), txid);
        
		mDb.replace(Utility.getString(1), null, value);
	}
	
	
	/**
	 * 결제 완료 데이터 삭제
	 * 
	 * @param orderid : 주문키
	 */
	public synchronized void deletePurchase(String orderid) {
		// Removes the row whose key column equals orderid; an unknown id deletes nothing. The id
		// is bound as a query argument, not joined into the SQL text.
		mDb.delete(Utility.getString(1), 
				Utility.getString(7) + "=?", 
				new String[] {orderid});
	}
	
	/**
	 *  result string
	 *  
	 *  @return String[][]
	 */
	public synchronized String[][] getPurchaseData() {
		// This column order fixes the index of each value in the returned rows: 0 is the order
		// key, 1 the pid, and so on, with 10 to 12 holding ordervalue, ukey and txid.
		String[] columns = new String[] { Utility.getString(7), Utility.getString(8), Utility.getString(9), 
				Utility.getString(10), Utility.getString(11), Utility.getString(12),
				Utility.getString(13), Utility.getString(14), Utility.getString(15),
				Utility.getString(16), Utility.getString(19), Utility.getString(20), Utility.getString(21) };
        
		Cursor cursor = mDb.query(Utility.getString(1), columns,
                null, null, null, null, null, null);
		
		// An empty table gives a zero-length array, not null; null is returned only when query
		// yields no cursor at all.
		if (cursor == null) {
			return null;
		}
		
		// Sized from the row count, so for example 3 stored purchases give a 3 by 13 array, filled
		// row by row through cnt.
		String[][] result = new String[cursor.getCount()][13];
		int cnt = 0;
		try {
			while (cursor.moveToNext()) {
				result[cnt][0] = cursor.getString(0);
				result[cnt][1] = cursor.getString(1);
				result[cnt][2] = cursor.getString(2);
				result[cnt][3] = cursor.getString(3);
				result[cnt][4] = cursor.getString(4);
				result[cnt][5] = cursor.getString(5);
				result[cnt][6] = cursor.getString(6);
				result[cnt][7] = cursor.getString(7);
				result[cnt][8] = cursor.getString(8);
				result[cnt][9] = cursor.getString(9);
				result[cnt][10] = cursor.getString(10);
				result[cnt][11] = cursor.getString(11);
				result[cnt][12] = cursor.getString(12);
				
				++cnt;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}
		
	/**
	 * log Table Start
	 * 
	 * @param logData : 로그정보
	 */
	public synchronized void updateLogData(String logData) {
		ContentValues value = new ContentValues();
        // Because the only column is the primary key, storing the same logData twice leaves a
        // single row.
        value.put(Utility.getString(17), logData);
		mDb.replace(Utility.getString(2), null, value);
	}

	/**
	 * 로그 데이터 삭제
	 * 
	 * @param orderid : 로그정보
	 */
	public synchronized void deleteLogData(String orderid) {
		// Deletes the log row whose text equals the argument exactly.
		mDb.delete(Utility.getString(2),
				Utility.getString(17) + "=?",
				new String[]{orderid});
	}
	
	/**
	 *  result string
	 *  
	 *  @return String[][]
	 */
	public synchronized String[][] getLogData() {
		String[] columns = new String[] { Utility.getString(17) };
        
		Cursor cursor = mDb.query(Utility.getString(2), columns,
                null, null, null, null, null, null);
		
		if (cursor == null) {
			return null;
		}
		
		// One entry per log row, each a one-element array; an empty table returns a zero-length
		// array.
		String[][] result = new String[cursor.getCount()][1];
		int cnt = 0;
		try {
			while (cursor.moveToNext()) {
				result[cnt][0] = cursor.getString(0);
				
				++cnt;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}
}
