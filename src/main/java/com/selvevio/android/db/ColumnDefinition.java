/*
 * Describes one table column bound to a public field of an ActiveRecord subclass and converts that
 * field's value into SQLite forms. The constructors read the DbColumn annotation and the field's
 * Java type to set the column name, DataType, foreign table and key flags. After that, every value
 * method switches on the DataType. Values are read by reflection through DatabaseUtils.getObject
 * and then bound to an SQLiteStatement, put into ContentValues, or rendered as an AND-joined WHERE
 * condition. The same definition also emits its CREATE TABLE column fragment and, for foreign
 * keys, its constraint clause.
 */
package com.selvevio.android.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Date;

class ColumnDefinition implements Comparable<ColumnDefinition> {
	
	private static final String TAG = "ColumnDefinition";
	
	Field field;
	String fieldName;
	/**
	 * Column name used in SQL and ContentValues; DatabaseUtils.getColumnNameFromField returns the
	 * field name unchanged, so it equals fieldName unless setName changes it.
	 */
	String name;
	DataType type;
	/**
	 * Referenced table for a foreign key column; it stays null for every other type, and then
	 * appendForeignKeyConstraintFragment emits nothing.
	 */
	String foreignTableName;
	FieldValueWriter writer;
	boolean isPrimaryKey = false;
	boolean cascadeDelete = false;
	boolean cascadeSetNull = false;
	
	/**
	 * Leaves every field null or false until the package setters below fill them in.
	 */
	ColumnDefinition() {}
	
	public ColumnDefinition(DbColumn column, Field field) {
		initialize(column, field);
	}
	
	/**
	 * Throws IllegalArgumentException before any state is set when the field has no DbColumn
	 * annotation.
	 */
	ColumnDefinition(Field field) {
		Annotation annotation = field.getAnnotation(DbColumn.class);
		if(annotation == null || !(annotation instanceof DbColumn)) {
			throw new IllegalArgumentException("The specified field must have a DbColumn annotation.");
		}
		DbColumn column = (DbColumn)annotation;
		initialize(column, field);
	}

	
	public boolean isPrimaryKey() {
		return isPrimaryKey;
	}
	
	private void initialize(DbColumn column, Field field) {
		this.field = field;
		fieldName = field.getName();
		name = DatabaseUtils.getColumnNameFromField(field);
		// The type is chosen by the field's fully qualified class name, so a field holding a
		// record class matches no listed name and becomes FOREIGN_KEY.
		String javaTypeName = field.getType().getName();
		type = DataType.getTypeForJavaType(javaTypeName);
		if(type == DataType.FOREIGN_KEY) {
			foreignTableName = getForeignKeyTableName(field);
		}
		isPrimaryKey = column.primaryKey();
		cascadeDelete = column.cascadeDelete();
		cascadeSetNull = column.cascadeSetNull();
	}
	
	/**
	 * Derives the referenced table from the field's class and rewraps any failure as
	 * IllegalArgumentException naming the field.
	 */
	private String getForeignKeyTableName(Field field) {
		Class<?> cls = field.getType();
		try {
			return DatabaseUtils.getTableName(cls);
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to get table name for foreign key field: " + field.getName(), e);
		}
	}
	
	boolean isActiveRecord(Class<?> referenceClass) {
		boolean result = ActiveRecord.class.isAssignableFrom(referenceClass);
		if(!result) {
			Class<?> superClass = referenceClass.getSuperclass();
			if(null != superClass) {
				result = isActiveRecord(superClass);
			}
		}
		return result;
	}

	/**
	 * Reads this column's value from record and binds it at columnNumber, which SQLiteStatement
	 * counts from 1; each DbHelper bind call binds NULL for a null value, so an unset field still
	 * fills its placeholder.
	 */
	public void insertInstanceValueIntoPreparedStatement(ActiveRecord record, SQLiteStatement statement, int columnNumber) throws DatabaseException {
		try {
			switch(type) {
			case INTEGER:
				Integer intValue = (Integer)DatabaseUtils.getObject(record, fieldName);
				DbHelper.bindInteger(statement, columnNumber, intValue);
				break;
			case DOUBLE:
				Double doubleValue = (Double)DatabaseUtils.getObject(record, fieldName);
				DbHelper.bindDouble(statement, columnNumber, doubleValue);
				break;
			case DATE:
				java.util.Date date = (java.util.Date)DatabaseUtils.getObject(record, fieldName);
				DbHelper.bindDate(statement, columnNumber, date);
				break;
			case LONG:
				Long longValue = (Long)DatabaseUtils.getObject(record, fieldName);
				DbHelper.bindLong(statement, columnNumber, longValue);
				break;
			case SHORT:
				Short shortValue = (Short)DatabaseUtils.getObject(record, fieldName);
				DbHelper.bindShort(statement, columnNumber, shortValue);
				break;
			case FLOAT:
				Float floatValue = (Float)DatabaseUtils.getObject(record, fieldName);
				DbHelper.bindFloat(statement, columnNumber, floatValue);
				break;
			case STRING:
				String stringValue = (String)DatabaseUtils.getObject(record, fieldName);
				DbHelper.bindString(statement, columnNumber, stringValue);
				break;
			case BOOLEAN:
				Boolean booleanValue = (Boolean)DatabaseUtils.getObject(record, fieldName);
				DbHelper.bindBoolean(statement, columnNumber, booleanValue);
				break;
			case FOREIGN_KEY:
				ActiveRecord foreignObject = (ActiveRecord)DatabaseUtils.getObject(record, fieldName);
				DbHelper.bindActiveRecord(statement, columnNumber, foreignObject);
				break;
			}
		} catch(IllegalAccessException iae) {
			String msg = "DbColumn fields must be publicly accessible.";
			throw new DatabaseException(msg, iae);
		} catch(NullPointerException npe) {
			Log.i(TAG, "Value not found for field " + fieldName);
		}
		
	}
	
