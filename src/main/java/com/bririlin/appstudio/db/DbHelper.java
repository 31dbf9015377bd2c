/*
 * Converts between nullable Java values and SQLite columns for the records' save and
 * populateFromCursor methods. Every bind method writes SQL NULL for a null value, and every reader
 * returns null for a NULL column, so absent values round-trip as null. Booleans are stored as 1 or
 * 0, dates as epoch milliseconds and referenced records as their _id.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;

import java.util.Date;

public class DbHelper {

	public static void bindString(SQLiteStatement statement, int index, String value) {
		if (value != null) {
			statement.bindString(index, value);
		} else {
			statement.bindNull(index);
		}
	}
	
	public static void bindLong(SQLiteStatement statement, int index, Long value) {
		if (value != null) {
			statement.bindLong(index, value);
		} else {
			statement.bindNull(index);
		}
	}
	
	public static void bindInteger(SQLiteStatement statement, int index, Integer value) {
		if (value != null) {
			statement.bindLong(index, value);
		} else {
			statement.bindNull(index);
		}
	}
	
	public static void bindBoolean(SQLiteStatement statement, int index, Boolean value) {
		if (value != null) {
			statement.bindLong(index, (value == Boolean.TRUE ? 1 : 0));
		} else {
			statement.bindNull(index);
		}
	}
	
	public static void bindDate(SQLiteStatement statement, int index, Date value) {
		if (value != null) {
			statement.bindLong(index, value.getTime());
		} else {
			statement.bindNull(index);
		}
	}
	
	/**
	 * An unsaved record (null _id) binds NULL just as a null record does, so a reference is stored
	 * only after its target has been saved.
	 */
	public static void bindActiveRecord(SQLiteStatement statement, int index, ActiveRecord value) {
		if (value != null && value._id != null) {
			statement.bindLong(index, value._id);
		} else {
			statement.bindNull(index);
		}
	}
	
	public static String stringFromCursor(Cursor cursor, String column) {
		String value = null;
		
		// Columns are found by name, so the cursor must come from a query that returns this
		// column, such as SELECT *.
		int index = cursor.getColumnIndex(column);
		if (!cursor.isNull(index)) {
			value = cursor.getString(index);
		}
		
		return value;
	}
	
	public static Integer integerFromCursor(Cursor cursor, String column) {
		Integer value = null;
		
		int index = cursor.getColumnIndex(column);
		if (!cursor.isNull(index)) {
			value = cursor.getInt(index);
		}
		
		return value;
	}
	
	public static Boolean booleanFromCursor(Cursor cursor, String column) {
		Boolean value = null;
		
		int index = cursor.getColumnIndex(column);
		if (!cursor.isNull(index)) {
			int iValue = cursor.getInt(index);
			// Only 1 reads as true; 0, and any other number such as 2, reads as false.
			value = (iValue==1?true:false);
		}
		
		return value;
	}
	
	public static Long longFromCursor(Cursor cursor, String column) {
		Long value = null;
		
		int index = cursor.getColumnIndex(column);
		if (!cursor.isNull(index)) {
			value = cursor.getLong(index);
		}
		
		return value;
	}
	
	public static Date dateFromCursor(Cursor cursor, String column) {
		Date value = null;
		
		int index = cursor.getColumnIndex(column);
		if (!cursor.isNull(index)) {
			// The stored value is epoch milliseconds, as written by bindDate.
			long lValue = cursor.getLong(index);
			value = new Date(lValue);	
		}
		
		return value;
	}
	
}
