/*
 * Before a record's row is deleted, deletes every row of the referencing class whose foreign key
 * column holds that record's id. Each of those deletes applies its own constraints in turn, so the
 * cascade repeats down the chain.
 */
package com.selvevio.android.db;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.List;

public class CascadeDeleteForeignKeyConstraint extends AbstractForeignKeyConstraint {

	public CascadeDeleteForeignKeyConstraint(
			Class<? extends ActiveRecord> referencingRecordClass,
			Field referencingField) {
		super(referencingRecordClass, referencingField);
	}

	public void applyConstraint(ActiveRecord record, SQLiteDatabase db) throws DatabaseException {
		ActiveRecord queryRecord = DatabaseUtils.newInstance(referencingRecordClass);
		// The id is joined into the WHERE text, so a record with id 7 matches rows whose column
		// equals 7.
		List<ActiveRecord> referencingRecords = queryRecord.selectWhere(db, referencingColumn + " = " + record.getId());
		for (ActiveRecord referenceRecord : referencingRecords) {
			referenceRecord.delete(db);
		}
		
	}
}
