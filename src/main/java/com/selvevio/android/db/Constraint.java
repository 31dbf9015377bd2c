/*
 * An action run for a record, such as a cascade before deleting it.
 */
package com.selvevio.android.db;

import android.database.sqlite.SQLiteDatabase;

public interface Constraint {
	void applyConstraint(ActiveRecord record, SQLiteDatabase db) throws DatabaseException;
}