	/**
	 * Values are keyed by column name, not field name. Nulls are put explicitly, so the column is
	 * written as NULL instead of being left out.
	 */
	public void insertInstanceValueIntoContentValues(ActiveRecord record, ContentValues values) throws DatabaseException {
		try {
			switch(type) {
			case INTEGER:
				Integer intValue = (Integer)DatabaseUtils.getObject(record, fieldName);
				values.put(name, intValue);
				break;
			case DOUBLE:
				Double doubleValue = (Double)DatabaseUtils.getObject(record, fieldName);
				values.put(name, doubleValue);
				break;
			case DATE:
				java.util.Date date = (java.util.Date)DatabaseUtils.getObject(record, fieldName);
				// Dates are stored as epoch milliseconds, e.g. a Date one second past the epoch is
				// stored as 1000.
				if(null != date) {
					Long dateValue = date.getTime();
					values.put(name, dateValue);
				} else {
					values.put(name, (Long)null);
				}
				break;
			case LONG:
				Long longValue = (Long)DatabaseUtils.getObject(record, fieldName);
				values.put(name, longValue);
				break;
			case SHORT:
				Short shortValue = (Short)DatabaseUtils.getObject(record, fieldName);
				values.put(name, shortValue);
				break;
			case FLOAT:
				Float floatValue = (Float)DatabaseUtils.getObject(record, fieldName);
				values.put(name, floatValue);
				break;
			case STRING:
				String stringValue = (String)DatabaseUtils.getObject(record, fieldName);
				values.put(name, stringValue);
				break;
			case BOOLEAN:
				Boolean booleanValue = (Boolean)DatabaseUtils.getObject(record, fieldName);
				values.put(name, booleanValue);
				break;
			case FOREIGN_KEY:
				ActiveRecord foreignObject = (ActiveRecord)DatabaseUtils.getObject(record, fieldName);
				// A foreign record is stored by its getId(); a missing record puts NULL.
				if(null != foreignObject) {
					Long foreignKeyValue = foreignObject.getId();
					values.put(name, foreignKeyValue);
				} else {
					values.put(name, (Long)null);
				}
				break;
			}
		} catch(IllegalAccessException iae) {
			String msg = "DbColumn fields must be publicly accessible.";
			throw new DatabaseException(msg, iae);
		} catch(NullPointerException npe) {
			Log.i(TAG, "Value not found for field " + fieldName);
		}
	}
	
	/**
	 * Appends an equality test for this column, prefixed with ' AND ' once builder holds text. A
	 * null value adds 'name IS NULL' only when withIsNull is true and otherwise adds nothing.
	 * Dates compare as millisecond strings, foreign keys as the referenced id, booleans as 1 or 0,
	 * and strings as escaped literals.
	 */
	public void appendWhereClauseInstanceValueIntoBuilder(ActiveRecord record, StringBuilder builder, boolean withIsNull) throws DatabaseException {
		try {
			switch(type) {
				case INTEGER:
				case DOUBLE:
				case LONG:
				case SHORT:
				case FLOAT:
					appendNonStringWhereClause(record, builder, withIsNull);
				break;
				case DATE:
					String dateAsString = null;
					java.util.Date date = (java.util.Date)DatabaseUtils.getObject(record, fieldName);
					if(null != date) {
						Long dateValue = date.getTime();
						dateAsString = dateValue.toString();
					}
					appendNonStringWhereClause(builder, withIsNull, dateAsString);
				break;
				case BOOLEAN:
					appendBooleanWhereClause(record, builder, withIsNull);
					break;
				case FOREIGN_KEY:
					String foreignKeyAsString = null;
					ActiveRecord foreignObject = (ActiveRecord)DatabaseUtils.getObject(record, fieldName);
					if(null != foreignObject) {
						Long foreignKeyValue = foreignObject.getId();
						if(foreignKeyValue != null) {
							foreignKeyAsString = foreignKeyValue.toString();
						}
					}
					appendNonStringWhereClause(builder, withIsNull, foreignKeyAsString);
					break;
				case STRING:
					appendStringWhereClause(record, builder, withIsNull);
					break;
			}
		} catch(IllegalAccessException iae) {
			String msg = "DbColumn fields must be publicly accessible.";
			throw new DatabaseException(msg, iae);
		} catch(NullPointerException npe) {
			Log.i(TAG, "Value not found for field " + fieldName);
		}
	}

