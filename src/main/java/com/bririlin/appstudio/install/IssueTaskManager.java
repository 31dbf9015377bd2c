package com.bririlin.appstudio.install;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.IssueTask;
import com.bririlin.appstudio.event.EventCentre;
import com.bririlin.appstudio.install.parser.IssueParserContext;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.issues.DeleteIssueTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Drives one issue through delete, download, unzip, parse and optional indexing, saving the state
 * before unzip and parse so execute() can resume there later.
 */
public class IssueTaskManager {
	private static final String TAG = IssueTaskManager.class.getSimpleName();

	protected Issue mIssue;
	protected IssueTask mIssueTask;
	protected Context mContext;
	/**
	 * Static, so shared by every manager: two downloads can run at once, while unzipping, parsing
	 * and indexing each handle one issue at a time.
	 */
	public static Executor sDownloadExecutor = Executors.newFixedThreadPool(2);
	public static Executor sUnzipExecutor = Executors.newSingleThreadExecutor();
	public static Executor sParseExecutor = Executors.newSingleThreadExecutor();
	public static Executor sIndexExecutor = Executors.newSingleThreadExecutor(); // using for indexing

	/* time to give GC when garbage collecting (multiplied by percentage in-use memory) */
	private static final int GC_DELAY_TIME = 50;

	private IssueParserContext mParserContext = new IssueParserContext();
	
	/**
	 * A null task is replaced by a new unsaved one bound to the issue. When the issue changed
	 * after its download, MODIFIED is saved so execute() deletes first.
	 */
	public IssueTaskManager(Context context, Issue issue, IssueTask issueTask) {
		mContext = context;
		mIssue = issue;
		mIssueTask = issueTask;
		if (mIssueTask == null) {
			mIssueTask = new IssueTask();
			mIssueTask.issue = mIssue;
		}
		
		if (isIssueModified()) {
			updateIssueTaskState(IssueTaskState.MODIFIED);
		}
	}
	
	/**
	 * True only when both dates are set and lastModified is strictly later than downloadedDate. A
	 * failed refresh is logged and the check uses whatever the issue already holds.
	 */
	public boolean isIssueModified() {
		boolean modified = false;
		try {
			mIssue.refreshIfLazy(AppStudioCore.getInstance().getReadableDatabase());
		} catch (DatabaseException e) {
			Log.e(TAG, "refresh error");
		}
		if (mIssue.lastModified == null)
			return false;
		
		long lastModifiedTime = mIssue.lastModified.getTime();
		if (mIssue.downloadedDate == null)
			return false;
		
		if (lastModifiedTime > mIssue.downloadedDate.getTime()) {
			modified = true;
		}
				
		return modified;
	}
	
	/**
	 * Call this method to start the background process of downloading,
	 * unziping, and parsing the issue. The process is dependent on the
	 * current state of the issue task. 
	 * 
	 * Once the proper task is created this call will return and 
	 * the task will be run asynchronously (i.e. in a background 
	 * thread).
	 */
	public void execute() {
		//Determine, based on the current IssueTaskState, what action to 
		// create and execute. Each successful action will then continue
		// on to the next step until the task has been completed. Because
		// each step is dependent on happening sequentially you must
		// not allow the execute method to pass through the switch statement
		// since, once complete, the end of the issue process is
		// reached.
		IssueTaskState taskState = mIssueTask.getIssueTaskState();
		// MODIFIED deletes and then downloads again. Interrupted unzip or parse steps resume where
		// they stopped; every other state, including NOT_STARTED and PARSING_COMPLETE, starts over
		// with a download.
		switch(taskState) {
			case MODIFIED:
				kickOffDelete();
				break;
			case DOWNLOAD_COMPLETE:
			case UNZIPPING:
				kickOffUnzip();
				break;
			case UNZIP_COMPLETE:
			case PARSING:
				kickOffParse();
				break;
			default:
				kickOffDownload();
				break;
		}
	}
	
	/**
	 * Failures are only logged. If the database can't be opened the state is unchanged; if only
	 * the save fails, the in-memory state has already moved.
	 */
	protected void updateIssueTaskState(IssueTaskState issueTaskState) {
		try {
			SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
			mIssueTask.setIssueTaskState(issueTaskState);
			mIssueTask.save(db);
		} catch (Throwable err) {
			Log.w(TAG, "Failed to update issue task state to " + issueTaskState);
		}
	}
	
