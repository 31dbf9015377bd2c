package com.selvevio.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates and upgrades the tables of the given ActiveRecord classes, and keeps
 * the column definitions and delete constraints of every registered class.
 */
public class SelveVioDatabaseHelper extends SQLiteOpenHelper {

	private static final Map<Class<?>, List<ColumnDefinition>> columnDefinitions = new HashMap<Class<?>, List<ColumnDefinition>>();
	private static final Map<Class<?>, Map<String, ColumnDefinition>> columnDefinitionMaps = new HashMap<Class<?>, Map<String, ColumnDefinition>>();
	private static final Set<Class<? extends ActiveRecord>> registeredClasses = new LinkedHashSet<Class<? extends ActiveRecord>>();
	private static final Map<String, List<Constraint>> deleteConstraints = new HashMap<String, List<Constraint>>();

	private final Class<? extends ActiveRecord>[] classes;

	public SelveVioDatabaseHelper(Context context, String name, int version,
			Class<? extends ActiveRecord>... classes) {
		super(context, name, null, version);
		this.classes = classes;
		synchronized (SelveVioDatabaseHelper.class) {
			registeredClasses.addAll(Arrays.asList(classes));
			deleteConstraints.clear();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (Class<? extends ActiveRecord> cls : classes) {
			newInstance(cls).onCreate(db);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (Class<? extends ActiveRecord> cls : classes) {
			newInstance(cls).onUpgrade(db, oldVersion, newVersion);
		}
	}

	/** The tables' FOREIGN KEY clauses cascade only where SQLite is told to enforce them. */
	@Override
	public void onOpen(SQLiteDatabase db) {
		if (supportsForeignKeyConstraints() && !db.isReadOnly()) {
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	/** Helpers of one database open it one at a time, so that only the first creates its tables. */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		synchronized (SelveVioDatabaseHelper.class) {
			return super.getWritableDatabase();
		}
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		synchronized (SelveVioDatabaseHelper.class) {
			return super.getReadableDatabase();
		}
	}

	@Override
	public synchronized void close() {
		ActiveRecord.closeAllPreparedStatements();
		super.close();
	}

	private static ActiveRecord newInstance(Class<? extends ActiveRecord> cls) {
		try {
			return DatabaseUtils.newInstance(cls);
		} catch (DatabaseException e) {
			throw new RuntimeException(e);
		}
	}

	/** The columns of the record's class, the _id primary key first, the others ordered by name. */
	public static synchronized List<ColumnDefinition> getColumnDefinitions(ActiveRecord record) {
		List<ColumnDefinition> result = columnDefinitions.get(record.getClass());
		if (result == null) {
			ColumnDefinition primaryKey = null;
			result = new ArrayList<ColumnDefinition>();
			for (Field field : DatabaseUtils.getColumnFields(record)) {
				ColumnDefinition definition = new ColumnDefinition(field);
				if (definition.isPrimaryKey()) {
					primaryKey = definition;
				} else {
					result.add(definition);
				}
			}
			Collections.sort(result);
			result.add(0, primaryKey);
			columnDefinitions.put(record.getClass(), result);
		}
		return result;
	}

	public static synchronized Map<String, ColumnDefinition> getColumnDefinitionsMap(ActiveRecord record) {
		Map<String, ColumnDefinition> result = columnDefinitionMaps.get(record.getClass());
		if (result == null) {
			result = new LinkedHashMap<String, ColumnDefinition>();
			for (ColumnDefinition definition : getColumnDefinitions(record)) {
				result.put(definition.getName(), definition);
			}
			columnDefinitionMaps.put(record.getClass(), result);
		}
		return result;
	}

	/**
	 * The cascades to apply before the record is deleted: one for each foreign
	 * key of a registered class that points at the record's table with
	 * cascadeDelete or cascadeSetNull. Null if there are none.
	 */
	public static synchronized List<Constraint> getDeleteConstraints(ActiveRecord record) {
		String tableName = record.getTableName();
		if (!deleteConstraints.containsKey(tableName)) {
			List<Constraint> result = new ArrayList<Constraint>();
			for (Class<? extends ActiveRecord> cls : registeredClasses) {
				for (Field field : DatabaseUtils.getForeignKeyFields(cls)) {
					DbColumn column = field.getAnnotation(DbColumn.class);
					if (!tableName.equals(DatabaseUtils.getTableName(field.getType()))) {
						continue;
					}
					if (column.cascadeDelete()) {
						result.add(new CascadeDeleteForeignKeyConstraint(cls, field));
					} else if (column.cascadeSetNull()) {
						result.add(new CascadeSetNullForeignKeyConstraint(cls, field));
					}
				}
			}
			deleteConstraints.put(tableName, result.isEmpty() ? null : result);
		}
		return deleteConstraints.get(tableName);
	}

	/** SQLite takes FOREIGN KEY clauses from Android 2.2 on. */
	public static boolean supportsForeignKeyConstraints() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
}
