package com.selvevio.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This abstract class can be extended by all models that wish to be converted
 * into database objects and vice-versa. The _id field is required and must be
 * inherited from this class. If you extend this class then don't forget to add
 * your model to the SelveVioDatabaseHelper
 */
public abstract class ActiveRecord {
	/** Statement ID for the insert statement in the prepared statements cache */
	protected static final int PREPARED_STATEMENT_INSERT = 0;
	/** Statement ID for the update statement in the prepared statements cache */
	protected static final int PREPARED_STATEMENT_UPDATE = 1;
	/** Statement ID for the delete statement in the prepared statements cache */
	protected static final int PREPARED_STATEMENT_DELETE = 2;

	private static final String TAG = "ActiveRecord";
	@DbColumn(primaryKey = true)
	public Long _id;
	private boolean lazy = false;
	private static Map<String, FieldValueWriter> myValueWriters;
	private Map<String, ColumnDefinition> myColumnDefinitions;
	private static HashMap<String, List<Field>> oneToManyCursorFields = new HashMap<String, List<Field>>();
	private List<Field> myOneToManyCursorFields;
	/**
	 * Compiled statements, keyed first by statement type and then by table name. They are shared
	 * by every ActiveRecord subclass and stay open until closeAllPreparedStatements runs.
	 */
	protected static Map<Integer, Map<String, SQLiteStatement>> mPreparedStatementsCache = new HashMap<Integer, Map<String, SQLiteStatement>>();

	public ActiveRecord() {
		String className = getClass().getName();
		// The writer map is static and filled only once, by the first subclass constructed.
		// Writers added later use "ClassName.column" keys so classes sharing the map do not
		// collide.
		if (myValueWriters == null) {
			myValueWriters = getFieldValueWriters();
		}
		// if we don't have the one to many cursor fields in our static map, add
		// them
		myOneToManyCursorFields = oneToManyCursorFields.get(className);
		// The one-to-many field list depends only on the class, so it is computed once per class
		// name and then reused.
		if (myOneToManyCursorFields == null) {
			myOneToManyCursorFields = DatabaseUtils
					.getOneToManyCursorFields(this);
			oneToManyCursorFields.put(className, myOneToManyCursorFields);
		}

	}

	public final String getTableName() {
		return DatabaseUtils.getTableName(getClass());
	}

	public Long getId() {
		return _id;
	}

	public boolean isLazy() {
		return lazy;
	}

	public void setLazy(boolean isLazy) {
		lazy = isLazy;
	}

	/**
	 * Saves this object into the database. All the current values in this
	 * object will be inserted or updated in the corresponding database table.
	 * 
	 * @param db
	 *            <code>SQLiteDatabase</code> instance where this object will be
	 *            saved.
	 * @return The new, inserted ID as a <code>Long</code>
	 * @throws DatabaseException
	 */
	public Long save(SQLiteDatabase db) throws DatabaseException {
		SQLiteStatement statement;
		// A null _id means insert, and the generated row id is stored back into _id. Otherwise the
		// row with this _id is updated.
		if (_id == null) {
			statement = getPreparedStatement(db, PREPARED_STATEMENT_INSERT);
		} else {
			statement = getPreparedStatement(db, PREPARED_STATEMENT_UPDATE);
		}

		// The statement is shared by every instance of this table, so bindings left by an earlier
		// save are cleared first.
		statement.clearBindings();
		List<ColumnDefinition> definitions = SelveVioDatabaseHelper
				.getColumnDefinitions(this);

		// this method will skip defnitions that have the first primary index,
		// e.g. _id = 1
		for (int i = 1; i < definitions.size(); i++) {
			ColumnDefinition definition = definitions.get(i);
			definition.insertInstanceValueIntoPreparedStatement(this, statement,
					i);
		}

		if (_id == null) {
			_id = statement.executeInsert();
		} else {
			// In the UPDATE the _id placeholder comes after all other columns, at position
			// definitions.size(). With _id, name, age that is 3.
			statement.bindLong(definitions.size(), _id);
			statement.execute();
		}

		return _id;
	}

