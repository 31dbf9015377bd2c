package com.bririlin.appstudio.util.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Keeps download jobs in the database and runs them on an executor until
 * they complete or are cancelled.
 */
public class DownloadManager {

    private static final String TAG = DownloadManager.class.getSimpleName();
    /**
     * Statuses are distinct powers of two. This class only ever assigns single values, never
     * combinations.
     */
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_SUCCESSFUL = 8;
    public static final int STATUS_FAILED = 16;
    public static final int STATUS_CANCELLED = 32;
    public static final int STATUS_NOT_FOUND = 64;
    public static final int STATUS_NOT_ENOUGH_SPACE = 128;
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_BYTES_DOWNLOADED_SO_FAR = "bytesSoFar";
    public static final String COLUMN_LOCAL_FILENAME = "localFilename";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_REASON = "reason";
    public static final String COLUMN_TOTAL_SIZE_BYTES = "totalSize";
    public static final String COLUMN_URI = "uri";

    /**
     * Maps a job ID to the downloader running it in this instance. An entry is the only sign that
     * a job is really alive.
     */
    private HashMap<Long, HttpJobDownloader> issueDownloaderMap = new HashMap<Long, HttpJobDownloader>();
    private Executor executor;

    /**
     * Creates a new instance of this class.
     *
     * @param executor
     *            The executor to use to perform downloads.
     */
    public DownloadManager(Executor executor) {
        this.executor = executor;
    }

    /**
     * Any job saved as RUNNING with no entry in the map is treated as killed. In a fresh instance
     * the map is empty, so every RUNNING job becomes FAILED. Issues pointing at a missing
     * downloader are unlinked.
     */
    public void cleanupKilledDownloads() {
        cleanupKilledDownloadJobs();
        cleanupIssuesWithKilledDownloadIds();
    }

