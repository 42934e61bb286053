/*
 * Stores billing records in a local SQLite database with three tables: purchases keyed by column
 * 8, sent records keyed by column 9, and log entries keyed by column 10. Utility.getString
 * supplies every database, table and column name by index, so these numbers must match across the
 * write, read, delete and schema code. The constructor opens the database writable, creating or
 * upgrading the schema through the inner DatabaseHelper, and close releases it. For each table
 * there is an update that inserts or replaces by primary key, a delete by key, and a read that
 * returns every row as a string matrix in that method's column order.
 */
package com.daldavel.module.inapp.amazon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Every method that touches mDb is synchronized on the instance, so calls from several threads on
 * one object run one at a time. Separate instances share no lock.
 */
public class BillingDatabase {
    /**
     * Opened once in the constructor and used by every query; after close it is closed along with
     * the helper.
     */
    private SQLiteDatabase mDb;

    private DatabaseHelper mDatabaseHelper;

    public BillingDatabase( Context context ) {

        mDatabaseHelper = new DatabaseHelper(context);
        // getWritableDatabase runs onCreate for a new database or onUpgrade when the stored
        // version is below 2, so the schema is ready before any other method runs.
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
        mDatabaseHelper.close();
    }

    /**
     * Writes all eleven purchase columns. replace removes any row with the same column 8 key and
     * inserts this one, so a repeated pid overwrites its row rather than duplicating it.
     */
    public synchronized void updatePurchase( String pid, String UserID, String token, String SKU, String state,
                                             String ResultStr, String requestID, String quantity, String uid, String trid, String marketPlace )
    {
        ContentValues v = new ContentValues();
        v.put( Utility.getString( 8 ), pid );
        v.put( Utility.getString( 11 ), UserID );
        v.put( Utility.getString( 12 ), token );
        v.put( Utility.getString( 13 ), SKU );
        v.put( Utility.getString( 14 ), state );
        v.put( Utility.getString( 15 ), ResultStr );
        v.put( Utility.getString( 16 ), requestID );
        v.put( Utility.getString( 17 ), quantity );
        v.put( Utility.getString( 18 ) , uid );
        v.put( Utility.getString( 19 ) , trid);
        v.put( Utility.getString( 26 ) , marketPlace );

        mDb.replace( Utility.getString( 1 ), null, v );
    }

    public synchronized void deletePurchase( String hash )
    {
        // Removes the purchase whose column 8 equals the argument, which is bound to the
        // placeholder. A value with no match deletes nothing.
        mDb.delete( Utility.getString( 1 ), Utility.getString( 8 )+"=?", new String[]{hash} );
    }

    /**
     * Returns null only if the query yields no cursor; an empty table gives a zero-length array.
     * Values in each row follow the columns array order, since getString(i) reads by position in
     * the projection.
     */
    public synchronized String[][] getPurchaseData()
    {
        String[][] item = null;

        String[] columns = {
                Utility.getString( 8 ),
                Utility.getString( 11 ),
                Utility.getString( 12 ),
                Utility.getString( 13 ),
                Utility.getString( 14 ),
                Utility.getString( 15 ),
                Utility.getString( 16 ),
                Utility.getString( 17 ),
                Utility.getString( 18 ),
                Utility.getString( 19 ),
                Utility.getString( 26 ) };
        Cursor results = mDb.query( Utility.getString( 1 ), columns, null, null, null, null, null, null );

        if( null == results )
            return null;

        int rows = 0;
        // Sized from getCount before iterating, so rows stays within the array.
        item = new String[results.getCount()][columns.length];

        try
        {
            while( results.moveToNext() )
            {
                for( int i = 0; i <= columns.length - 1; i++ )
                {
                    item[rows][i] = results.getString( i );
                }

               rows++;
            }
        }
        finally
        {
            // Runs even if reading throws, so the cursor is not left open.
            if( results != null )
                results.close();
        }

        return item;
    }
    