	/**
	 * Null once deleteIssueTask has dropped a saved task.
	 */
	public IssueTaskState getIssueTaskState() {
		IssueTaskState issueTaskState = null;
		if (mIssueTask != null) {
			issueTaskState = mIssueTask.getIssueTaskState();
		}
		return issueTaskState;
	}
	
	/**
	 * Called from the background threads. When free memory is low, asks
	 * the GC to run and pauses the current thread briefly to give it time.
	 */
	private void pauseTask() {
		try {
			
			/* For low resources system we ensure that the GC has
			 * run. Low memory system can become locked up by the GC
			 * not having enough memory to run.
			 */		
			
			float totalMemory = Runtime.getRuntime().totalMemory();
			float freeMemory = Runtime.getRuntime().freeMemory();
			// This is the free fraction of the heap. Below 0.6 the thread asks for a GC and sleeps
			// (1 - ratio) * 50 ms, e.g. 0.2 free waits 40 ms.
			float memoryUsed = freeMemory / totalMemory;
			if (memoryUsed < 0.6) {
				System.gc();
				long msToWait = (long) ((1.0f - memoryUsed) * GC_DELAY_TIME);
				Log.i(TAG, "waiting for garbage collector: " + msToWait);
				Thread.sleep(msToWait);
			}
		} catch (InterruptedException ie) {
			Log.i(TAG, "GC pause interrupted");
		}
	}
	
	protected void kickOffDownload() {
		sendIssueEvent("ISSUE_INSTALL_START");	
		
		IssueDownloadAsyncTask issueDownloadAsyncTask = new IssueDownloadAsyncTask() {
			
			@Override
			protected String doIssueTaskInBackground(Void... params) {
				
				/* Give the UI thread a chance to run before we start
				 * our work */
				
				IssueTaskManager.this.pauseTask();
				
				return super.doIssueTaskInBackground(params);
			}
			
			@Override
			protected void onIssuePostExecute(String result) {
				// Results must match the strings the download task returns; any other result stops
				// the chain without a fail event.
				super.onIssuePostExecute(result);
				if ("DOWNLOAD_COMPLETE".equals(result)) {
					kickOffUnzip();
				} else if("DOWNLOAD_FAILED".equals(result)) {
					handleFailEvent();
				} else if ("DOWNLOAD_ENDED".equals(result)) {
					handleFailEvent();
				}
			}
		};
		setTaskData(issueDownloadAsyncTask);
		issueDownloadAsyncTask.executeOnExecutor(IssueTaskManager.sDownloadExecutor);
		
		// Log through google analytics
		if (mIssue.isAutoDownload()) {
			AppStudioCore.getInstance().getGATracker().trackAutoDownloadStartEvent(mIssue.identifier);
		} else {
			AppStudioCore.getInstance().getGATracker().trackManualDownloadStartEvent(mIssue.identifier);
		}
	}
	
	protected void kickOffDelete() {
		sendIssueEvent("ISSUE_INSTALL_START");
		
		// Always continues to a new download: doInBackground returns true even when the delete
		// fails, and onPostExecute ignores the result.
		final DeleteIssueTask delete = new DeleteIssueTask(false) {
			@Override
			protected void onPostExecute(Boolean result) {
				kickOffDownload();
			}
			
			@Override
			protected Boolean doInBackground(Issue...params) {
			
				Issue issue = params[0];
				
				/* get writable db */
				SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
				
				try {
					issue.deleteContentsAndPages(db);
					// With the downloaded date cleared, isIssueModified reports false for this
					// issue afterwards.
					issue.setDownloadedDate(null);
					issue.setDownloadManagerId(null);
					/* persist */
					issue.save(db);
					if (Constants.ENABLE_TABLET_SEARCH || Constants.ENABLE_PHONE_SEARCH) {
						issue.deleteSearchData();
					}
				} catch (DatabaseException dbe) {
					Log.e(TAG, "Delete failed", dbe);
				}
				
				return true;
			}
		};	
		
		delete.execute(mIssue);
	}
	
