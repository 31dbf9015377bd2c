package com.selvevio.android.db;

/**
 * Builds the body of a WHERE clause from the values of a record: every
 * non-null column, or the named columns, where a null is matched with IS NULL.
 */
public class WhereSqlBuilder {
	private final StringBuilder sql = new StringBuilder();

	public WhereSqlBuilder(ActiveRecord record) throws DatabaseException {
		for (ColumnDefinition definition : SelveVioDatabaseHelper.getColumnDefinitions(record)) {
			if (!definition.isPrimaryKey()) {
				definition.appendWhereClauseInstanceValueIntoBuilder(record, sql, false);
			}
		}
	}

	public WhereSqlBuilder(ActiveRecord record, String... columnNames) throws DatabaseException {
		for (String columnName : columnNames) {
			ColumnDefinition definition = SelveVioDatabaseHelper.getColumnDefinitionsMap(record).get(columnName);
			if (definition == null) {
				throw new DatabaseException("No column " + columnName + " in " + record.getTableName());
			}
			definition.appendWhereClauseInstanceValueIntoBuilder(record, sql, true);
		}
	}

	public String getSql() {
		return sql.toString();
	}
}