    /**
     * Works like updatePurchase, but on table 2 keyed by column 9. It writes twelve columns, and
     * columns 16 to 19 and 26 share their names with the purchase table.
     */
    public synchronized void updateSendedData( String sendedID, String UserID, String State, String SKU, String hubuid, String token, String StateValue, String requestID, String quantity, String uid, String trid, String marketPlace )
    {
        ContentValues v = new ContentValues();
        v.put( Utility.getString( 9 ), sendedID );

        v.put( Utility.getString( 20 ), UserID );
        v.put( Utility.getString( 21 ), State );
        v.put( Utility.getString( 22 ), SKU );
        v.put( Utility.getString( 23 ), hubuid );
        v.put( Utility.getString( 24 ), token );
        v.put( Utility.getString( 25 ), StateValue );
        v.put( Utility.getString( 16 ), requestID );
        v.put( Utility.getString( 17 ), quantity );
        v.put( Utility.getString( 18 ) , uid );
        v.put( Utility.getString( 19 ) , trid);
        v.put( Utility.getString( 26 ) , marketPlace );
        mDb.replace( Utility.getString( 2 ), null, v );
    }

    public synchronized void deleteSendedData( String hash )
    {
        mDb.delete( Utility.getString( 2 ), Utility.getString( 9 ) + "=?", new String[]{hash} );
    }

    /**
     * Reads table 2 the same way getPurchaseData reads table 1: twelve values per row, starting
     * with the column 9 key.
     */
    public synchronized String[][] getSendedData()
    {
        String[][] item = null;

        String[] columns = {
                Utility.getString( 9 ),
                Utility.getString( 20 ),
                Utility.getString( 21 ),
                Utility.getString( 22 ),
                Utility.getString( 23 ),
                Utility.getString( 24 ),
                Utility.getString( 25 ),
                Utility.getString( 16 ),
                Utility.getString( 17 ),
                Utility.getString( 18 ),
                Utility.getString( 19 ),
                Utility.getString( 26 ) };
        Cursor results = mDb.query( Utility.getString( 2 ), columns, null, null, null, null, null, null );

        if( null == results )
            return null;

        int rows = 0;
        item = new String[results.getCount()][columns.length];

        try
        {
            while( results.moveToNext() )
            {
                for( int i = 0; i <= columns.length - 1; i++ )
                {
                    item[rows][i] = results.getString( i );
                }

                rows++;
            }
        }
        finally
        {
            if( results != null )
                results.close();
        }

        return item;
    }

    /**
     * Keeps one log entry per LogID; writing an existing id replaces its data.
     */
    public synchronized void updateLogData( String LogID, String LogData ) {

        ContentValues v = new ContentValues();
        v.put( Utility.getString( 10 ), LogID );
        v.put( Utility.getString( 27 ), LogData );
        mDb.replace( Utility.getString( 3 ), null, v );
    }

    public synchronized void deleteLogData( String hash ) {
        mDb.delete( Utility.getString( 3 ), Utility.getString( 10 ) + "=?", new String[]{hash} );
    }

    /**
     * Each row is a two-element array: the id, then the data.
     */
    public synchronized String[][] getLogData() {

        String[][] item = null;

        String[] columns = {
                Utility.getString( 10 ),
                Utility.getString( 27 )
		};

		Cursor results = mDb.query( Utility.getString( 3 ), columns, null, null, null, null, null, null );

		if( null == results ) return null;

		int rows = 0;
		item = new String [results.getCount()][columns.length];

		try {
			while( results.moveToNext() ) {
				for( int i = 0; i <= columns.length-1; i++ ) {
					item[rows][i] = results.getString( i );
				}
				rows++;
			}
		} finally {
			if( results != null ) results.close();
		}

		return item;
	}

    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper( Context context ) {
            // Schema version 2. A database stored at version 1 is handed to onUpgrade when it is
            // opened.
            super( context, Utility.getString( 0 ), null, 2 );
        }

        @Override
        public void onCreate( SQLiteDatabase sqLiteDatabase ) {
            // A new database gets all three tables at once, with column 26 already present in the
            // first two.
            createPurchaseTable( sqLiteDatabase );
        }

