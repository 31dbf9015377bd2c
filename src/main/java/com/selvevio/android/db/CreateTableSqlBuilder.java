/*
 * Builds a CREATE TABLE statement from an ActiveRecord's public DbColumn fields, once, in the
 * constructor; getSql returns it. Each annotated field becomes a ColumnDefinition. The primary key
 * goes first, the rest follow sorted by name, and the foreign key constraints of non-key columns
 * close the list.
 */
package com.selvevio.android.db;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CreateTableSqlBuilder {
	private String sql;
	
	public CreateTableSqlBuilder(ActiveRecord table) {
		Field[] fields = table.getClass().getFields();
		ColumnDefinition primaryKey = null;
		List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
		for(Field f : fields) {
			Annotation annotation = f.getAnnotation(DbColumn.class);
			if(annotation != null && annotation instanceof DbColumn) {
				DbColumn column = (DbColumn)annotation;
				ColumnDefinition columnDef = new ColumnDefinition(column, f);
				// A second primaryKey field throws IllegalArgumentException, so at most one key is
				// emitted.
				if(column.primaryKey()) {
					if(primaryKey == null) {
						primaryKey = columnDef;
					} else {
						throw new IllegalArgumentException(
								"More that one primary key has been defined for table "
														   + table.getTableName());
					}
				} else {
					columns.add(columnDef);
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(table.getTableName()).append(" (");
		// Primary key comes before all other columns
		if(primaryKey != null) {
			primaryKey.appendCreateStatementFragment(sb);
		}
		// Remaining columns are ordered by name
		Collections.sort(columns);
		int i = 0;
		for(i = 0; i < columns.size(); i++) {
			// Only the very first fragment has no separator, e.g. no key and columns a and b give
			// 'a TEXT, b TEXT'.
			if(i > 0 || primaryKey != null) {
				sb.append(", ");
			}
			ColumnDefinition colDef =  columns.get(i);
			colDef.appendCreateStatementFragment(sb);

		}
		// Add foreign key constraints to the end of the sql statement
		for(ColumnDefinition colDef : columns) {
			colDef.appendForeignKeyConstraintFragment(sb);
		}

		sb.append(");");
		sql = sb.toString();
	}
	
	public String getSql() {
		return sql;
	}

}
