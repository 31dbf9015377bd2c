/*
 * Indexes an installed issue for search by reading the stored issue and inserting a search record
 * for each of its pages. It does this for every PageOrientation value, so each orientation's pages
 * are indexed.
 */
package com.bririlin.appstudio.install;

import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.SearchDatabaseHelper;

/**
 * Adds the text of every page of an installed issue, in both orientations,
 * to the search database.
 */
public class IndexAsyncTask extends IssueAsyncTask<Void, Void, Void> {

	public IndexAsyncTask() {
		// This is thread priority 19, the lowest Android thread priority, with a queue priority of
		// 30. Among queued tasks it runs after the download task, which has priority 20.
		super(19, 30);
	}

	@Override
	protected Void doIssueTaskInBackground(Void... params) {
		AppStudioCore appStudioCore = AppStudioCore.getInstance();
		SQLiteDatabase db = appStudioCore.getReadableDatabase();
		SearchDatabaseHelper searchDatabaseHelper = appStudioCore.getSearchDatabaseHelper();

		/* the parsed issue, as stored */
		Issue issue = Issue.issueForIdentifier(db, mIssue.identifier, true);
		// An issue missing from the database leaves nothing to index.
		if (issue == null) return null;

		for (PageOrientation orientation : PageOrientation.values()) {
			for (Page page : issue.getPagesForVariation(db, orientation)) {
				searchDatabaseHelper.insertRecord(appStudioCore.getApplicationContext(), db, issue, page);
			}
		}
		return null;
	}
}
