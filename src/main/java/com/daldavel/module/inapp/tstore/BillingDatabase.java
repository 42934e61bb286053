package com.daldavel.module.inapp.tstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Wraps the SQLite purchase and log tables: a purchase row has eleven TEXT columns (key, pid,
 * quantity, uid, transaction, result, error value, code and message, server answer, additional
 * info), and a log row one TEXT primary key column.
 */
public class BillingDatabase
{
	private final DatabaseHelper mDatabaseHelper;
	private final SQLiteDatabase mDb;

	/**
	 * Column name indices in the order of updatePurchase's arguments and of getPurchaseData's
	 * result columns. The first one is the primary key. onCreate runs only when no database exists
	 * yet and onUpgrade does nothing, so a changed list never reaches tables that already exist.
	 */
	private static final int[] PURCHASE_COLUMNS = { 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 19 };

	public BillingDatabase(Context context)
	{
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close()
	{
		mDatabaseHelper.close();
	}

	/**
	 * Stores the purchase, replacing a row with the same key.
	 */
	public synchronized void updatePurchase(String idx, String pid, String quantity, String uid, String transaction,
			String methodName, String errorValue, String errorCode, String errorMsg, String log, String additionalInfo)
	{
		String[] values = { idx, pid, quantity, uid, transaction, methodName, errorValue, errorCode, errorMsg, log, additionalInfo };
		ContentValues row = new ContentValues();
		// values must match PURCHASE_COLUMNS in length and order, eleven entries.
		for (int i = 0; i < values.length; i++)
			row.put(Utility.getString(PURCHASE_COLUMNS[i]), values[i]);
		// replace drops any row with the same key and inserts this one, so a repeated idx keeps a
		// single row.
		mDb.replace(Utility.getString(1), null, row);
	}

	public synchronized void deletePurchase(String idx)
	{
		mDb.delete(Utility.getString(1), Utility.getString(7) + "=?", new String[] { idx });
	}

	public synchronized String[][] getPurchaseData()
	{
		String[] columns = new String[PURCHASE_COLUMNS.length];
		for (int i = 0; i < columns.length; i++)
			columns[i] = Utility.getString(PURCHASE_COLUMNS[i]);
		return read(Utility.getString(1), columns);
	}

	public synchronized void updateLogData(String logData)
	{
		ContentValues row = new ContentValues();
		row.put(Utility.getString(17), logData);
		mDb.replace(Utility.getString(2), null, row);
	}

	public synchronized void deleteLogData(String logData)
	{
		mDb.delete(Utility.getString(2), Utility.getString(17) + "=?", new String[] { logData });
	}

	public synchronized String[][] getLogData()
	{
		return read(Utility.getString(2), new String[] { Utility.getString(17) });
	}

	private String[][] read(String table, String[] columns)
	{
		// No selection and no order: every row, in the table's own order.
		Cursor cursor = mDb.query(table, columns, null, null, null, null, null, null);
		if (cursor == null)
			return null;
		// getCount sizes the array before reading. An empty table gives a zero-length array, not
		// null.
		String[][] rows = new String[cursor.getCount()][columns.length];
		try
		{
			// Reads by position, which matches columns because the query asked for exactly these,
			// in this order.
			for (int row = 0; cursor.moveToNext(); row++)
				for (int column = 0; column < columns.length; column++)
					rows[row][column] = cursor.getString(column);
		}
		finally
		{
			cursor.close();
		}
		return rows;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			// Version 1 together with the empty onUpgrade means existing installs keep the tables
			// they were created with.
			super(context, Utility.getString(0), null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			StringBuilder sql = new StringBuilder("CREATE TABLE " + Utility.getString(1) + "(");
			for (int i = 0; i < PURCHASE_COLUMNS.length; i++)
				sql.append(i == 0 ? "" : ", ").append(Utility.getString(PURCHASE_COLUMNS[i])).append(i == 0 ? " TEXT PRIMARY KEY" : " TEXT");
			db.execSQL(sql.append(")").toString());
			db.execSQL("CREATE TABLE " + Utility.getString(2) + "(" + Utility.getString(17) + " TEXT PRIMARY KEY)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
}
