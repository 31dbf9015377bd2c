package com.selvevio.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

/** Sets one field of a record from the value of its column in a cursor. */
public abstract class FieldValueWriter {

	public abstract void write(ActiveRecord instance, Field field, String colName,
			int index, Cursor cursor, SQLiteDatabase db) throws Exception;

	/** Writes the column's value into the field, or null where the column is NULL. */
	public void write(ActiveRecord instance, Field field, String colName,
			Cursor cursor, SQLiteDatabase db) throws DatabaseException {
		try {
			int index = cursor.getColumnIndexOrThrow(colName);
			if (cursor.isNull(index)) {
				field.set(instance, null);
			} else {
				write(instance, field, colName, index, cursor, db);
			}
		} catch (Exception e) {
			throw new DatabaseException("Failed to write column " + colName, e);
		}
	}
}
