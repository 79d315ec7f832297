/*
 * Exercises TradeInDao against a database opened before each test and closed after it. It covers
 * inserting and then updating through createOrUpdateRow, refusing a row without a name, sorted
 * fetches, filling a row from a cursor, and deleting one row or all of them.
 */
package com.obmetra.gametradein;

import android.database.Cursor;

import com.obmetra.gametradein.database.TradeInDao;
import com.obmetra.gametradein.database.TradeInDb;
import com.obmetra.gametradein.database.TradeInRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.obmetra.gametradein.MainActivityTest.row;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TradeInDaoTest
{
	TradeInDb _db;
	TradeInDao _dao;

	@Before
	public void open()
	{
		// open returns the database itself, so the DAO can be taken straight from it.
		_db = new TradeInDb(RuntimeEnvironment.getApplication()).open();
		_dao = _db.getTradeInDao();
	}

	@After
	public void close()
	{
		_db.close();
	}

	@Test
	public void createOrUpdateInsertsThenUpdatesAndFetches()
	{
		TradeInRow row = row("Game", 5, 100);
		row.extra1 = "note";
		_dao.createOrUpdateRow(row);
		// The insert writes a positive _id into the row object, and the next call uses that id to
		// update the stored row instead of inserting a new one.
		assertTrue(row._id > 0);

		row.tradeInValue = 7.25f;
		_dao.createOrUpdateRow(row);
		TradeInRow fetched = _dao.fetchRow(row._id);
		assertEquals(7.25f, fetched.tradeInValue, 0);
		assertEquals("Game", fetched.name);
		assertEquals("B0100", fetched.asin);
		assertEquals(100, fetched.scanDt);
		assertEquals("note", fetched.extra1);
		// A field that was never set comes back null.
		assertNull(fetched.extra2);
		assertEquals(1, _dao.fetchAllRows(null).size());
		// An id with no stored row gives null.
		assertNull(_dao.fetchRow(row._id + 1));
	}

	@Test
	public void rowWithoutNameIsRefused()
	{
		TradeInRow row = row(null, 5, 100);
		// A null name is refused: createRow returns -1 and stores nothing.
		assertEquals(-1, _dao.createRow(row));
		assertEquals(0, _dao.fetchAllRows(null).size());
		// A refused save leaves the row unstored, so the next save inserts it.
		_dao.createOrUpdateRow(row);
		// _id stays 0 after the refused save, so the row still counts as unstored.
		assertEquals(0, row._id);
		row.name = "Named later";
		_dao.createOrUpdateRow(row);
		assertEquals("Named later", _dao.fetchRow(row._id).name);
	}

	@Test
	public void fetchAllSortsAndDeletesRemoveRows()
	{
		_dao.createRow(row("B", 1, 300));
		long idA = _dao.createRow(row("A", 2, 200));
		_dao.createRow(row("C", 3, 100));

		// Sorting by name ignores insertion and scan order: A comes first and C last.
		List<TradeInRow> byName = _dao.fetchAllRows("name");
		assertEquals("A", byName.get(0).name);
		assertEquals("C", byName.get(2).name);
		try (Cursor cursor = _dao.fetchAllCursor("scanDt"))
		{
			assertEquals(3, cursor.getCount());
			cursor.moveToFirst();
			TradeInRow first = new TradeInRow();
			// setFromCursor reads the cursor's current position, so moveToFirst has to come first;
			// by scanDt, C at 100 is first.
			_dao.setFromCursor(first, cursor);
			assertEquals("C", first.name);
		}

		assertEquals(1, _dao.deleteRow(idA));
		// deleteRow returns how many rows it removed: 1, then 0 once the row is gone.
		assertEquals(0, _dao.deleteRow(idA));
		assertEquals(2, _dao.fetchAllRows(null).size());
		_dao.deleteAll();
		assertEquals(0, _dao.fetchAllRows(null).size());
	}
}
