package com.bririlin.appstudio.install;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;

/**
 * One step of installing an issue (download, unzip, parse, index).
 * <p>
 * A step that ends with a String result announces it on the EventCentre as an
 * event of that name (e.g. "DOWNLOAD_COMPLETE", "UZIP_FAILED") carrying the
 * ISSUE_ID, then hands it to {@link #onIssuePostExecute}.
 */
public abstract class IssueAsyncTask<Params, Progress, Result> extends AppStudioAsyncTask<Params, Progress, Result> {

	protected Issue mIssue;

	public IssueAsyncTask(int threadPriority, int priority) {
		super(threadPriority, priority);
	}

	public void setIssue(Issue issue) {
		mIssue = issue;
	}

	/**
	 * @return true when the stored issue is already installed (has a download date)
	 */
	protected boolean issueIsInstalled() {
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		Issue stored = Issue.issueForIdentifier(db, mIssue.identifier, true);
		return stored != null && stored.isDownloaded();
	}

	protected abstract Result doIssueTaskInBackground(Params... params);

	/**
	 * Called on the main thread with the step's result.
	 */
	protected void onIssuePostExecute(Result result) {
	}

	@Override
	protected final Result doInBackground(Params... params) {
		return doIssueTaskInBackground(params);
	}

	@Override
	protected void onPostExecute(Result result) {
		if (result instanceof String) {
			Bundle messageData = new Bundle();
			messageData.putString("ISSUE_ID", mIssue.identifier);
			AppStudioCore.getEventCentre().send((String) result, messageData);
		}
		onIssuePostExecute(result);
	}
}
