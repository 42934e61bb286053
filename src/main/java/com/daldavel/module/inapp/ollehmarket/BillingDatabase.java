/*
 * Keeps purchase records and log entries in a local SQLite database, with one writable handle
 * opened in the constructor and every data method synchronized on the object. The purchase table
 * keys rows on its first column, and its last column is index 19, which schema version 2 added.
 * The log table has a single column that is both the stored JSON text and its primary key.
 * DatabaseHelper creates the version 2 schema on a fresh install; on upgrade it creates any
 * missing table and adds the new column when coming from version 1.
 */
package com.daldavel.module.inapp.ollehmarket;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BillingDatabase
{
	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDb;

	public BillingDatabase( Context context )
	{
		mDatabaseHelper = new DatabaseHelper( context );
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close()
	{
		mDatabaseHelper.close();
	}
	
	/**
	 * Writes eleven values into the columns at indices 7 to 16 and 19, because index 17 belongs to
	 * the log table and 18 is not used here. replace overwrites any row that has the same key
	 * where.
	 */
	public synchronized void updatePurchase( String where, String item, String qty, String signdata, String txcard,
			                                 String txpno, String amount, String etc1, String etc2, String dateStr, String currency )
	{
		ContentValues values = new ContentValues();
		values.put( Utility.getString( 7 ), where );
		values.put( Utility.getString( 8 ), item );
		values.put( Utility.getString( 9 ), qty );

		values.put( Utility.getString( 10 ), signdata );
		values.put( Utility.getString( 11 ), txcard );
		values.put( Utility.getString( 12 ), txpno );
		values.put( Utility.getString( 13 ), amount );
		values.put( Utility.getString( 14 ), etc1 );

		values.put( Utility.getString( 15 ), etc2 );
		values.put( Utility.getString( 16 ), dateStr );
		values.put( Utility.getString( 19 ), currency );

		mDb.replace( Utility.getString( 1 ), null, values );
	}
	
	public synchronized void deletePurchase( String where )
	{
		mDb.delete( Utility.getString( 1 ), Utility.getString( 7 ) + "=?", new String[] {where} );		
	}
	
	public synchronized String[][] getPurchaseData()
	{
		// Index 19 comes last, so items[i][10] holds currency.
		final String columns[] = {
				Utility.getString( 7 ), Utility.getString( 8 ), Utility.getString( 9 ), Utility.getString( 10 ),
				Utility.getString( 11 ), Utility.getString( 12 ), Utility.getString( 13 ), Utility.getString( 14 ),
				Utility.getString( 15 ), Utility.getString( 16 ), Utility.getString( 19 )
		};
		
		Cursor c = mDb.query( Utility.getString( 1 ), columns, null, null, null, null, null, null );
		
		if( c == null )
			return null;
		
		// The array is sized before reading, so an empty table gives a zero-length array; two rows
		// give a 2 by 11 array.
		String[][] items = new String[c.getCount()][11];
				
		int i = 0;
		
		try
		{
			while( c.moveToNext() )
			{
				items[i][0] = c.getString( 0 );
				items[i][1] = c.getString( 1 );
				items[i][2] = c.getString( 2 );
				items[i][3] = c.getString( 3 );
				items[i][4] = c.getString( 4 );
				items[i][5] = c.getString( 5 );
				items[i][6] = c.getString( 6 );
				items[i][7] = c.getString( 7 );
				items[i][8] = c.getString( 8 );
				items[i][9] = c.getString( 9 );
				items[i][10] = c.getString( 10 );
				++i;
			}
		}
		finally
		{
			if( c != null )
				c.close();
		}
		
		return items;
	}
	
	/**
	 * The JSON text is itself the primary key, so replacing with an identical string leaves one
	 * row, while any change in the text adds a new row.
	 */
	public synchronized void updateLogData( String jsonJSONObject )
	{
		ContentValues values = new ContentValues();
		values.put( Utility.getString( 17 ), jsonJSONObject );
		mDb.replace( Utility.getString( 2 ), null, values );
	}
	
	public synchronized void deleteLogData( String where )
	{
		// Deletion matches the whole stored JSON text, so the caller must pass exactly the string
		// earlier given to updateLogData.
		mDb.delete( Utility.getString( 2 ), Utility.getString( 17 ) + "=?", new String[] {where} );
	}
	
	public synchronized String[][] getLogData()
	{
		final String columns[] = {
				Utility.getString( 17 )
		};
		
		Cursor c = mDb.query( Utility.getString( 2 ), columns, null, null, null, null, null, null );
		
		if( c == null )
			return null;
		
		// There is one column per row, and zero rows give an empty array.
		String[][] items = new String[c.getCount()][1];
				
		int i = 0;
		
		try
		{
			while( c.moveToNext() )
			{
				items[i][0] = c.getString( 0 );
				++i;
			}
		}
		finally
		{
			if( c != null )
				c.close();
		}
		
		return items;		
	}	

	private class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper( Context context )
		{
			// A database still at version 1 triggers onUpgrade with oldVersion 1, and a new file
			// goes through onCreate instead.
			super( context, Utility.getString( 0 ), null, 2 );
		}

		@Override
		public void onCreate( SQLiteDatabase db )
		{
			createPurchaseTable( db );
		}

		@Override
		public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
		{
			// IF NOT EXISTS lets the upgrade run whether or not the table exists. This definition
			// stops at index 16 because index 19 is added below.
			StringBuilder sb = new StringBuilder();
			sb.append( "CREATE TABLE IF NOT EXISTS " + Utility.getString( 1 ) + "(" );
			sb.append( Utility.getString( 7 ) + " TEXT PRIMARY KEY, " );
			sb.append( Utility.getString( 8 ) + " TEXT, " );
			sb.append( Utility.getString( 9 ) + " TEXT, " );
			sb.append( Utility.getString( 10 ) + " TEXT, " );
			sb.append( Utility.getString( 11 ) + " TEXT, " );
			sb.append( Utility.getString( 12 ) + " TEXT, " );
			sb.append( Utility.getString( 13 ) + " TEXT, " );
			sb.append( Utility.getString( 14 ) + " TEXT, " );
			sb.append( Utility.getString( 15 ) + " TEXT, " );
			sb.append( Utility.getString( 16 ) + " TEXT)" );
			
			db.execSQL( sb.toString() );
			
			sb = new StringBuilder();
			sb.append( "CREATE TABLE IF NOT EXISTS " + Utility.getString( 2 ) + "(" );
			sb.append( Utility.getString( 17 ) + " TEXT PRIMARY KEY)" );
			
			db.execSQL( sb.toString() );
			
			// version 1 tables lack the column added in version 2
			switch( oldVersion )
			{
				// The ALTER runs after the CREATE statements, so it always finds the table,
				// whether it came from version 1 or was just created above without this column.
				case 1:
					db.execSQL( "ALTER TABLE " + Utility.getString( 1 ) + " ADD COLUMN " + Utility.getString( 19 ) + " TEXT" );
			}
		}
		
		/**
		 * This is the fresh-install schema, and it puts index 19 straight into CREATE TABLE, so
		 * both paths end with the same purchase columns.
		 */
		private void createPurchaseTable( SQLiteDatabase db )
		{
			StringBuilder sql = new StringBuilder();
			sql.append( "CREATE TABLE " + Utility.getString( 1 ) + "(" );
			sql.append( Utility.getString( 7 ) + " TEXT PRIMARY KEY, " );
			sql.append( Utility.getString( 8 ) + " TEXT, " );
			sql.append( Utility.getString( 9 ) + " TEXT, " );
			sql.append( Utility.getString( 10 ) + " TEXT, " );
			sql.append( Utility.getString( 11 ) + " TEXT, " );
			sql.append( Utility.getString( 12 ) + " TEXT, " );
			sql.append( Utility.getString( 13 ) + " TEXT, " );
			sql.append( Utility.getString( 14 ) + " TEXT, " );
			sql.append( Utility.getString( 15 ) + " TEXT, " );
			sql.append( Utility.getString( 16 ) + " TEXT, " );
			sql.append( Utility.getString( 19 ) + " TEXT)" );

			db.execSQL( sql.toString() );
			
			sql = new StringBuilder();
			sql.append( "CREATE TABLE " +Utility.getString( 2 ) + "(" );
			sql.append( Utility.getString( 17 ) + " TEXT PRIMARY KEY)" );
			
			db.execSQL( sql.toString() );
		}
	}
}