	/**
	 * Updates or saves values in the database for this instance.
	 * <p>
	 * If the current object already has an _id value then it is treated as a
	 * normal update, e.g. the rest of the current values will be put into the
	 * database based upon the _id value.
	 * <p>
	 * If the current object does not have an _id then columns representing the
	 * passed in names will be searched for and if a record is found to
	 * satisfy <b>all</b> of these names, then <b>all</b> columns in the
	 * database for this object will be updated. If no records are found to
	 * satisfy <b>all</b> of these names then this entry will be
	 * <b>inserted</b> into the database.
	 * 
	 * @param db
	 *            The database to save the object to
	 * @param matchingColumns
	 *            a var args argument of strings representing the names to match on.
	 * @return The ID of the saved record
	 * @throws DatabaseException
	 */
	public Long updateOrSave(SQLiteDatabase db, String... matchingColumns)
			throws DatabaseException {
		// if we have not yet set an ID, check to see if a matching record
		// already exists, if so, update it, if not, create it.
		if (_id == null) {
			// Matching only happens when _id is null. A record that already has an _id is always
			// updated by id.
			List<ActiveRecord> existingRecords = selectAllOnColumns(db, matchingColumns);
			// Several matches are refused rather than updating one of them arbitrarily. No match
			// leaves _id null, so save inserts.
			if (existingRecords.size() > 1) {
				throw new DatabaseException(
						"More than one record was found attempting to update based on an instance");
			}
			// if we have a single entry, set our ID to the matching ID. The
			// save routine below will take care of the update.
			if (existingRecords.size() == 1) {
				ActiveRecord existingEntry = existingRecords.get(0);
				_id = existingEntry.getId();
			}
		}

		return save(db);
	}

	/**
	 * Load the object from the database with this object's id. If there is no
	 * such object in the table with this id, then no update will occur.
	 * 
	 * @param db
	 *            The database to refresh from.
	 * @return True if the object was found and refreshed, false if not found.
	 * @throws DatabaseException
	 */
	public boolean refresh(SQLiteDatabase db) throws DatabaseException {
		// lazy is cleared before the query, so it stays false even when no row is found.
		lazy = false;
		String query = "SELECT * FROM " + getTableName() + " WHERE _id=? LIMIT 1";
		// _id must be set; a null _id throws NullPointerException here.
		String idString = _id.toString();

		Cursor cursor = db.rawQuery(query, new String[] { idString });
		// we either found an item in our cursor and set the values of this
		// instance
		// to the values in the cursor, or we found nothing and return false.
		boolean result = cursor.moveToNext();
		if (result) {
			populateFromCursor(db, cursor);
		}
		cursor.close();

		return result;
	}

	/**
	 * Refresh this object from the database if it is lazy-loaded. If the object
	 * is not lazy, then no refresh is performed. Use refresh instead if you
	 * wish to always perform a new refresh.
	 * 
	 * @param db
	 *            The database to refresh the instance from.
	 * @result True if the object was successfully refreshed.
	 * @throws DatabaseException
	 */
	public boolean refreshIfLazy(SQLiteDatabase db) throws DatabaseException {
		boolean result = false;
		if (lazy) {
			result = refresh(db);
		}

		return result;
	}

