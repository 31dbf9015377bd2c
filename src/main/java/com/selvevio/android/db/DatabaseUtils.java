/*
 * Reflection helpers that map ActiveRecord classes to table names, find their public DbColumn,
 * foreign key and OneToManyCursor fields, and read field values by name. Lookups use
 * Class.getFields, so only public fields, inherited ones included, are seen.
 */
package com.selvevio.android.db;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class DatabaseUtils {
	
	private static final String TAG = "DatabaseUtils";

	/**
	 * Walks past every DbAugmentedTable-annotated class to its superclass, then strips the package
	 * and any enclosing class: com.example.Outer$Inner yields Inner.
	 */
	public static String getTableName(Class<?> dbTableClass) {
		if(null == dbTableClass) {
			throw new RuntimeException("Class must not be null");
		}
		
		// For augmented tables, get the superclass of the class
		// so that we can evaluate the correct name
		while(dbTableClass.getAnnotation(DbAugmentedTable.class) != null) {
			dbTableClass = dbTableClass.getSuperclass();
		}
		
		String name = dbTableClass.getName();
		String[] parts = name.split("\\.");
		name = parts[parts.length - 1];
		if(name.indexOf("$") != -1) {
			parts = name.split("\\$");
			name = parts[parts.length - 1];
		}
		return name;
	}
	
	public static String getColumnNameFromField(Field field) {
		return field.getName();
	}
	
	public static List<Field> getColumnFields(ActiveRecord ar) {
		Class<?> myClass = ar.getClass();
		return getColumnFields(myClass);
	}
	
	public static List<Field> getColumnFields(Class<?> cls) {
		List<Field> result = new ArrayList<Field>();
		Field[] fields = cls.getFields();
		for(Field f : fields) {
			DbColumn column = f.getAnnotation(DbColumn.class);
			if(column != null) {
				result.add(f);
			}
		}
		return result;
	}
	
	/**
	 * Matches by exact field type and needs no DbColumn annotation.
	 */
	public static List<Field> getOneToManyCursorFields(ActiveRecord ar) {
		List<Field> result = new ArrayList<Field>();
		Class<OneToManyCursor> myClass = OneToManyCursor.class;
		Class<?> fieldsClass = ar.getClass();
		Field[] fields = fieldsClass.getFields();
		for(Field f : fields) {
			if(myClass.equals(f.getType())) {
				result.add(f);
			}
		}
		return result;
	}
	
	
	/**
	 * Unannotated fields are never lazy; annotated ones follow DbColumn.lazy, which defaults to
	 * true.
	 */
	public static boolean shouldBeLazyLoaded(Field f) {
		boolean result = false;
		DbColumn column = f.getAnnotation(DbColumn.class);
		if(column != null) {
			result = column.lazy();
		}
		return result;
	}
	
	/**
	 * Wraps NoSuchFieldException in an unchecked RuntimeException, so a misspelled or non-public
	 * name bypasses callers' IllegalAccessException handlers.
	 */
	static Field getFieldQuietly(ActiveRecord ar, String fieldName) throws RuntimeException {
		try {
			Class<?> classToUse = ar.getClass();
			Field field = classToUse.getField(fieldName);
			return field;
		} catch (NoSuchFieldException nsfe) {
			throw new RuntimeException(nsfe);
		}
	}

	/**
	 * Unchecked cast: a wrong type appears as ClassCastException where the caller assigns the
	 * result.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getObject(ActiveRecord ar, String fieldName) throws IllegalAccessException, RuntimeException {
		Field field = getFieldQuietly(ar, fieldName);
		return (T)field.get(ar);
	}
	

	/**
	 * Needs a public no-argument constructor; any Throwable, errors included, is rethrown as
	 * DatabaseException.
	 */
	public static ActiveRecord newInstance(Class<? extends ActiveRecord> cls) throws DatabaseException {
		try {
			ActiveRecord result = cls.newInstance();
			return result;
		} catch (Throwable t) {
			throw new DatabaseException(t);
		}
	}

	public static List<Field> getForeignKeyFields(Class<?> cls) {
		List<Field> result = new ArrayList<Field>();
		Field[] fields = cls.getFields();
		for(Field f : fields) {
			DbColumn column = f.getAnnotation(DbColumn.class);
			if(column != null) {
				DataType dt = DataType.getTypeForJavaType(f.getType().getName());
				if(dt == DataType.FOREIGN_KEY) {
					result.add(f);
				}
			}
		}
		return result;
	}

	
}
