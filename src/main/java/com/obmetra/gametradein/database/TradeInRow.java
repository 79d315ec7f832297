/*
 * Plain record of one trade-in row, filled by TradeInDao from the tradeIns table and written back
 * through it.
 */
package com.obmetra.gametradein.database;

import java.io.Serializable;

public class TradeInRow implements Serializable
{
	/**
	 * Zero means unsaved; createOrUpdateRow then inserts instead of updating.
	 */
	public int _id;
	public String name;
	public String asin;
	public String itemUrl;
	public String imageUrl;
	public float tradeInValue;
	public long scanDt;
	public String extra1;
	public String extra2;
	public String extra3;
	public String extra4;
}
