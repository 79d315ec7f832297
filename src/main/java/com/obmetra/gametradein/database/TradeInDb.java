package com.obmetra.gametradein.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TradeInDb
{
    private static final String TAG = TradeInDb.class.getSimpleName();
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static final String DATABASE_NAME = "TradeInBb";
    /**
     * Raising this number runs onUpgrade, which drops all trade-in rows.
     */
    private static final int DATABASE_VERSION = 1;

    private final Context mCtx;

    private TradeInDao _tradeInDao;
    
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
        	TradeInDao.onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
        	// The DAO's onUpgrade logs the same warning again.
        	TradeInDao.onUpgrade(db, oldVersion, newVersion);
        }
    }    

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public TradeInDb(Context ctx) 
    {
        this.mCtx = ctx;
    }

    /**
     * Open the TradeInDb. If it cannot be opened, try to create a new instance of
     * the database. If it cannot be created, throw an exception to signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public TradeInDb open() throws SQLException 
    {
        mDbHelper = new DatabaseHelper(mCtx);
        // The first call creates the database file and runs onCreate.
        mDb = mDbHelper.getWritableDatabase();
        _tradeInDao = new TradeInDao(mDb);
        return this;
    }

    /**
     * Close the database.
     */
    public void close() 
    {
        // The DAO keeps this same database, so it cannot be used after close.
        mDbHelper.close();
    }
    
    public TradeInDao getTradeInDao() 
    {
    	return _tradeInDao;
    }
}
