package com.bririlin.appstudio.install;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.command.IssueDownloadTrackerTask;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.download.DownloadManager;

/**
 * Downloads the zip of an issue to {@code <files dir>/<issue dir>.zip} through the
 * InstallManager's {@link DownloadManager}, sending DOWNLOAD_PROGRESS events
 * while it runs. Returns "DOWNLOAD_COMPLETE", "DOWNLOAD_FAILED", or
 * "DOWNLOAD_ENDED" when the download was ended (see {@link #endDownload()})
 * or the issue is already installed.
 */
public class IssueDownloadAsyncTask extends IssueAsyncTask<Void, Void, String> {
	private static final String TAG = IssueDownloadAsyncTask.class.getSimpleName();

	/* how often the download job is checked, in ms */
	private static final int POLL_INTERVAL = 500;

	private volatile boolean mEndRequested = false;

	public IssueDownloadAsyncTask() {
		super(10, 20);
	}

	/**
	 * Ends the download at its next check: the job is removed from the
	 * DownloadManager and the task returns DOWNLOAD_ENDED.
	 */
	public void endDownload() {
		mEndRequested = true;
	}

	@Override
	protected String doIssueTaskInBackground(Void... params) {
		/* if this issue is already installed then there's nothing to download */
		if (mEndRequested || issueIsInstalled()) return "DOWNLOAD_ENDED";

		String url = getDownloadUrl();
		if (url == null) return "DOWNLOAD_FAILED";

		DownloadManager downloadManager = InstallManager.getDownloadManager();
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
				.setDestinationInExternalFilesDir(AppStudioCore.getInstance().getApplicationContext(), null,
						mIssue.identifierAsDirectoryName() + ".zip");
		long jobId = downloadManager.enqueue(request);
		if (jobId == -1) return "DOWNLOAD_FAILED";

		saveDownloadManagerId(jobId);
		try {
			return waitForDownload(downloadManager, jobId);
		} finally {
			saveDownloadManagerId(null);
		}
	}

	@Override
	protected void onIssuePostExecute(String result) {
		if ("DOWNLOAD_COMPLETE".equals(result)) {
			new IssueDownloadTrackerTask(AppStudioCore.getInstance().getApplicationContext(), mIssue).execute();
		}
	}

	/**
	 * The retina bundle when the app asks for it and the issue has one, else the issue's url.
	 */
	private String getDownloadUrl() {
		String retinaBundleUrl = mIssue.getRetinaBundleUrl();
		if (AppStudioCore.getInstance().useRetinaBundle() && retinaBundleUrl != null && retinaBundleUrl.length() > 0) {
			return retinaBundleUrl;
		}
		return mIssue.getUrl();
	}

	private String waitForDownload(DownloadManager downloadManager, long jobId) {
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(jobId);
		while (true) {
			if (mEndRequested) {
				downloadManager.remove(jobId);
				return "DOWNLOAD_ENDED";
			}
			Cursor cursor = downloadManager.query(query);
			try {
				if (!cursor.moveToFirst()) {
					/* the job was removed */
					return "DOWNLOAD_ENDED";
				}
				int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
				if (status == DownloadManager.STATUS_SUCCESSFUL) {
					return "DOWNLOAD_COMPLETE";
				} else if (status == DownloadManager.STATUS_CANCELLED) {
					return "DOWNLOAD_ENDED";
				} else if (status != DownloadManager.STATUS_RUNNING) {
					Log.w(TAG, "Download of " + mIssue.identifier + " failed with status " + status);
					return "DOWNLOAD_FAILED";
				}
				sendProgress(cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
						cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
			} finally {
				cursor.close();
			}
			try {
				Thread.sleep(POLL_INTERVAL);
			} catch (InterruptedException e) {
				mEndRequested = true;
			}
		}
	}

	/**
	 * Records on the stored issue the id of its running download job (null when none).
	 */
	private void saveDownloadManagerId(Long jobId) {
		mIssue.setDownloadManagerId(jobId);
		try {
			SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
			ContentValues values = new ContentValues();
			if (jobId == null) {
				values.putNull("downloadManagerId");
			} else {
				values.put("downloadManagerId", jobId);
			}
			db.update("Issue", values, "identifier=?", new String[] { mIssue.identifier });
		} catch (Throwable t) {
			Log.w(TAG, "Failed to save the download id of " + mIssue.identifier, t);
		}
	}

	/**
	 * Sends a message about the rate of progress
	 */
	protected void sendProgress(long bytesExpected, long bytesSoFar) {
		Bundle messageData = new Bundle();
		messageData.putLong("BYTES_EXPECTED", bytesExpected);
		messageData.putLong("BYTES_SO_FAR", bytesSoFar);
		messageData.putString("ISSUE_ID", mIssue.identifier);
		AppStudioCore.getEventCentre().send("DOWNLOAD_PROGRESS", messageData);
	}
}
