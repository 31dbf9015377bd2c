/*
 * Downloads one DownloadJob's URI to its local file as a background task, with 5-second connect
 * and read timeouts, and writes progress and the final status to the database. While bytes stream
 * to disk, a Timer saves the job every 500 ms so the stored bytesSoFar grows. If the database
 * closes, the timer stops itself and cancels the task. The outcome is recorded as a
 * DownloadManager status: successful, not enough space, not found, failed or cancelled.
 * doInBackground returns true only when the file was fully written and marked successful.
 */
package com.bririlin.appstudio.util.download;

import android.database.sqlite.SQLiteDatabase;
import android.net.http.AndroidHttpClient;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.AsyncTaskCompat;
import com.bririlin.appstudio.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;

/**
 * Executes an issue download attempt.
 */
public class HttpJobDownloader extends AsyncTaskCompat<Void, Void, Boolean> {

    private static final String TAG = HttpJobDownloader.class.getSimpleName();
    private static final int IO_BUFFER_SIZE = 32768;
    /**
     * Shared by this task's thread and the timer thread; the timer saves whatever bytesSoFar the
     * loop last set.
     */
    private DownloadJob job;

    /**
     * Creates a new instance of this class.
     *
     * @param job
     *            The job.
     */
    public HttpJobDownloader(DownloadJob job) {
        this.job = job;
    }

    /**
     * Gets the ID of the job being run.
     *
     * @return The job ID.
     */
    public Long getJobId() {
        return this.job.getId();
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        boolean downloadCompleted = false;

        String userAgentString = AppStudioCore.getInstance().getUserAgent();
        final AndroidHttpClient client = AndroidHttpClient.newInstance(userAgentString);
        final HttpGet request = new HttpGet(this.job.uri);
        client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
        client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);

        final SQLiteDatabase db = AppStudioCore.getInstance()
                .getWritableDatabase();

        // Created before the request but scheduled only after the space check passes; the outer
        // finally cancels it on every path so its thread stops.
        final Timer saveTimer = new Timer();
        final TimerTask saveJobTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // A closed database ends both the periodic save and the download, instead of
                    // failing on every tick.
                    if (db.isOpen()) {
                        job.save(db);
                    } else {
                        // db is closed: stop saving and cancel the download
                        this.cancel();
                        HttpJobDownloader.this.cancel(true);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "Failed to save job data.", t);
                }
            }
        };

        try {
            Log.i(TAG, "execute started");
            final HttpResponse response = client.execute(request);
            Log.i(TAG, "execute ended");
            final int status = response.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_OK) {
                final HttpEntity entity = response.getEntity();
                Log.i(TAG, "entity returned");
                if (entity != null) {

                    try {
                        File destFile = new File(this.job.localFilename);
                        File dir = destFile.getParentFile();
                        // The result of mkdirs is not checked, so a folder that cannot be made
                        // only shows up when the output stream is opened, which lands in the outer
                        // catch.
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        InputStream inputStream = entity.getContent();
                        // With append set to false, any file left by an earlier attempt is
                        // truncated, so each attempt starts from byte zero.
                        FileOutputStream outputStream = new FileOutputStream(
                                destFile, false);

                        // Check that there is enough free space. We want at
                        // least 3x the download size free.
                        long totalSize = entity.getContentLength();
                        long freeSpace = destFile.getFreeSpace();
                        // For example, a 100 MB body passes only with more than 300 MB free on the
                        // destination volume; otherwise the job is marked not enough space and the
                        // request is aborted.
                        if (totalSize * 3 < freeSpace) {
                            this.job.totalSize = totalSize;

                            // Save job values every half second.
                            saveTimer
                                    .scheduleAtFixedRate(saveJobTask, 0, 500);

                            long bytesSoFar = 0;
                            byte[] b = new byte[IO_BUFFER_SIZE];

                            // The loop stops early if the task is cancelled.
                            for (int n; (n = inputStream.read(b)) != -1
                                    && (!isCancelled());) {
                                outputStream.write(b, 0, n);
                                bytesSoFar += n;
                                // Only the in-memory job changes here; the timer stores it.
                                this.job.bytesSoFar = bytesSoFar;
                            }

                            // Cancel saving and flush to disc
                            saveJobTask.cancel();
                            outputStream.flush();
                            outputStream.close();

                            // Check if we were cancelled
                            if (!isCancelled()) {
                                if (db.isOpen()) {
                                    this.job.status = DownloadManager.STATUS_SUCCESSFUL;
                                    this.job.save(db);

                                    downloadCompleted = true;
                                }
                            }
                        } else {
                            if (db.isOpen()) {
                                this.job.status = DownloadManager.STATUS_NOT_ENOUGH_SPACE;
                                this.job.save(db);
                            }
                            request.abort();
                            outputStream.close();
                        }

                    } finally {
                        // On success the rest of the entity is consumed. On any other exit the
                        // status is set here: cancelled if the task was cancelled, otherwise
                        // failed unless it is already marked not enough space.
                        if (downloadCompleted) {
                            // Make sure we consume the content.
                            entity.consumeContent();
                        } else {
                            if (this.isCancelled()) {
                                request.abort();
                                this.job.status = DownloadManager.STATUS_CANCELLED;
                            } else if (this.job.status != (long) DownloadManager.STATUS_NOT_ENOUGH_SPACE) {
                                this.job.status = DownloadManager.STATUS_FAILED;
                            }
                            try {
                                if (db.isOpen()) {
                                    this.job.save(db);
                                }
                            } catch (Exception ex) {
                                Log.w(TAG, "Failed to update job status.", ex);
                            }
                        }
                    }

                }
            } else {

                // Any status other than 200, for example 206 or 500, is recorded as not found.
                this.job.status = DownloadManager.STATUS_NOT_FOUND;
                try {
                    this.job.save(db);
                } catch (Exception ex) {
                    Log.w(TAG, "Failed to update job status.", ex);
                }
                request.abort();
            }

        } catch (Throwable t) {
            // Any throwable from the request, the file or the stream, such as a timeout, marks the
            // job failed and stores its message as the reason.
            try {
                this.job.status = DownloadManager.STATUS_FAILED;
                this.job.reason = t.getMessage();
                this.job.save(db);
            } catch (Throwable tt) {
                Log.w(TAG, "Failed to set job to failed state", tt);
            }
            request.abort();

            if (!this.isCancelled()) {
                Log.e(TAG, "Error while retrieving issue data from "
                        + this.job.uri, t);
            }
        } finally {
            saveJobTask.cancel();
            saveTimer.cancel();
            client.close();
        }

        return downloadCompleted;
    }

    /**
     * Saves the job as cancelled through a fresh database handle, overwriting whatever status the
     * in-memory job last held.
     */
    @Override
    public void onCancelled() {
        super.onCancelled();
        this.job.status = DownloadManager.STATUS_CANCELLED;
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        try {
            this.job.save(db);
        } catch (Exception ex) {
            Log.w(TAG, "Failed to update job status.", ex);
        }
    }
}
