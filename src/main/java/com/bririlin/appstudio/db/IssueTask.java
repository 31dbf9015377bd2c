/*
 * Tracks the state of each Issue in an IssueTask row that references the issue and stores an
 * IssueTaskState code, starting at NOT_STARTED. getOrCreateIssueTask looks up the row for an issue
 * and inserts one if none is found. allIssueTasks loads every row into a map keyed by issue id.
 * Query and save errors are logged, not thrown.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.install.IssueTaskState;
import com.bririlin.appstudio.util.Log;

import java.util.HashMap;
import java.util.Map;

public class IssueTask extends ActiveRecord {
	private static final String TAG = IssueTask.class.getSimpleName();
	
	@DbColumn(cascadeDelete = true) public Issue issue;
	@DbColumn public Integer taskState = IssueTaskState.NOT_STARTED.getCode();

	public void setIssueTaskState(IssueTaskState issueTaskState) {
		this.taskState = issueTaskState.getCode();
	}
	
	/**
	 * Returns null when no code is stored.
	 */
	public IssueTaskState getIssueTaskState() {
		IssueTaskState state = null;
		if (taskState != null) {
			state = IssueTaskState.stateForCode(taskState);
		}
		
		return state;
	}
	
	private static IssueTask taskForIssue(SQLiteDatabase db, Issue issue) {
		IssueTask issueTask = null;
		Cursor cursor = null;
		
		try {
			String query = "SELECT * FROM IssueTask WHERE issue=?";
			cursor = db.rawQuery(query, new String[]{ "" + issue._id });
			// Only the first matching row is used.
			if (cursor.moveToFirst()) {
				issueTask = new IssueTask();
				issueTask.populateFromCursor(db, cursor);
			}
		} catch (Throwable t) {
			Log.w(TAG, "Failed to fetch task for issue " + issue.identifier);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return issueTask;
	}
	
	public static Map<Long, IssueTask> allIssueTasks(SQLiteDatabase db) {
		Map<Long, IssueTask> issueTasks = new HashMap<Long, IssueTask>();
		Cursor cursor = null;
		
		try {
			String query = "SELECT * FROM IssueTask";
			cursor = db.rawQuery(query, null);
			while (cursor.moveToNext()) {
				IssueTask task = new IssueTask();
				task.populateFromCursor(db, cursor);
				// Keyed by the referenced issue's _id, so a later row for the same issue replaces
				// an earlier one; an error stops the loop and the map keeps the rows read so far.
				issueTasks.put(task.issue._id, task);
			}
		} catch (Throwable t) {
			Log.w(TAG, "Failed to fetch all issue tasks.");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return issueTasks;
	}
	
	public static IssueTask createIssueTask(Issue issue, SQLiteDatabase db) {
		IssueTask issueTask = new IssueTask();
		issueTask.issue = issue;
		try {
			issueTask.save(db);
		} catch (Throwable t) {
			// The task is returned even when saving fails, so callers can get an object that has
			// no row behind it.
			Log.w(TAG, "Failed to save issue task.", t);
		}
		return issueTask;
	}
	
	public static IssueTask getOrCreateIssueTask(Issue issue, SQLiteDatabase db) {
		IssueTask issueTask = taskForIssue(db, issue);
		// A failed lookup also returns null, so it too leads to a new row being inserted.
		if (issueTask == null) {
			issueTask = createIssueTask(issue, db);
		}
		return issueTask;
	}
}
