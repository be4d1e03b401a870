package com.velvarex.velvarex.objects;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Base for objects mapped to one SQLite table row. fetchCursor and getContentValues are expected
 * to follow the column order given by getTableColumns.
 */
public abstract class DatabaseObject {

	public static final int TRUE = 1;
	/**
	 * FALSE is -1, not 0. Readers compare against TRUE, so a stored 0 also reads as false.
	 */
	public static final int FALSE = -1;

	public static final String NONE = null;

	/**
	 * Wypełnia pola obiektu danymi z <tt>Cursor</tt>
	 * 
	 * @param cursor
	 *            {@link Cursor}
	 */
	public abstract void fetchCursor(Cursor cursor);

	/**
	 * Zwraca pola obiektu jako <tt>ContentValues</tt>
	 * 
	 * @return {@link ContentValues}
	 */
	public abstract ContentValues getContentValues();

	/***
	 * Pobiera nazwę tabeli w bazie danych <b>SQLite</b>
	 * 
	 * @return {@link String}
	 */
	public abstract String getTableName();

	/***
	 * Pobiera kolumny tabeli w bazie danych <b>SQLite</b>
	 * 
	 * @return Kolumny jako {@linkplain String}<code>[]</code>
	 */
	public abstract String[] getTableColumns();

	/**
	 * Pobiera identyfikator obiektu
	 * 
	 * @return identyfikator jako <code>int</code>
	 */
	public abstract int getIdentifier();

}
