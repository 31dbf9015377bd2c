package com.bririlin.appstudio.install;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.IssueTask;
import com.bririlin.appstudio.event.Event;
import com.bririlin.appstudio.event.EventListener;
import com.bririlin.appstudio.util.AsyncTaskCompat;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.download.DownloadManager;
import com.bririlin.appstudio.util.issues.DeleteIssueTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Installs, updates, cancels and deletes issues on request.
 * <p>
 * It listens on the EventCentre for ISSUE_INSTALL_REQUEST, ISSUE_UPDATE_REQUEST,
 * ISSUE_INSTALL_CANCEL_REQUEST and ISSUE_DELETE_REQUEST (each with an ISSUE_ID).
 * An install runs one {@link IssueTaskManager} per issue, kept here until it sends
 * ISSUE_INSTALL_COMPLETE or ISSUE_INSTALL_ENDED. The installs that were still
 * running when the app stopped are resumed when this manager is created.
 */
public class InstallManager implements EventListener {
	private static final String TAG = InstallManager.class.getSimpleName();

	private final Map<String, IssueTaskManager> mIssueTaskManagers = new ConcurrentHashMap<String, IssueTaskManager>();
	/* the step each install is running now */
	private final Map<String, IssueAsyncTask> mCurrentTasks = new ConcurrentHashMap<String, IssueAsyncTask>();
	private static final DownloadManager sDownloadManager = new DownloadManager(AsyncTaskCompat.THREAD_POOL_EXECUTOR);

	public InstallManager() {
		AppStudioCore.getEventCentre().registerEventListener(this, "ISSUE_INSTALL_REQUEST",
				"ISSUE_UPDATE_REQUEST", "ISSUE_INSTALL_CANCEL_REQUEST", "ISSUE_DELETE_REQUEST",
				"ISSUE_INSTALL_COMPLETE", "ISSUE_INSTALL_ENDED");

		/* resume on the main thread once this manager is in place */
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				resumeIssueTasks();
			}
		});
	}

	/**
	 * The DownloadManager that runs the issue downloads.
	 */
	static DownloadManager getDownloadManager() {
		return sDownloadManager;
	}

	/**
	 * @return the state of the issue's running install, or null when none is running
	 */
	public IssueTaskState getIssueTaskState(String issueId) {
		IssueTaskManager issueTaskManager = issueId != null ? mIssueTaskManagers.get(issueId) : null;
		return issueTaskManager != null ? issueTaskManager.getIssueTaskState() : null;
	}

	@Override
	public void handleEvent(Event event) {
		String issueId = event.getStringProperty("ISSUE_ID");
		if (issueId == null) {
			return;
		}
		if (event.isType("ISSUE_INSTALL_REQUEST")) {
			install(issueId, false);
		} else if (event.isType("ISSUE_UPDATE_REQUEST")) {
			install(issueId, true);
		} else if (event.isType("ISSUE_INSTALL_CANCEL_REQUEST")) {
			cancelInstall(issueId);
		} else if (event.isType("ISSUE_DELETE_REQUEST")) {
			delete(issueId);
		} else {
			/* ISSUE_INSTALL_COMPLETE or ISSUE_INSTALL_ENDED: drop the finished install */
			IssueTaskManager issueTaskManager = mIssueTaskManagers.get(issueId);
			if (issueTaskManager != null && issueTaskManager.getIssueTaskState() == null) {
				mIssueTaskManagers.remove(issueId);
				mCurrentTasks.remove(issueId);
			}
		}
	}

	/**
	 * Starts installing the issue unless it is already being installed. An update
	 * first deletes the installed content, then downloads the issue again.
	 */
	private void install(String issueId, boolean update) {
		if (getIssueTaskState(issueId) != null) {
			return;
		}
		try {
			SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
			Issue issue = Issue.issueForIdentifier(db, issueId, true);
			if (issue == null) {
				Log.w(TAG, "No issue " + issueId + " to install");
				return;
			}
			IssueTask issueTask = IssueTask.getOrCreateIssueTask(issue, db);
			if (update) {
				issueTask.setIssueTaskState(IssueTaskState.MODIFIED);
				issueTask.save(db);
			}
			startIssueTask(issue, issueTask);
		} catch (Throwable t) {
			Log.w(TAG, "Failed to start installing " + issueId, t);
		}
	}

	/**
	 * Ends the download of the issue; the install then sends ISSUE_INSTALL_ENDED.
	 * Once downloaded, an issue's install runs to its end.
	 */
	private void cancelInstall(String issueId) {
		IssueAsyncTask currentTask = mCurrentTasks.get(issueId);
		if (currentTask instanceof IssueDownloadAsyncTask) {
			((IssueDownloadAsyncTask) currentTask).endDownload();
		}
	}

	/**
	 * Deletes the issue's content, leaving it to be downloaded again.
	 */
	private void delete(String issueId) {
		if (getIssueTaskState(issueId) != null) {
			return;
		}
		SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
		final Issue issue = Issue.issueForIdentifier(db, issueId, true);
		if (issue == null) {
			return;
		}
		new DeleteIssueTask(false) {
			@Override
			protected void onPostExecute(Boolean result) {
				issue.notifySaved();
			}
		}.execute(issue);
	}

	private void startIssueTask(Issue issue, IssueTask issueTask) {
		final String issueId = issue.identifier;
		Context context = AppStudioCore.getInstance().getApplicationContext();
		IssueTaskManager issueTaskManager = new IssueTaskManager(context, issue, issueTask) {
			@Override
			protected void setTaskData(IssueAsyncTask task) {
				super.setTaskData(task);
				mCurrentTasks.put(issueId, task);
			}
		};
		mIssueTaskManagers.put(issueId, issueTaskManager);
		issueTaskManager.execute();
	}

	/**
	 * Resumes the installs stored as still running.
	 */
	private void resumeIssueTasks() {
		try {
			sDownloadManager.cleanupKilledDownloads();
			SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
			for (IssueTask issueTask : IssueTask.allIssueTasks(db).values()) {
				Issue issue = issueTask.issue;
				issue.refreshIfLazy(db);
				if (issue.identifier != null && !mIssueTaskManagers.containsKey(issue.identifier)) {
					startIssueTask(issue, issueTask);
				}
			}
		} catch (Throwable t) {
			Log.w(TAG, "Failed to resume the issue installs", t);
		}
	}
}
