/*
 * Records a pending issue deletion as a DeleteIssueJob row holding the issue identifier, its path
 * and a progress state from the STATE_ constants. getOrCreateDeleteJob finds the row for an
 * identifier or inserts one at STATE_START. A job's state is changed with setIssueDeleteState and
 * stored with save, and getAll lists every stored job. Reads and writes go through the shared
 * application database and statements compiled once into static fields. Failures are logged rather
 * than thrown: getAll returns what it read so far and getOrCreateDeleteJob returns null.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DeleteIssueJob extends ActiveRecord {
	
	/**
	 *  The states of a delete issue job.
	 */
	public static final int STATE_START = 0;
	/**
	 * Codes kept in the state column; a new job starts at STATE_START.
	 */
	public static final int STATE_DB_CLEANED = 1;
	public static final int STATE_DELETING_FILES = 2;
	
	@DbColumn public String issueIdentifier;
	@DbColumn public String issuePath;
	@DbColumn public Integer state;
	
	/**
	 * Unboxes state, so the job must carry a non-null state.
	 */
	public int getIssueDeleteState() {
		return this.state;
	}
	
	public void setIssueDeleteState(int state) {
		this.state = state;
	}
	
	public static List<DeleteIssueJob> getAll() {
		List<DeleteIssueJob> jobs = new ArrayList<DeleteIssueJob>();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
			String query = "SELECT * FROM DeleteIssueJob";
			// An empty table gives an empty list; an error partway through returns the jobs read
			// before it.
			cursor = db.rawQuery(query, new String[0]);
			
			while (cursor.moveToNext()) {
				DeleteIssueJob job = new DeleteIssueJob();
				job.populateFromCursor(db, cursor);
				jobs.add(job);
			}
		} catch (Exception e) {
			Log.w("DeleteIssueJob", "Failed to getAll.", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return jobs;
	}
	
	public static DeleteIssueJob getOrCreateDeleteJob(String issueIdentifier, String issuePath) {
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		
		DeleteIssueJob job = null;
		Cursor cursor = null;
		
		try {
			job = new DeleteIssueJob();
			// Only the first row for an identifier is used, even if more exist.
			String query = "SELECT * FROM DeleteIssueJob WHERE issueIdentifier=? LIMIT 1 ";
			cursor = db.rawQuery(query, new String[]{issueIdentifier});
			
			if (cursor.moveToNext()) {
				job.populateFromCursor(db, cursor);
			} else {
				// No row yet: a new job is inserted at STATE_START so that the next call finds it.
				job.issueIdentifier = issueIdentifier;
				job.issuePath = issuePath;
				job.state = STATE_START;
				job.save(db);
			}
		} catch (Throwable e) {
			Log.w("DeleteIssueJob", "Failed to get or create a delete issue job", e);
			// Any failure, including a failed insert, gives the caller null rather than a
			// half-built job.
			job = null;
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return job;
	}
	
	/**
	 * Saves this job, inserting or updating as needed
	 * @return the record id
	 * @throws DatabaseException
	 */
	public Long save(SQLiteDatabase db) throws DatabaseException {
		// Choose based on either insert or update
		SQLiteStatement statement;
		if (_id == null) {
			statement = getInsertStatement(db);
		} else {
			statement = getUpdateStatement(db);
		}
		// The statement is shared by all jobs, so the previous job's values are cleared first.
		statement.clearBindings();
		// Collect up all bind params
		DbHelper.bindString(statement, 1, issueIdentifier);
		DbHelper.bindString(statement, 2, issuePath);
		DbHelper.bindInteger(statement, 3, state);
		
		// Bind ID field if updating otherwise execute insert and receive ID
		if (_id != null) {
			// Position 4 is the WHERE _id=? of the update statement.
			DbHelper.bindLong(statement, 4, _id);
			statement.execute();
		} else {
			_id = statement.executeInsert();
		}
		
		// Return ID back
		return _id;
	}
	
	/**
	 * Populates the delete issue job from database cursor
	 * @param db
	 * @param cursor
	 * @throws DatabaseException
	 */
	public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
		// Columns are read by name, so the cursor must include all four, as SELECT * does.
		_id = DbHelper.longFromCursor(cursor, "_id");
		issueIdentifier = DbHelper.stringFromCursor(cursor, "issueIdentifier");
		issuePath = DbHelper.stringFromCursor(cursor, "issuePath");
		state = DbHelper.integerFromCursor(cursor, "state");
	}
	
	// Define general insert query for this table
	public static SQLiteStatement insertStatement;
	/**
	 * Compiled once on the first call and reused afterwards, whatever database is passed later.
	 */
	public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
		if (insertStatement == null) {
			String query = "INSERT INTO DeleteIssueJob ("
							+ "issueIdentifier, issuePath, state"
							+ ") VALUES (?,?,?)";
			insertStatement = db.compileStatement(query);
		}
		return insertStatement;
	}
	
	// Define general update query for this table
	public static SQLiteStatement updateStatement;
	public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
		if (updateStatement == null) {
			String query = "UPDATE DeleteIssueJob SET "
							+ "issueIdentifier=?, issuePath=?, state=? WHERE _id=?";
			updateStatement = db.compileStatement(query);
		}
		return updateStatement;
	}
}