        @Override
        public void onUpgrade( SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion ) {
            System.out.println( "Upgrading database from version " + oldVersion + " to " + newVersion
                    + "." );

            // CREATE TABLE IF NOT EXISTS leaves existing tables untouched. These definitions lack
            // column 26, which the switch below adds.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + Utility.getString( 1 )
                    + "(" + Utility.getString( 8 ) + " TEXT PRIMARY KEY, "
                    + Utility.getString( 11 ) + " TEXT, " + Utility.getString( 12 ) + " TEXT, "
                    + Utility.getString( 13 ) + " TEXT, "
                    + Utility.getString( 14 ) + " TEXT, " + Utility.getString( 15 )
                    + " TEXT, " + Utility.getString( 16 ) + " TEXT, "
                    + Utility.getString( 17 ) + " TEXT, " + Utility.getString( 18 ) + " TEXT, " + Utility.getString( 19 )
                    + " TEXT)");

            sqLiteDatabase.execSQL( "CREATE TABLE IF NOT EXISTS " + Utility.getString( 2 )
                    + "(" + Utility.getString( 9 ) + " TEXT PRIMARY KEY, "
                    + Utility.getString( 20 ) + " TEXT, " + Utility.getString( 21 )
                    + " TEXT, " + Utility.getString( 22 ) + " TEXT, "
                    + Utility.getString( 23 ) + " TEXT, " + Utility.getString( 24 )
                    + " TEXT, " + Utility.getString( 25 ) + " TEXT, " + Utility.getString( 16 ) + " TEXT, "
                    + Utility.getString( 17 ) + " TEXT, " + Utility.getString( 18 ) + " TEXT, " + Utility.getString( 19 ) + " TEXT)");

            // Example: an upgrade from 1 to 2 runs case 1, adding column 26 to tables 1 and 2 so
            // that updatePurchase and getPurchaseData can use it. Any other old version adds no
            // columns here.
            switch( oldVersion ) {
                case 1:
                    sqLiteDatabase.execSQL("ALTER TABLE " + Utility.getString( 1 ) + " ADD COLUMN " + Utility.getString( 26 ) + " TEXT");
                    sqLiteDatabase.execSQL("ALTER TABLE " + Utility.getString( 2 ) + " ADD COLUMN " + Utility.getString( 26 ) + " TEXT");
            }

        }

        /**
         * Uses plain CREATE TABLE, which fails if a table already exists. It is reached only from
         * onCreate, which runs for a new database.
         */
        private void createPurchaseTable( SQLiteDatabase sqLiteDatabase ) {
            sqLiteDatabase.execSQL( "CREATE TABLE " + Utility.getString( 1 )
                    + "(" + Utility.getString( 8 ) + " TEXT PRIMARY KEY, "
                    + Utility.getString( 11 ) + " TEXT, " + Utility.getString( 12 ) + " TEXT, "
                    + Utility.getString( 13 ) + " TEXT, "
                    + Utility.getString( 14 ) + " TEXT, " + Utility.getString( 15 )
                    + " TEXT, " + Utility.getString( 16 ) + " TEXT, "
                    + Utility.getString( 17 ) + " TEXT, " + Utility.getString( 18 ) + " TEXT, " + Utility.getString( 19 )
                    + " TEXT, " + Utility.getString( 26 ) + " TEXT)");

            sqLiteDatabase.execSQL( "CREATE TABLE " + Utility.getString( 2 ) + "("
                    + Utility.getString( 9 ) + " TEXT PRIMARY KEY, " + Utility.getString( 20 )
                    + " TEXT, " + Utility.getString( 21 ) + " TEXT, " + Utility.getString( 22 )
                    + " TEXT, " + Utility.getString( 23 ) + " TEXT, "
                    + Utility.getString( 24 ) + " TEXT, " + Utility.getString( 25 )
                    + " TEXT, " + Utility.getString( 16 ) + " TEXT, " + Utility.getString( 17 ) + " TEXT, " + Utility.getString( 18 )
                    + " TEXT, " + Utility.getString( 19 ) + " TEXT, " + Utility.getString( 26 ) + " TEXT)");

            sqLiteDatabase.execSQL( "CREATE TABLE " + Utility.getString( 3 ) + "("
                    + Utility.getString( 10 ) + " TEXT PRIMARY KEY, " + Utility.getString( 27 ) + " TEXT )" );
        }
    }
}
