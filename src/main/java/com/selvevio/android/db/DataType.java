/*
 * Maps Java field types, by fully qualified class name, to the SQLite column types used in CREATE
 * TABLE.
 */
package com.selvevio.android.db;

public enum DataType {
	DATE("java.util.Date", "INTEGER"), 
	STRING("java.lang.String", "TEXT"), 
	BOOLEAN("java.lang.Boolean", "INTEGER"),
	INTEGER("java.lang.Integer", "INTEGER"),
	DOUBLE("java.lang.Double", "INTEGER"),
	LONG("java.lang.Long", "INTEGER"),
	SHORT("java.lang.Short", "SHORT"),
	FLOAT("java.lang.Float", "REAL"),
	FOREIGN_KEY(null, "INTEGER"),
	ONE_TO_MANY_CURSOR("com.selvevio.android.db.OneToManyCursor", null);

	private String javaType;
	private String sqliteType;
	
	DataType(String javaType,
			 String sqliteType) {
		this.javaType = javaType;
		this.sqliteType = sqliteType;
	}
	
	public String javaType() {
		return javaType;
	}
	
	public String sqliteType() {
		return sqliteType;
	}
	
	/**
	 * Returns the first constant whose javaType equals the name. FOREIGN_KEY has no javaType and
	 * is reached only as the fallback for any unmatched name, such as a record class.
	 */
	public static DataType getTypeForJavaType(String typeAsString) {
		DataType result = null;
		for(DataType dt : DataType.values()) {
			if(dt.javaType() != null && dt.javaType().equals(typeAsString)) {
				result = dt;
				break;
			}
		}
		if(result == null) {
			result = FOREIGN_KEY;
		}
		return result;
	}
	

}
