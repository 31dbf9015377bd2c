/*
 * Null-aware converters between Java wrapper values and SQLite. The bind methods write a value or
 * NULL into a statement slot, and the fromCursor methods read a named column back, returning null
 * for SQL NULL. Dates travel as epoch milliseconds and booleans as 1 or 0, so values written by
 * one side read back through the other.
 */
package com.selvevio.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

public class DbHelper {
	
	public static void bindString(SQLiteStatement statement,
								  int bindingPoint,
								  String value) {
		if(null != value) {
			statement.bindString(bindingPoint, value);
		} else {
			statement.bindNull(bindingPoint);
		}
	}
	
	public static void bindLong(SQLiteStatement statement,
			 				    int bindingPoint,
			 				    Long value) {
		if(null != value) {
			statement.bindLong(bindingPoint, value);
		} else {
			statement.bindNull(bindingPoint);
		}
	}
	
	/**
	 * Short and Integer are widened to long for bindLong, and Float is widened to double.
	 */
	public static void bindShort(SQLiteStatement statement,
								 int bindingPoint,
								 Short value) {
		if(null != value) {
			statement.bindLong(bindingPoint, value.shortValue());
		} else {
			statement.bindNull(bindingPoint);
		}
	}
	
	public static void bindFloat(SQLiteStatement statement,
			 					 int bindingPoint,
			 					 Float value) {
		if(null != value) {
			statement.bindDouble(bindingPoint, value.floatValue());
		} else {
			statement.bindNull(bindingPoint);
		}
	}
	
	public static void bindDouble(SQLiteStatement statement,
			 					  int bindingPoint,
			 					  Double value) {
		if(null != value) {
			statement.bindDouble(bindingPoint, value);
		} else {
			statement.bindNull(bindingPoint);
		}
	}

	public static void bindInteger(SQLiteStatement statement, int bindingPoint, Integer value) {
		if(null != value) {
			statement.bindLong(bindingPoint, value.intValue());
		} else {
			statement.bindNull(bindingPoint);
		}
	}

	/**
	 * Boolean.TRUE binds 1, and any other non-null value binds 0.
	 */
	public static void bindBoolean(SQLiteStatement statement, int bindingPoint, Boolean value) {
		if(null != value) {
			statement.bindLong(bindingPoint, (value == Boolean.TRUE ? 1L : 0L));
		} else {
			statement.bindNull(bindingPoint);
		}
	}
	

	public static void bindDate(SQLiteStatement statement, int bindingPoint, Date date) {
		if(null != date) {
			statement.bindLong(bindingPoint, date.getTime());
		} else {
			statement.bindNull(bindingPoint);
		}
	}

	/**
	 * Binds the referenced record's _id; a null record or a null _id binds NULL.
	 */
	public static void bindActiveRecord(SQLiteStatement statement,
										int bindingPoint,
										ActiveRecord ar) {
		if(ar != null && ar._id != null) {
			statement.bindLong(bindingPoint, ar._id);
		} else {
			statement.bindNull(bindingPoint);
		}
	}

	/**
	 * Each reader looks the column up by name, so the cursor's projection must contain it.
	 */
	public static String stringFromCursor(Cursor cursor,
										  String columnName) {
		String value = null;
		int columnIndex = cursor.getColumnIndex(columnName);
		if(!cursor.isNull(columnIndex)) {
			value = cursor.getString(columnIndex);
		}
		return value;
	}

	public static Integer integerFromCursor(Cursor cursor,
											String columnName) {
		Integer value = null;
		int columnIndex = cursor.getColumnIndex(columnName);
		if(!cursor.isNull(columnIndex)) {
			value = cursor.getInt(columnIndex);
		}
		return value;
	}


	/**
	 * Only 1 reads as TRUE; any other non-null integer, e.g. 2, reads as FALSE.
	 */
	public static Boolean booleanFromCursor(Cursor cursor,
											String columnName) {
		Boolean value = null;
		int columnIndex = cursor.getColumnIndex(columnName);
		if(!cursor.isNull(columnIndex)) {
			int boolVal = cursor.getInt(columnIndex);
			if(boolVal == 1) {
				value = Boolean.TRUE;
			}
			else {
				value = Boolean.FALSE;
			}
		}
		return value;
	}

	public static Long longFromCursor(Cursor cursor,
									  String columnName) {
		Long value = null;
		int columnIndex = cursor.getColumnIndex(columnName);
		if(!cursor.isNull(columnIndex)) {
			value = cursor.getLong(columnIndex);
		}
		return value;
	}


	/**
	 * Rebuilds the Date from stored milliseconds, mirroring bindDate.
	 */
	public static Date dateFromCursor(Cursor cursor,
									  String columnName) 
	{
		Date value = null;
		int columnIndex = cursor.getColumnIndex(columnName);
		if(!cursor.isNull(columnIndex)) {
			long longVal = cursor.getLong(columnIndex);
			value = new Date(longVal);
		}
		return value;
	}


}