	/**
	 * Deletes the row from the database corresponding to this instance.
	 * Deletion will follow any of the constraints given on this table, if any.
	 * 
	 * @param db
	 *            The database to perform the action on.
	 * @return True, unless no delete was needed
	 * @throws DatabaseException
	 */
	public boolean delete(SQLiteDatabase db) throws DatabaseException {
		// Constraints and the delete share one transaction. A throw skips
		// setTransactionSuccessful, so changes already made by constraints are rolled back as
		// well.
		db.beginTransaction();
		boolean result;
		try {
			if (getId() == null) {
				throw new DatabaseException(
						"Record does not have an _id, meaning it is not in the database.");
			}

			// apply constraints
			List<Constraint> constraints = SelveVioDatabaseHelper
					.getDeleteConstraints(this);
			// constraints may be null
			if (constraints != null) {
				// Constraints run before this row is deleted, so referencing rows are removed or
				// detached first.
				for (Constraint constraint : constraints) {
					constraint.applyConstraint(this, db);
				}
			}

			int rowsDeleted;
			try {
				SQLiteStatement statement = getPreparedStatement(db,
						PREPARED_STATEMENT_DELETE);
				statement.bindLong(1, _id);
				rowsDeleted = statement.executeUpdateDelete();
			} catch (Exception e) {
				throw new DatabaseException(
						e,
						DatabaseException.DatabaseExceptionType.NATIVE_FOREIGN_KEY_CONSTRAINT_VIOLATION);
			}
			// if we deleted one or more rows, return true
			result = rowsDeleted > 0;
			if (result) {
				// _id is cleared after a delete, so a later save inserts a new row.
				_id = null;
				if (rowsDeleted > 1) {
					Log.w(TAG, "Expected one row in table '" + getTableName()
							+ "' to be deleted, but was " + rowsDeleted);
				}
			}
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Get an ActiveRecord by its ID.
	 * 
	 * @param db
	 *            The database to query
	 * @param id
	 *            The id to query
	 * @return The unique instance with the given ID from the database, or null
	 *         if no such record was found.
	 * @throws DatabaseException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T extends ActiveRecord> T byId(SQLiteDatabase db, Long id)
			throws DatabaseException {
		// id must be non-null; it is concatenated into the WHERE clause. If several rows match,
		// the first is returned.
		String where = "_id = " + id.toString();
		List<T> results = selectWhere(db, where);
		T result = null;
		if (results.size() > 0) {
			result = results.get(0);
		}
		return result;
	}

	/**
	 * Gets a single entry from the database that matches this object. omits any
	 * primary keys. All other properties will be used as values in the where
	 * statement.
	 * 
	 * @param db
	 *            The database to query
	 * @return null if no records were found, otherwise the first matching
	 *         instance
	 * @throws DatabaseException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T extends ActiveRecord> T selectOne(SQLiteDatabase db)
			throws DatabaseException {
		T result = null;
		
		WhereSqlBuilder whereSqlBuilder = new WhereSqlBuilder(this);
		String whereStatement = whereSqlBuilder.getSql();

		// The limit "1" makes the database stop after the first matching row.
		List<T> shouldHaveZeroOrOneResults = query(db, null, whereStatement,
				null, null, null, null, "1");
		if (shouldHaveZeroOrOneResults.size() > 0) {
			result = shouldHaveZeroOrOneResults.get(0);
		}

		return result;
	}

	/**
	 * Gets all of the rows from this instance's table that match the values in
	 * this object.
	 * 
	 * @param db
	 *            SQLiteDatabase instance to query
	 * @return A List<T> of instances of T
	 * @throws DatabaseException
	 */
	public <T extends ActiveRecord> List<T> selectAll(SQLiteDatabase db)
			throws DatabaseException {
		WhereSqlBuilder whereSqlBuilder = new WhereSqlBuilder(this);
		String whereStatement = whereSqlBuilder.getSql();

		return selectWhere(db, whereStatement);
	}

	/**
	 * Will select all records from this table that have the same values in the
	 * given <b>columns</b> as this instance.
	 * 
	 * @param db
	 *            The database to select from
	 * @param columnNames
	 *            A vararg of the columns.
	 * @return A list of all matching records, all inflated into instances.
	 * @throws DatabaseException
	 */
	public <T extends ActiveRecord> List<T> selectAllOnColumns(SQLiteDatabase db,
			String... columnNames) throws DatabaseException {
		WhereSqlBuilder whereSqlBuilder = new WhereSqlBuilder(this, columnNames);
		String whereStatement = whereSqlBuilder.getSql();

		return selectWhere(db, whereStatement);

	}

	/**
	 * Queries the database and returns a List of objects from the database that
	 * match the criteria set out in the where statement that is given.
	 * 
	 * @param db
	 *            The database to query
	 * @param whereStatement
	 *            The where statement to query the database with
	 * @return A list of all records that match the query, in instance form.
	 * @throws DatabaseException
	 */
	public <T extends ActiveRecord> List<T> selectWhere(SQLiteDatabase db,
			String whereStatement) throws DatabaseException {

		return query(db, null, whereStatement, null, null, null, null);
	}

	/**
	 * Query the database on this object's info.
	 * 
	 * @param db
	 *            The database to query
	 * @param columns
	 *            A list of columns to return. Passing null will return all
	 *            columns, which is discouraged.
	 * @param whereStatement
	 *            The WHERE statement to query on.
	 * @param groupBy
	 *            An expression declaring which groups to use.
	 * @param having
	 *            A filter declare which row groups to include in the cursor, if
	 *            row grouping is being used.
	 * @param orderBy
	 *            How to order the rows, formatted as an SQL ORDER BY clause
	 *            (excluding the ORDER BY itself). Passing null will use the
	 *            default sort order, which may be unordered.
	 * @return A list of all of the queried results
	 * @throws DatabaseException
	 */
	public <T extends ActiveRecord> List<T> query(SQLiteDatabase db, String[] columns,
			String whereStatement, String[] selectionArgs, String groupBy, String having,
			String orderBy) throws DatabaseException {
		return query(db, columns, whereStatement, selectionArgs, groupBy,
				having, orderBy, null);
	}

	/**
	 * Query the database on this object's info. This method is intended to be
	 * called by any other query methods in this class. Callers who wish to
	 * gather active records from the database should call the class's
	 * selectWhere method.
	 * 
	 * @param db
	 *            The database to query
	 * @param columns
	 *            A list of columns to return. Passing null will return all
	 *            columns, which is discouraged.
	 * @param whereStatement
	 *            The WHERE statement to query on.
	 * @param selectionArgs
	 *            You may include ?s in the "where" clause, which will be
	 *            replaced by the values from selectionArgs, in order that they
	 *            appear in the selection. The values will be bound as Strings.
	 * @param groupBy
	 *            An expression declaring which groups to use.
	 * @param having
	 *            A filter declare which row groups to include in the cursor, if
	 *            row grouping is being used.
	 * @param orderBy
	 *            How to order the rows, formatted as an SQL ORDER BY clause
	 *            (excluding the ORDER BY itself). Passing null will use the
	 *            default sort order, which may be unordered.
	 * @param limit
	 *            Limits the number of rows returned by the query, formatted as
	 *            LIMIT clause. Passing null denotes no LIMIT clause
	 * @return A list of all of the queried results
	 * @throws DatabaseException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T extends ActiveRecord> List<T> query(SQLiteDatabase db, String[] columns,
			String whereStatement, String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) throws DatabaseException {
		Cursor cursor = db.query(getTableName(), columns, whereStatement,
				selectionArgs, groupBy, having, orderBy, limit);
		ArrayList<T> result = new ArrayList<T>();
		while (cursor.moveToNext()) {
			try {
				// we know we can cast to the generic type T, since this instance is
				// of type T.
				ActiveRecord newInstance = (ActiveRecord) getClass().newInstance();
				newInstance.populateFromCursor(db, cursor);
				result.add((T)newInstance);
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}

		return result;
	}

	/**
	 * Returns the number of items in this table that match the given where
	 * statement.
	 * 
	 * @param db
	 *            The database to query
	 * @param whereStatement
	 *            The statement to query with. Users should be sure to delineate
	 *            column names from values with single quotes, as appropriate.
	 * @return The number of rows matching the query
	 */
	public int countWhere(SQLiteDatabase db, String whereStatement) {
		int result = 0;
		// whereStatement is appended as raw SQL with no bound arguments. COUNT(_id) does not count
		// rows whose _id is NULL.
		Cursor cursor = db.rawQuery("SELECT COUNT(_id) FROM " + getTableName()
				+ " WHERE " + whereStatement, null);
		if (cursor.moveToFirst()) {
			// get the count, which should be in the first column.
			result = cursor.getInt(0);
		}

		cursor.close();

		return result;
	}

	/**
	 * Gets the number of entries in this table in total
	 * 
	 * @param db
	 *            The database to query
	 * @return The number of rows in this class
	 */
	public int countAll(SQLiteDatabase db) {
		int result = 0;
		Cursor cursor = db.rawQuery("SELECT COUNT(_id) FROM " + getTableName(),
				null);
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}

		cursor.close();

		return result;
	}

	/**
	 * Prompt an instance to set a column to NULL in the database on its
	 * corresponding row. Be mindful of tables that have the "NOT NULL"
	 * constraint on a column. You must save what you just did.. otherwise the
	 * database still has non-null in place.
	 * 
	 * @param columnName
	 *            The name of the column to be set to null
	 * @throws DatabaseException
	 *             Thrown when there is a failure reflecting back into this
	 *             instance via the columName
	 */
	public void setColumnToNull(String columnName) throws DatabaseException {
		try {
			// columnName is resolved to a field by getFieldQuietly, and any lookup or set failure
			// becomes a DatabaseException. The database row is unchanged until save is called.
			Field field = DatabaseUtils.getFieldQuietly(this, columnName);
			field.set(this, null);
		} catch (Exception e) {
			throw new DatabaseException(e);
		}

	}

	/**
	 * Populates this instance with what is in the provided cursor, using all
	 * of the column names currently in the cursor. You may call
	 * populateFromCursorOnColumns with a specific set of columns you wish to
	 * populate the instance with, instead of assuming that all columns in the
	 * cursor are desired.
	 * 
	 * @param db
	 *            The database in which the cursor originated.
	 * @param cursor
	 *            The cursor, with the current position in the correct spot
	 * @throws DatabaseException
	 *             For many reasons. Refer to the exception for actual
	 *             debugging.
	 */
	public void populateFromCursor(SQLiteDatabase db, Cursor cursor)
			throws DatabaseException {
		String[] columnNames = cursor.getColumnNames();
		populateFromCursorOnColumns(db, cursor, columnNames);

		// populate our OneToManyCursors, which are special.
		handleOneToManyRelationships(db);
		// This is reset last because populateFromCursorOnColumns marks the instance lazy.
		lazy = false;
	}

	/**
	 * Populates only the columns in this instance in the column names given
	 * from the provided cursor. This is useful when you may not want to promote
	 * a lazy-loaded instance to a non-lazy instance, or when you only want to
	 * query certain columns in this instance.
	 * 
	 * @param db
	 *            The database in which the cursor originated.
	 * @param cursor
	 *            The cursor, with the current position already in the correct
	 *            spot
	 * @param columnNames
	 *            A vararg of the names of the columns to be population this
	 *            instance with
	 * @throws DatabaseException
	 *             Thrown for many reasons, including but not limited to various
	 *             reflection issues.
	 */
	public void populateFromCursorOnColumns(SQLiteDatabase db, Cursor cursor,
			String... columnNames) throws DatabaseException {
		// Marked lazy because only the given columns may be filled. populateFromCursor clears the
		// flag again afterwards.
		lazy = true;

		getColumnDefinitions();

		for (String columnName : columnNames) {
			// Each name must have a column definition in this class. A cursor column unknown to
			// the class leaves definition null.
			ColumnDefinition definition = myColumnDefinitions.get(columnName);
			// if our current field value writer doesn't have a writer, look it
			// up in our field writer dictionary, which is stored statically.
			String writerKey = getClass().getName() + "." + columnName;
			// Writer lookup order: the class-qualified key, then the bare column name, then
			// getFieldValueWriter for the field type.
			if (definition.writer == null) {
				definition.writer = myValueWriters.containsKey(writerKey) ? myValueWriters
						.get(writerKey) : myValueWriters.get(columnName);
			}
			// if no writer existed in our field writer dictionary, look up a
			// writer from this instance's getFieldValueWriter method, which will
			// be unique to the child class.
			if (definition.writer == null) {
				definition.writer = getFieldValueWriter(definition.field);
				// Cached under the class-qualified key, so a column with the same name in another
				// class keeps its own writer.
				myValueWriters.put(writerKey, definition.writer);
			}

			// Columns whose type has no writer are skipped and keep their current field value.
			if (definition.writer != null) {
				definition.writer.write(this, definition.field, columnName,
						cursor, db);
			}
		}

	}

	/**
	 * The map is built on first use and kept for the life of this instance.
	 */
	public void getColumnDefinitions() {
		if (myColumnDefinitions == null) {
			myColumnDefinitions = SelveVioDatabaseHelper
					.getColumnDefinitionsMap(this);
		}
	}

	/**
	 * Gets all the field value writers associated with this class. May be
	 * overridden by subclasses to give back a map of their writers.
	 * 
	 * @return A map implementation with keys corresponding to the column names
	 *         of interest and values being the field value writer that can set
	 *         the proper field type from the database.
	 */
	public Map<String, FieldValueWriter> getFieldValueWriters() {
		return new HashMap<String, FieldValueWriter>();
	}

	/**
	 * Gets a field value writer for the given field, based upon the field's
	 * type.
	 * <p>
	 * Field writers are looked up in the following manner: <br>
	 * 1. A static dictionary is checked for the column name. <br>
	 * 2. This method of getFieldValueWriter(Field field) is called, which
	 * compares the field type against known types (String, int, long, etc)
	 * and returns a writer for that type. </p>
	 * <p>
	 * Inheriting classes may override this method if they have values whose
	 * types are not handled here.
	 * 
	 * @param field
	 *            The field for which to get the writer
	 * @return A field-specific writer class for the given field, or null if
	 *         the type is not supported.
	 */
	public FieldValueWriter getFieldValueWriter(Field field) {
		// The writers read from the cursor at the given column index and assign through
		// reflection, so the field must accept the boxed type.
		FieldValueWriter result = null;
		String fieldType = field.getType().getName();
		DataType dataType = DataType.getTypeForJavaType(fieldType);

		switch (dataType) {
		case STRING:
			result = new FieldValueWriter() {
				public void write(ActiveRecord instance, Field field,
						String colName, int index, Cursor cursor,
						SQLiteDatabase db) throws Exception {
					String value = cursor.getString(index);
					field.set(instance, value);
				}
			};
			break;
		case INTEGER:
			result = new FieldValueWriter() {
				public void write(ActiveRecord instance, Field field,
						String colName, int index, Cursor cursor,
						SQLiteDatabase db) throws Exception {
					Integer value = cursor.getInt(index);
					field.set(instance, value);
				}
			};
			break;
		case DOUBLE:
			result = new FieldValueWriter() {
				public void write(ActiveRecord instance, Field field,
						String colName, int index, Cursor cursor,
						SQLiteDatabase db) throws Exception {
					Double value = cursor.getDouble(index);
					field.set(instance, value);
				}
			};
			break;
		case FLOAT:
			result = new FieldValueWriter() {
				public void write(ActiveRecord instance, Field field,
						String colName, int index, Cursor cursor,
						SQLiteDatabase db) throws Exception {
					Float value = cursor.getFloat(index);
					field.set(instance, value);
				}
			};
			break;
		case DATE:
			result = new FieldValueWriter() {
				public void write(ActiveRecord instance, Field field,
						String colName, int index, Cursor cursor,
						SQLiteDatabase db) throws Exception {
					// The column holds milliseconds since the epoch; a stored 0 reads back as the
					// epoch itself.
					Long value = cursor.getLong(index);
					Date date = new Date(value);
					field.set(instance, date);
				}
			};
			break;
		case LONG:
			result = new FieldValueWriter() {
				public void write(ActiveRecord instance, Field field,
						String colName, int index, Cursor cursor,
						SQLiteDatabase db) throws Exception {
					Long value = cursor.getLong(index);
					field.set(instance, value);
				}
			};
			break;
		case SHORT:
			result = new FieldValueWriter() {
				public void write(ActiveRecord instance, Field field,
						String colName, int index, Cursor cursor,
						SQLiteDatabase db) throws Exception {
					Short value = cursor.getShort(index);
					field.set(instance, value);
				}
			};
			break;
		case BOOLEAN:
			result = new FieldValueWriter() {
				public void write(ActiveRecord instance, Field field,
						String colName, int index, Cursor cursor,
						SQLiteDatabase db) throws Exception {
					int booleanVal = cursor.getInt(index);
					// Only 1 reads as true; 0, 2 or any other stored integer reads as false.
					if (booleanVal == 1) {
						field.set(instance, true);

					} else {
						field.set(instance, false);
					}
				}
			};
			break;
		case FOREIGN_KEY:
			result = new FieldValueWriter() {
				public void write(ActiveRecord instance, Field field,
						String colName, int index, Cursor cursor,
						SQLiteDatabase db) throws Exception {
					// Checked first so a NULL column yields a null reference instead of being read
					// as a number.
					if (cursor.isNull(index)) {
						field.set(instance, null);
						return;
					}
					Long foreignId = cursor.getLong(index);
					Class<?> foreignClass = field.getType();
					ActiveRecord newInstance = (ActiveRecord) foreignClass
							.newInstance();
					// The referenced record starts with only its _id set.
					newInstance._id = foreignId;

					// Lazy fields wait for refreshIfLazy; others are loaded now, which can recurse
					// through that record's own foreign keys. If refresh finds no row, only the
					// _id is set.
					if (DatabaseUtils.shouldBeLazyLoaded(field)) {
						newInstance.lazy = true;
					} else {
						newInstance.refresh(db);
					}
					field.set(instance, newInstance);
				}
			};
			break;
		default:
			// do nothing. just return a null FieldValueWriter.
		}

		return result;
	}

	/**
	 * Iterates through the known list of fields of type OneToManyCursor. Each
	 * OneToCursor is equipped with all the information it needs to return and
	 * map results from the database back into a List<T> of objects of type T,
	 * whatever they may be.
	 * 
	 * @param db
	 *            The database to map instances of types T back to.
	 * @throws DatabaseException
	 *             Thrown if any of the one to many cursor fields can not be
	 *             set.
	 */
	public void handleOneToManyRelationships(SQLiteDatabase db)
			throws DatabaseException {
		// A new OneToManyCursor is assigned to each such field on every populate.
		for (Field field : myOneToManyCursorFields) {
			OneToManyCursor<ActiveRecord> newCursor = new OneToManyCursor<ActiveRecord>(db,
					field, this);
			try {
				field.set(this, newCursor);
			} catch (IllegalAccessException e) {
				throw new DatabaseException(
						"Failed to set up OneToManyCursor for field: "
								+ field.getName(), e);
			}
		}
	}

	/**
	 * Builds a <code>ContentValues</code> instance with representations of the
	 * field values of this instance.
	 * 
	 * @return The instance holding all values
	 * @throws DatabaseException
	 *             For many, possibly unforeseen reasons. See the exception for
	 *             details.
	 */
	public ContentValues buildContentValues() throws DatabaseException {
		ContentValues result = new ContentValues();
		List<ColumnDefinition> definitions = SelveVioDatabaseHelper
				.getColumnDefinitions(this);

		// Unlike save, this includes the _id definition.
		for (ColumnDefinition definition : definitions) {
			definition.insertInstanceValueIntoContentValues(this, result);
		}

		return result;
	}

	/**
	 * Called during database creation
	 * 
	 * @param db
	 *            The database which is being created
	 */
	public void onCreate(SQLiteDatabase db) {
		// Builds the CREATE TABLE statement from this class's column definitions.
		CreateTableSqlBuilder sqlBuilder = new CreateTableSqlBuilder(this);
		db.execSQL(sqlBuilder.getSql());
	}

	/**
	 * Called when the database is upgraded
	 * 
	 * @param db
	 *            The database in use
	 * @param oldVersion
	 *            The old version being upgraded
	 * @param newVersion
	 *            The new version being upgraded to
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Gets a prepared insert/update/delete SQL statement
	 * 
	 * @param db
	 *            SQLiteDatabase instance to use
	 * @param type
	 *            Can be one of: PREPARED_STATEMENT_INSERT,
	 *            PREPARED_STATEMENT_UPDATE, or PREPARED_STATEMENT_DELETE
	 * @return A SQLiteStatement instance ready for binding and execution
	 */
	public SQLiteStatement getPreparedStatement(SQLiteDatabase db, int type) {
		String tableName = getTableName();

		// The per-type map is created on first use of that statement type.
		if (mPreparedStatementsCache.get(type) == null) {
			mPreparedStatementsCache.put(type,
					new HashMap<String, SQLiteStatement>());
		}

		SQLiteStatement statement = mPreparedStatementsCache.get(type).get(
				tableName);
		if (statement == null) {
			List<ColumnDefinition> columnsList = SelveVioDatabaseHelper
					.getColumnDefinitions(this);
			Iterator<ColumnDefinition> columnsIterator = columnsList.iterator();
			// eat the _id primary key value.
			if (columnsIterator.hasNext()) {
				columnsIterator.next();
			}

			switch (type) {
			case PREPARED_STATEMENT_INSERT: {
				StringBuilder statementsColsBuilder = new StringBuilder();
				StringBuilder statementsPrepsBuilder = new StringBuilder();
				while (columnsIterator.hasNext()) {
					statementsColsBuilder.append(columnsIterator.next()
							.getName());
					statementsPrepsBuilder.append('?');
					if (columnsIterator.hasNext()) {
						statementsColsBuilder.append(',');
						statementsPrepsBuilder.append(',');
					}
				}

				// With columns _id, name, age this compiles INSERT INTO t (name,age) VALUES (?,?).
				statement = db.compileStatement("INSERT INTO " + tableName
						+ " (" + statementsColsBuilder + ") VALUES ("
						+ statementsPrepsBuilder + ")");
				break;
			}
			case PREPARED_STATEMENT_UPDATE: {
				StringBuilder statementsBuilder = new StringBuilder();
				while (columnsIterator.hasNext()) {
					statementsBuilder.append(columnsIterator.next().getName())
							.append("=?");
					if (columnsIterator.hasNext()) {
						statementsBuilder.append(',');
					}
				}

				// With the same columns this compiles UPDATE t SET name=?,age=? WHERE _id=?, with
				// the _id placeholder last.
				statement = db.compileStatement("UPDATE " + tableName + " SET "
						+ statementsBuilder + " WHERE _id=?");
				break;
			}
			case PREPARED_STATEMENT_DELETE:
				statement = db.compileStatement("DELETE FROM " + tableName
						+ " WHERE _id=?");
				break;
			default:
				// Unknown types return null and nothing is cached.
				return null;
			}

			mPreparedStatementsCache.get(type).put(tableName, statement);
		}
		return statement;
	}

	/** Closes all prepared sql statements */
	public static void closeAllPreparedStatements() {
		for (int statementType : mPreparedStatementsCache.keySet()) {
			for (SQLiteStatement statement : mPreparedStatementsCache.get(
					statementType).values()) {
				statement.close();
			}
		}

		// Clearing the map makes later calls compile new statements instead of returning closed
		// ones.
		mPreparedStatementsCache.clear();
	}
}
