package com.obmetra.gametradein.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TradeInDao {

	private static final String TAG = TradeInDao.class.getSimpleName();
	
    //The columns we will fetch
	public static final String COL_ID = "_id";
	public static final String COL_NAME = "name";
	public static final String COL_ASIN = "asin";
	public static final String COL_ITEM_URL = "itemUrl";
	public static final String COL_IMAGE_URL = "imageUrl";
	public static final String COL_TRADE_IN_VALUE = "tradeInValue";
	public static final String COL_SCAN_DT = "scanDt";
	public static final String COL_EXTRA1 = "extra1";
	public static final String COL_EXTRA2 = "extra2";
	public static final String COL_EXTRA3 = "extra3";
	public static final String COL_EXTRA4 = "extra4";
    /**
     * The order here must match the positional reads in setFromCursor; reordering or inserting a
     * column shifts every field read after it.
     */
    private static final String[]DATABASE_COLUMNS={COL_ID,COL_NAME,COL_ASIN,COL_ITEM_URL, COL_IMAGE_URL, COL_TRADE_IN_VALUE,COL_SCAN_DT,COL_EXTRA1,COL_EXTRA2,COL_EXTRA3,COL_EXTRA4};

    //Name of the table holding the trade-in rows.
    private static final String DATABASE_TABLE = "tradeIns";

	SQLiteDatabase mDb;
	
    /**
     * Create a ContentValues object that can be used to update the database
     * 
     * @param row
     */
    public ContentValues createContentValues(TradeInRow row) 
    {
        ContentValues values = new ContentValues();
        values.put(COL_NAME, row.name);
        values.put(COL_ASIN, row.asin);
        values.put(COL_ITEM_URL, row.itemUrl);
        values.put(COL_IMAGE_URL, row.imageUrl);
        values.put(COL_TRADE_IN_VALUE, row.tradeInValue);
        values.put(COL_SCAN_DT, row.scanDt);
        values.put(COL_EXTRA1, row.extra1);
        values.put(COL_EXTRA2, row.extra2);
        values.put(COL_EXTRA3, row.extra3);
        values.put(COL_EXTRA4, row.extra4);
        return values;
    }

    /**
     * Take a table row and set the values of a TradeInRow object (used in fetch)
     * 
     * @param row
     */
    public void setFromCursor(TradeInRow row, Cursor c) {
    	// Reads by position, so the cursor must come from a query using DATABASE_COLUMNS in this
    	// order.
    	int i=0;
    	row._id = c.getInt(i++);
    	row.name = c.getString(i++);
    	row.asin = c.getString(i++);
    	row.itemUrl = c.getString(i++);
    	row.imageUrl = c.getString(i++);
    	row.tradeInValue = c.getFloat(i++);
    	row.scanDt = c.getLong(i++);
    	row.extra1 = c.getString(i++);
    	row.extra2 = c.getString(i++);
    	row.extra3 = c.getString(i++);
    	row.extra4 = c.getString(i++);
    }
    
    /**
     * Creates DB Table
     * @param db
     */
	static public void onCreate(SQLiteDatabase db) 
	{
		// Name, asin, both URLs, value and scan time are "not null", so a row with a null string
		// among them fails to insert. The extra columns may be null.
		String DATABASE_CREATE ="create table "+DATABASE_TABLE+ "("+ COL_ID+" integer primary key autoincrement, "
	    + COL_NAME + " text not null,"+COL_ASIN+" text not null,"+COL_ITEM_URL+" text not null,"+COL_IMAGE_URL+" text not null,"+COL_TRADE_IN_VALUE+" float not null,"+COL_SCAN_DT+" bigint not null,"
	    +COL_EXTRA1+" text,"
	    +COL_EXTRA2+" text,"
	    +COL_EXTRA3+" text,"
	    +COL_EXTRA4+" text);";
        db.execSQL(DATABASE_CREATE);
	}
	
	/**
	 * A version change drops the table and recreates it empty, so every stored row is lost.
	 */
	static public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE);
		onCreate(db);
	}

    /**
     * Constructor - takes the already opened database to work on
     * 
     * @param db
     */
    public TradeInDao(SQLiteDatabase db) 
    {
    	mDb = db;
    }
    
    /**
     * Create a row.
     */
    public long createRow(TradeInRow row) 
    {
        ContentValues initialValues = createContentValues(row);
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Delete a row with the given rowId
     * 
     * @param rowId id of row to delete
     * @return number of rows deleted
     */
    public int deleteRow(long rowId) 
    {
    	// The id is a long, so concatenating it into the where clause needs no quoting.
    	int output = mDb.delete(DATABASE_TABLE,COL_ID + "=" + rowId, null);
        return output;
    }

    /**
     * Deletes all rows.
     */
    public void deleteAll() 
    {
    	mDb.delete(DATABASE_TABLE,null, null); 
    }
    
    /**
     * Return a list of all rows in the table
     * 
     * @param sortColumn column to sort on or null to sort there is no sort order
     */
    public List<TradeInRow> fetchAllRows(String sortColumn) 
    {
    	List<TradeInRow> ret = new ArrayList<TradeInRow>();
    	Cursor c = null;
        try {
	    	// A null sortColumn means the query has no ORDER BY, so row order is up to SQLite.
	    	c =  mDb.query(DATABASE_TABLE, DATABASE_COLUMNS, null, null, null, null, sortColumn);
	        int numRows = c.getCount();
	        c.moveToFirst();
	        for (int i = 0; i < numRows; ++i) {
	        	TradeInRow row = new TradeInRow();
	        	setFromCursor(row,c);
	        	ret.add(row);
	            c.moveToNext();
	        } 
        } catch (SQLException e) {
            Log.e("Exception on query", e.toString());
        }
	     finally {
	        if( c != null )
	        	c.close();
	    }
        return ret;
    }
    
    /**
     * Return a Cursor over the list of all rows in the table
     * 
     * @param sortColumn column to sort on or null to sort there is no sort order
     * @throws SQLException if rows could not be returned
     */
    public Cursor fetchAllCursor(String sortColumn) 
    {
    	// The caller owns this cursor and must close it.
    	return mDb.query(DATABASE_TABLE, DATABASE_COLUMNS, null, null, null, null, sortColumn);
    }

    /**
     * Return a TradeInRow object by id value
     * 
     * @param rowId id of row to return
     * @return matching row, or null if not found
     */
    public TradeInRow fetchRow(long rowId) 
    {
        // At most one row can match because _id is the primary key.
        Cursor c = mDb.query(true, DATABASE_TABLE, DATABASE_COLUMNS,COL_ID + "=" + rowId, null,null, null, null, null);
        TradeInRow row = null;
        if (c.getCount()>0) 
        {
        	c.moveToFirst();
        	row = new TradeInRow();
        	setFromCursor(row,c);
        }
    	c.close();
    	return row;
    }

    /**
     * Update a row with the data in the input TradeInRow object
     * @param row
     */
    public void updateRow(TradeInRow row) 
    {
        ContentValues args = createContentValues(row);
        mDb.update(DATABASE_TABLE, args, COL_ID + "=" + row._id, null);
    }

    /**
     * Creates a new row if _id=0, else update existing row
     * @param row
     */
    public void createOrUpdateRow(TradeInRow row) 
    {
    	// Autoincrement ids start at 1, so 0 marks a row that was never stored.
    	if( row._id == 0 ) {
    		long id = createRow(row);
    		// If the insert fails, SQLiteDatabase.insert returns -1 and the row keeps id 0, so the
    		// next save inserts again. An id above Integer.MAX_VALUE wraps in this cast.
    		if (id != -1)
    			row._id = (int)id;
    	}
    	else {
    		updateRow(row);
    	}
    }
}
