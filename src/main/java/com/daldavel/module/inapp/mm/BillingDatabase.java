/*
 * Stores purchase records and log entries in a local SQLite database with two tables, each keyed
 * by a text primary key. The constructor opens one writable handle, and every read or write method
 * uses it under the object's lock, so calls from several threads run one at a time. close()
 * releases the helper, and no other method should be called after it. Table and column names all
 * come from Utility.getString by index, and a column must use the same index in the schema, in
 * writes and in reads, or the query names a column that does not exist.
 */
package com.daldavel.module.inapp.mm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BillingDatabase
{
	private DatabaseHelper mDatabaseHelper;
	/**
	 * The handle is opened once in the constructor, and getWritableDatabase runs onCreate the
	 * first time the file is made, so both tables exist before any method below runs.
	 */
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
	 * Inserts or overwrites one purchase row: replace removes any row whose primary key (where,
	 * written to index 7) equals the new one, then inserts, so saving the same key twice keeps
	 * only the latest values.
	 */
	public synchronized void updatePurchase( String where, String item, String qty, String signdata, String signature, 
									         String wentryid, String paycode, String unilogidx, String tradeid, String timestamp, String receiptXMLUrl )
	{
		ContentValues values = new ContentValues();
		values.put( Utility.getString( 7 ), where );
		values.put( Utility.getString( 8 ), item );
		values.put( Utility.getString( 9 ), qty );
		
		values.put( Utility.getString( 10 ), signdata );
		values.put( Utility.getString( 11 ), signature );
		values.put( Utility.getString( 12 ), wentryid );
		values.put( Utility.getString( 13 ), paycode );
		values.put( Utility.getString( 14 ), unilogidx );
		
		values.put( Utility.getString( 15 ), tradeid );
		values.put( Utility.getString( 16 ), timestamp );
		values.put( Utility.getString( 17 ), receiptXMLUrl );
		
		mDb.replace( Utility.getString( 1 ), null, values );		
	}
	
	public synchronized void deletePurchase( String where )
	{
		// The key is bound as a parameter, not concatenated into the SQL, and a key with no
		// matching row deletes nothing without error.
		mDb.delete( Utility.getString( 1 ), Utility.getString( 7 ) + "=?", new String[] {where} );		
	}
	
	public synchronized String[][] getPurchaseData()
	{
		// The order here fixes each returned row's layout: items[i][0] is the key and items[i][10]
		// is the value stored from receiptXMLUrl.
		final String columns[] = {
				Utility.getString( 7 ), Utility.getString( 8 ), Utility.getString( 9 ), Utility.getString( 10 ),
				Utility.getString( 11 ), Utility.getString( 12 ), Utility.getString( 13 ), Utility.getString( 14 ),
				Utility.getString( 15 ), Utility.getString( 16 ), Utility.getString( 17 )
		};
		
		Cursor c = mDb.query( Utility.getString( 1 ), columns, null, null, null, null, null, null );
		
		if( c == null )
			return null;
		
		// The array is sized from the row count before reading, so an empty table gives a
		// zero-length array, not null; three stored purchases give a 3 by 11 array.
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
	 * Same replace rule as updatePurchase, keyed by uuid, so logging again under one uuid
	 * overwrites the earlier JSON text.
	 */
	public synchronized void updateLogData( String uuid, String jsonJSONObject )
	{
		ContentValues values = new ContentValues();
		values.put( Utility.getString( 18 ), uuid );
		values.put( Utility.getString( 19 ), jsonJSONObject );
		mDb.replace( Utility.getString( 2 ), null, values );		
	}
	
	public synchronized void deleteLogData( String where )
	{
		mDb.delete( Utility.getString( 2 ), Utility.getString( 18 ) + "=?", new String[] {where} );		
	}	
	
	public synchronized String[][] getLogData()
	{
		final String columns[] = {
				Utility.getString( 18 ), Utility.getString( 19 )
		};
		
		Cursor c = mDb.query( Utility.getString( 2 ), columns, null, null, null, null, null, null );
		
		if( c == null )
			return null;
		
		// Each row holds {uuid, JSON text}, in the order of columns above.
		String[][] items = new String[c.getCount()][2];
				
		int i = 0;
		
		try
		{
			while( c.moveToNext() )
			{
				items[i][0] = c.getString( 0 );
				items[i][1] = c.getString( 1 );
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
			// SQLiteOpenHelper compares this version number with the one stored in the file to
			// decide whether onUpgrade runs.
			super( context, Utility.getString( 0 ), null, 1 );
		}

		@Override
		public void onCreate( SQLiteDatabase db )
		{
			createPurchaseTable( db );
		}

		@Override
		public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
		{

		}
		
		/**
		 * Builds both tables: the purchase table has eleven TEXT columns with the first as primary
		 * key, and the log table has a key column and one value column.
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
			sql.append( Utility.getString( 17 ) + " TEXT)" );

			db.execSQL( sql.toString() );
			
			sql = new StringBuilder();
			sql.append( "CREATE TABLE " + Utility.getString( 2 ) + "(" );
			sql.append( Utility.getString( 18 ) + " TEXT PRIMARY KEY, " );
			sql.append( Utility.getString( 19 ) + " TEXT)" );
			
			db.execSQL( sql.toString() );
		}		
	}	
}