	private void kickOffUnzip() {
		// Saved before queuing so that an interrupted run resumes at unzip through execute().
		updateIssueTaskState(IssueTaskState.UNZIPPING);

		UnzipAsyncTask unzip = new UnzipAsyncTask() {
			@Override
			protected String doIssueTaskInBackground(Void... params) {
				
				/* Give the UI thread a chance to run before we start
				 * our work */
				
				IssueTaskManager.this.pauseTask();
				
				return super.doIssueTaskInBackground(params);
			}
			
			@Override
			protected void onIssuePostExecute(String result) {
				super.onIssuePostExecute(result);
				// Must match the "UZIP_COMPLETE" string returned by UnzipAsyncTask.
				if("UZIP_COMPLETE".equals(result)) {
					kickOffParse();
				} else {
					// fail
					handleFailEvent();
				}
			}
		};
		setTaskData(unzip);
		unzip.executeOnExecutor(IssueTaskManager.sUnzipExecutor);
	}
	
	protected void kickOffParse() {
		// Saved before queuing so an interrupted run resumes at parsing. The manager's one parser
		// context is handed to every parse it starts.
		updateIssueTaskState(IssueTaskState.PARSING);
		
		ParseAsyncTask parse = new ParseAsyncTask() {
			@Override
			protected String doIssueTaskInBackground(Void... params) {
				
				/* Give the UI thread a chance to run before we start
				 * our work */
				
				IssueTaskManager.this.pauseTask();
				
				return super.doIssueTaskInBackground(params);
			}
			
			@Override
			protected void onIssuePostExecute(String result) {
				super.onIssuePostExecute(result);
				if("PARSE_COMPLETE".equals(result)) {
					handleParserCompleteEvent();
				} else {
					// fail
					handleFailEvent();
				}
			}
		};
		setTaskData(parse);
		parse.setParserContext(mParserContext);
		parse.executeOnExecutor(IssueTaskManager.sParseExecutor);
	}
	
	protected void setTaskData(IssueAsyncTask task) {
		task.setIssue(mIssue);
	}

	/**
	 * The saved task is removed on failure and on completion alike, so neither leaves a resume
	 * point.
	 */
	protected void handleFailEvent() {
		deleteIssueTask();
		sendIssueEvent("ISSUE_INSTALL_ENDED");
		
		// Log through google analytics
		AppStudioCore.getInstance().getGATracker().trackDownloadFailedEvent(mIssue.getIdentifier());
	}
	
	protected void handleParserCompleteEvent() {
		deleteIssueTask();
		sendIssueEvent("ISSUE_INSTALL_COMPLETE");
		
		// Log through google analytics
		AppStudioCore.getInstance().getGATracker().trackDownloadCompleteEvent(mIssue.getIdentifier());
		
		/* after completion start indexing */
		if(Constants.ENABLE_TABLET_SEARCH || Constants.ENABLE_PHONE_SEARCH) {
			// Indexing starts only after the complete event is sent, and its outcome never raises
			// a fail event.
			IndexAsyncTask indexTask = new IndexAsyncTask() {
				@Override
				protected Void doIssueTaskInBackground(Void... params) {
					
					/* Give the UI thread a chance to run before we start
					 * our work */
					
					IssueTaskManager.this.pauseTask();
					
					return super.doIssueTaskInBackground(params);
				}
			};
			setTaskData(indexTask);
			indexTask.executeOnExecutor(IssueTaskManager.sIndexExecutor);
		}
	}
	
	/**
	 * Sends an event about an issue based on the issue task
	 * @param eventType
	 */
	private void sendIssueEvent(String eventType) {
		Bundle messageData = new Bundle();
		messageData.putString("ISSUE_ID", mIssue.identifier);
		EventCentre eventCentre = AppStudioCore.getEventCentre();
		eventCentre.send(eventType, messageData);
	}	
	
	protected void deleteIssueTask() {
		// Only a saved task is deleted and dropped; an unsaved one stays in memory. A failed
		// delete is logged and the reference is still cleared.
		if (mIssueTask._id != null) {
			try {
				SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
				mIssueTask.delete(db);
			} catch (Throwable err) {
				Log.w(TAG, "Failed to delete issue task.");
			}
			mIssueTask = null;			
		}
	}
}
