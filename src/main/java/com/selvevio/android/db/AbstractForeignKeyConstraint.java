/*
 * Holds the referencing record class and its column name, resolved once from a reflected field, so
 * subclasses can find rows that point at a record.
 */
package com.selvevio.android.db;

import java.lang.reflect.Field;

public abstract class AbstractForeignKeyConstraint implements Constraint {
	protected Class<? extends ActiveRecord> referencingRecordClass;
	protected String referencingColumn;

	public AbstractForeignKeyConstraint(
			Class<? extends ActiveRecord> referencingRecordClass,
			Field referencingField) {
		this.referencingRecordClass = referencingRecordClass;
		referencingColumn = DatabaseUtils
				.getColumnNameFromField(referencingField);
	}
}