    private void cleanupKilledDownloadJobs() {
        try {
            SQLiteDatabase db = AppStudioCore.getInstance()
                    .getWritableDatabase();

            DownloadJob downloadJob = new DownloadJob();
            downloadJob.status = STATUS_RUNNING;
            List<DownloadJob> results = downloadJob.selectAll(db);

            for (DownloadJob existingJob : results) {
                if (!this.issueDownloaderMap.containsKey(existingJob.getId())) {
                    existingJob.status = STATUS_FAILED;
                    existingJob.save(db);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to clean up download jobs.", ex);
        }
    }

    private void cleanupIssuesWithKilledDownloadIds() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = AppStudioCore.getInstance()
                    .getWritableDatabase();

            String query = "SELECT * FROM Issue WHERE downloadManagerId IS NOT NULL";
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                Issue issue = new Issue();
                issue.populateFromCursor(db, cursor);

                Long downloadId = issue.downloadManagerId;
                // The IS NOT NULL filter guarantees that downloadId here is never null.
                if (!this.issueDownloaderMap.containsKey(downloadId)) {
                    issue.downloadManagerId = null;
                    issue.save(db);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to clean up issue download jobs.", ex);
        } finally {
            if (cursor != null && (!cursor.isClosed())) {
                cursor.close();
            }
        }
    }

    /**
     * Enqueue the specified request.
     *
     * @param request
     *            The request to enqueue.
     * @return The ID of the download job or -1 if it cannot be created.
     */
    public long enqueue(Request request) {
        // Returns -1 only if the failure happens before the ID is read. If startDownload fails,
        // the saved ID is still returned.
        long id = -1;
        try {
            SQLiteDatabase db = AppStudioCore.getInstance()
                    .getWritableDatabase();

            Uri uri = request.uri;
            DownloadJob downloadJob = new DownloadJob();
            downloadJob.uri = uri.toString();
            downloadJob.localFilename = request.path;
            // Saved as RUNNING before the task starts. A totalSize of -1 means unknown until the
            // response reports a length.
            downloadJob.status = STATUS_RUNNING;
            downloadJob.totalSize = -1L;
            downloadJob.bytesSoFar = 0L;
            downloadJob.save(db);

            id = downloadJob.getId();

            this.startDownload(downloadJob);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to enqueue a download job for " + request.uri, ex);
        }
        return id;
    }

    private void startDownload(DownloadJob downloadJob) {
        final Long jobId = downloadJob.getId();
        HttpJobDownloader downloader = new HttpJobDownloader(downloadJob) {
            @Override
            protected void onPostExecute(Boolean downloadSuccess) {
                super.onPostExecute(downloadSuccess);
                // Drops the map entry when the task finishes. jobId is captured up front because
                // the anonymous class outlives this call.
                issueDownloaderMap.remove(jobId);
            }
        };
        // The entry is put before execution starts. This ensures it exists by the time
        // onPostExecute removes it.
        this.issueDownloaderMap.put(jobId, downloader);
        downloader.executeOnExecutor(this.executor);
    }

    /**
     * Removes the specified download jobs.
     *
     * @param ids
     *            The IDs of the jobs to remove.
     * @return The number of download jobs actually removed.
     */
    public int remove(long... ids) {
        int rowsDeleted = 0;
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        for (long id : ids) {
            rowsDeleted += this.doRemove(db, id);
        }
        return rowsDeleted;
    }

    /**
     * Removes all download jobs.
     *
     * @return The number of download jobs actually removed.
     */
    public int removeAll() {
        int rowsDeleted = 0;
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();

        // doRemove catches its own exceptions, so the loop reaches close.
        Cursor cursor = db.rawQuery("SELECT _id FROM DownloadJob", null);
        while (cursor.moveToNext()) {
            rowsDeleted += this.doRemove(db, cursor.getLong(0));
        }
        cursor.close();

        return rowsDeleted;
    }

    private int doRemove(SQLiteDatabase db, long id) {
        int rowsDeleted = 0;
        try {
            // id is a long, so the concatenated where clause can contain only a number.
            rowsDeleted += db.delete("DownloadJob", "_id = " + id, null);
            // The running downloader is cancelled only when a row was deleted. An ID with no row
            // leaves any downloader untouched.
            if (rowsDeleted > 0) {
                HttpJobDownloader downloader = this.issueDownloaderMap
                        .remove(id);
                if (downloader != null) {
                    downloader.cancel(true);
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "Failed to remove a download job.", ex);
        }
        return rowsDeleted;
    }

    /**
     * Gets the state of download jobs matching the specified query parameters.
     *
     * @param query
     *            The query parameters.
     * @return A cursor representing the data set for the query.
     */
    public Cursor query(Query query) {
        // The caller owns and must close the returned cursor. If setFilterById was never called,
        // the query matches _id = 0.
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        return db.query("DownloadJob", null, "_id = " + query.id, null, null,
                null, null);
    }

    /**
     * Gets the URI for a downloaded file.
     *
     * @param id
     *            The download job ID for a completed download.
     * @return The URI for the downloaded file or null if not found.
     */
    public Uri getUriForDownloadedFile(long id) {
        Uri uri = null;
        try {
            SQLiteDatabase db = AppStudioCore.getInstance()
                    .getReadableDatabase();

            DownloadJob downloadJob = new DownloadJob();
            downloadJob._id = id;

            List<DownloadJob> results = downloadJob.selectAll(db);
            if (results.size() > 0) {
                downloadJob = results.get(0);
                downloadJob.refreshIfLazy(db);

                // Only SUCCESSFUL jobs yield a URI. localFilename is a plain path, so the parsed
                // Uri has no scheme.
                if (downloadJob.status == DownloadManager.STATUS_SUCCESSFUL) {
                    uri = Uri.parse(downloadJob.localFilename);
                }
            }
        } catch (DatabaseException ex) {
            Log.w(TAG, "Failed to get uri for download file.", ex);
        }
        return uri;
    }

    /**
     * Represents a download request.
     */
    public static class Request {
        /**
         * enqueue reads these fields directly. path stays null unless
         * setDestinationInExternalFilesDir is called.
         */
        private Uri uri;
        private String path;

        /**
         * Creates a new instance of this class.
         *
         * @param uri
         *            The URI to download the file from.
         */
        public Request(Uri uri) {
            this.uri = uri;
        }

        /**
         * Sets the path where the file should be downloaded to.
         *
         * @param context
         *            The context.
         * @param environment
         *            The name of the environment directory.
         * @param subPath
         *            The name of the file.
         */
        public Request setDestinationInExternalFilesDir(Context context,
                                                        String environment, String subPath) {
            File dir = AppStudioCore.getInstance().getAppStudioFilesDirectory(
                    environment);
            // For example, a directory "/files/issues" and subPath "a.zip" give
            // "/files/issues/a.zip".
            this.path = dir.getAbsolutePath() + File.separator + subPath;
            return this;
        }
    }

    /**
     * A query for downloads.
     */
    public static class Query {
        private long id;

        /**
         * Sets the IDs to filter the query to return. Only the first ID is used.
         *
         * @param ids
         *            The IDs of the downloads to restrict the query to.
         */
        public Query setFilterById(long... ids) {
            // Only ids[0] is kept. An empty array throws ArrayIndexOutOfBoundsException.
            this.id = ids[0];
            return this;
        }
    }
}