	/**
	 * Android's sqlEscapeString quotes the literal and doubles inner quotes, e.g. O'Neil becomes
	 * 'O''Neil'.
	 */
	void appendStringWhereClause(ActiveRecord record,
			StringBuilder builder, boolean withIsNull) throws IllegalAccessException {
		String value = (String)DatabaseUtils.getObject(record, fieldName);
		if(null != value) {
			String escapedValue = android.database.DatabaseUtils.sqlEscapeString(value);
			appendAndStatementIfHasContent(builder);
			builder.append(name).append(" = ").append(escapedValue);
		} else if(withIsNull) {
			appendAndStatementIfHasContent(builder);
			builder.append(name).append(" IS NULL");
		}
	}
	
	/**
	 * Numbers rely on toString, e.g. an Integer 42 in column age appends age = 42.
	 */
	void appendNonStringWhereClause(ActiveRecord record,
			StringBuilder builder, boolean withIsNull) throws IllegalAccessException {
		Object value = DatabaseUtils.getObject(record, fieldName);
		String valueAsStr = null;
		if(null != value) {
			valueAsStr = value.toString();
		}
		appendNonStringWhereClause(builder, withIsNull, valueAsStr);
	}

	/**
	 * A non-null string is appended as is, so callers must pass an already formatted literal.
	 */
	private void appendNonStringWhereClause(StringBuilder builder,
			boolean withIsNull, String valueAsStr) {
		if(null != valueAsStr) {
			appendAndStatementIfHasContent(builder);
			builder.append(name).append(" = ").append(valueAsStr);
		} else if(withIsNull) {
			appendAndStatementIfHasContent(builder);
			builder.append(name).append(" IS NULL");
		}
	}
	
	/**
	 * Boolean.TRUE becomes 1 and any other non-null value becomes 0, matching
	 * DbHelper.bindBoolean.
	 */
	void appendBooleanWhereClause(ActiveRecord record,
			StringBuilder builder, boolean withIsNull) throws IllegalAccessException {
		Boolean value = (Boolean)DatabaseUtils.getObject(record, fieldName);
		String valueAsStr = null;
		if(null != value) {
			if(value == Boolean.TRUE) {
				valueAsStr = "1";
			} else {
				valueAsStr = "0";
			}
		}
		appendNonStringWhereClause(builder, withIsNull, valueAsStr);
	}
	
	/**
	 * The first condition gets no prefix; e.g. after 'age = 42', the next appends ' AND name IS
	 * NULL'.
	 */
	void appendAndStatementIfHasContent(StringBuilder builder) {
		if(builder.length() > 0) {
			builder.append(" AND ");
		}
	}
	
	
	/**
	 * Appends 'name sqliteType', e.g. 'title TEXT', plus PRIMARY KEY for the key column; nothing
	 * is added when name or type is null.
	 */
	public StringBuilder appendCreateStatementFragment(StringBuilder sql) {
		String name = getName();
		DataType type = getType();
		if(name != null && type != null) {
			sql.append(name).append(" ").append(type.sqliteType());
			// assume that there will only be one primary key per table
			if(isPrimaryKey) {
				sql.append(" PRIMARY KEY");
			}
		}
		return sql;
	}
	
	/**
	 * Emits nothing unless SelveVioDatabaseHelper.supportsForeignKeyConstraints() is true and a
	 * foreign table is set. For example, column owner referencing Customer with cascadeDelete adds
	 * ', FOREIGN KEY(owner) REFERENCES Customer(_id) ON DELETE CASCADE'. When both cascade flags
	 * are set, cascadeDelete wins.
	 */
	public StringBuilder appendForeignKeyConstraintFragment(StringBuilder sql) {
		if(SelveVioDatabaseHelper.supportsForeignKeyConstraints()) {
			if(foreignTableName != null && name != null) {
				sql.append(", FOREIGN KEY(").append(getName()).append(") REFERENCES ").append(foreignTableName).append("(_id)");
				if(cascadeDelete) {
					sql.append(" ON DELETE CASCADE");
				} else if(cascadeSetNull) {
					sql.append(" ON DELETE SET NULL");
				}
			}
		}
		return sql;
	}

	
	public String getName() {
		return name;
	}
	
	public DataType getType() {
		return type;
	}

	/**
	 * Orders columns alphabetically by name, which sets the column order in CreateTableSqlBuilder;
	 * both names must be non-null.
	 */
	public int compareTo(ColumnDefinition another) {
		return name.compareTo(another.getName());
	}

	void setName(String name) {
		this.name = name;
	}

	void setType(DataType type) {
		this.type = type;
	}

	void setForeignTableName(String foreignTableName) {
		this.foreignTableName = foreignTableName;
	}

	void setPrimaryKey(boolean isPrimaryKey) {
		this.isPrimaryKey = isPrimaryKey;
	}
	
}
