/*
 * Lazily loads the records of type T that point at an owner record through a foreign key. The
 * element type is read from the generic type of the owner's field, the query runs on the first
 * iterator call, and later iterations reuse that cached list.
 */
package com.selvevio.android.db;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Iterator;
import java.util.List;

/**
 * The records of type T whose foreign key points at the owner, read from the
 * database the first time they are iterated.
 */
public class OneToManyCursor<T extends ActiveRecord> implements Iterable<T> {
	private final SQLiteDatabase db;
	private final Class<? extends ActiveRecord> type;
	private final ActiveRecord owner;
	private List<T> records;

	@SuppressWarnings("unchecked")
	public OneToManyCursor(SQLiteDatabase db, Field field, ActiveRecord owner) {
		this.db = db;
		this.owner = owner;
		// The field must be declared with a type argument, such as OneToManyCursor<AtomEntry>; its
		// first argument becomes the element type.
		type = (Class<? extends ActiveRecord>) ((ParameterizedType) field.getGenericType())
				.getActualTypeArguments()[0];
	}

	public Iterator<T> iterator() {
		if (records == null) {
			String where = "";
			for (Field field : DatabaseUtils.getForeignKeyFields(type)) {
				// Picks the foreign key of T whose target table is the owner's table; if several
				// match the last one wins, and if none does the where clause stays empty.
				if (owner.getTableName().equals(DatabaseUtils.getTableName(field.getType()))) {
					where = DatabaseUtils.getColumnNameFromField(field) + " = " + owner.getId();
				}
			}
			try {
				records = DatabaseUtils.newInstance(type).selectWhere(db, where);
			} catch (DatabaseException e) {
				// Iterable.iterator cannot throw checked exceptions, so a database failure is
				// rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
		return records.iterator();
	}
}
