/*
 * Binds trade-in rows from the DAO's cursor, ordered by scanDt, to list items that show a name and
 * a trade-in value. bindView rebuilds a TradeInRow for each item and stores it as the view's tag,
 * and unbindView reads it back, so callers get row data from a view without touching the cursor.
 * requeryDatabase reruns the query and redraws the list after the DAO changes rows.
 */
package com.obmetra.gametradein;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.obmetra.gametradein.database.TradeInDao;
import com.obmetra.gametradein.database.TradeInRow;

public class TradeInCursorAdapter extends CursorAdapter
{
	LayoutInflater mInflater;
	TradeInDao _dao;

	public TradeInCursorAdapter(Context context, TradeInDao dao)
	{
		// autoRequery is false, so the list refreshes only when requeryDatabase is called.
		super(context, createCursor(dao), false);

		this._dao = dao;
		this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor)
	{
		TradeInRow row = new TradeInRow();
		_dao.setFromCursor(row, cursor);

		TextView viewName = view.findViewById(R.id.name);
		viewName.setText(row.name);

		String strValue = AppSettings.CURRENCY_FORMAT.format(row.tradeInValue);
		// The formatted value is shown with one leading space.
		strValue = " " + strValue;
		TextView viewValue = view.findViewById(R.id.value);
		viewValue.setText(strValue);

		view.setTag(row);
	}

	public TradeInRow unbindView(View view)
	{
		TradeInRow row = (TradeInRow)view.getTag();
		return row;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		final View view = mInflater.inflate(R.layout.tradein_item, parent, false);

		return view;
	}

	static Cursor createCursor(TradeInDao dao)
	{
		Cursor cursor = dao.fetchAllCursor("scanDt");
		return cursor;
	}

	/**
	 * Ignores the filter text and returns a fresh cursor over all rows.
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint)
	{
		Cursor cursor = createCursor(this._dao);
		return cursor;
	}

	public void requeryDatabase()
	{
		getCursor().requery();
		notifyDataSetChanged();
	}
}
