/*
 * Checked exception for database-layer failures; it can carry a DatabaseExceptionType that tells
 * native and emulated foreign key violations apart.
 */
package com.selvevio.android.db;

public class DatabaseException extends Exception {

	/**
	 * Stays null unless a constructor taking a DatabaseExceptionType is used, so callers of
	 * getType must expect null.
	 */
	private DatabaseExceptionType type;
	
	public DatabaseException() {}
	public DatabaseException(String detailMessage) {super(detailMessage);}
	public DatabaseException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	public DatabaseException(Throwable throwable) {super(throwable);}
	
	public DatabaseException(DatabaseExceptionType type) {
		this.type = type;
	}
	public DatabaseException(String detailMessage, DatabaseExceptionType type) {
		super(detailMessage);
		this.type = type;
	}
	public DatabaseException(String detailMessage, Throwable throwable, DatabaseExceptionType type) {
		super(detailMessage, throwable);
		this.type = type;
	}
	public DatabaseException(Throwable throwable, DatabaseExceptionType type) {
		super(throwable);
		this.type = type;
	}

	public DatabaseExceptionType getType() {
		return type;
	}
	

	public enum DatabaseExceptionType {
		NATIVE_FOREIGN_KEY_CONSTRAINT_VIOLATION,
		EMULATED_FOREIGN_KEY_CONSTRAINT_VIOLATION
	}
}
