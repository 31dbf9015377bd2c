/*
 * Contract for a search store: add a record for a page of an issue, delete records by page id, and
 * read records or matches for a search term from a named table, with variants that take a current
 * issue id.
 */
package com.bririlin.appstudio.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public interface SearchDatabaseHelper {

    /**
     * Key names shared with implementations, presumably for the store's columns.
     */
    public static final String KEY_ID = "KEY_ID";
    public static final String KEY_DATA = "KEY_DATA";
    public static final String ISSUE_ID = "ISSUE_ID";
    public static final String ORIENTATION = "ORIENTATION";

    long insertRecord(Context context, SQLiteDatabase db, Issue issue, Page page);

    long deleteRecordsById(String pageId);

    Cursor getRecord(String searchTableName, String[] columns);

    Cursor getRecordMatches(String searchTableName, String searchTerm, String[] columns);

    Cursor getRecordMatches(String searchTableName, String searchTerm, String[] columns, String currentIssueId);
    
    Cursor getRecordMatchesCurrentIssue(String searchTableName, String searchTerm, String currentIssueId);
    
    Cursor getRecordMatchesPastIssues(String searchTableName, String searchTerm, String currentIssueId);
}
