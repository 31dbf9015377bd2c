/*
 * Deletes a downloaded issue off the UI thread, first from the database and then from storage. A
 * DeleteIssueJob is fetched or created before anything is removed, and its state is saved as the
 * work advances. The database step clears search data, bookmarks, contents and pages; with
 * completeDelete it also removes user bookmarks, notes and the issue row and sets state 1,
 * otherwise it clears the issue's download and purchase fields and calls removeDeleteIssueJob.
 * deleteContentsOnSdCard then sets state 2, deletes the issue folder and its zip, and removes the
 * job only when both are gone.
 */
package com.bririlin.appstudio.util.issues;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.DeleteIssueJob;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.FileCacheManager;
import com.bririlin.appstudio.util.Log;

import java.io.File;

public class DeleteIssueTask extends AsyncTask<Issue, Void, Boolean> {
    /**
     * False for the no-argument constructor, which keeps the issue row and only resets its
     * download data.
     */
    private boolean completeDelete = false;
    /**
     * Shared by doInBackground, updateDeleteState and removeDeleteIssueJob; while it is null, both
     * state updates and removal do nothing.
     */
    private DeleteIssueJob mDeleteIssueJob;
    private final static String TAG = "DeleteIssueTask";

    public DeleteIssueTask() {
    }

    public DeleteIssueTask(boolean completeDelete) {
        this.completeDelete = completeDelete;
    }

    @Override
    protected Boolean doInBackground(Issue... issueArray) {
        boolean isDeleted = false;

        // Only the first issue passed to execute is handled; an empty array throws
        // ArrayIndexOutOfBoundsException.
        Issue issue = issueArray[0];
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();

        try {
            issue.refreshIfLazy(db);

            String baseIssuePath = issue.baseIssuePath(AppStudioCore
                    .getAppContext());

            // The job is recorded before any deletion, keyed by issue identifier and folder path.
            this.mDeleteIssueJob = DeleteIssueJob.getOrCreateDeleteJob(
                    issue.getIdentifier(), baseIssuePath);

            if (Constants.ENABLE_TABLET_SEARCH
                    || Constants.ENABLE_PHONE_SEARCH) {
                issue.deleteSearchData();
            }

            issue.deleteBookmarks(db);

            issue.deleteContentsAndPages(db);

            if (completeDelete) {
                issue.deleteUserBookmarks(db);
                issue.deleteUserNotes(db);
                issue.delete(db);
                updateDeleteState(1);
            } else {
                // The row stays, but it no longer carries a download date, download manager id or
                // purchase method.
                issue.setDownloadedDate(null);
                issue.setDownloadManagerId(null);
                issue.setPurchaseMethod(null);
                issue.save(db);
                removeDeleteIssueJob();
            }

            // Publishes an empty progress update between the database step and the file step.
            publishProgress();
            isDeleted = deleteContentsOnSdCard(baseIssuePath);
        } catch (DatabaseException e) {
            Log.e(TAG, "Delete failed", e);
        }

        return isDeleted;
    }

    public void updateDeleteState(int state) {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        if (mDeleteIssueJob != null) {
            mDeleteIssueJob.setIssueDeleteState(state);
            try {
                mDeleteIssueJob.save(db);
            } catch (DatabaseException e) {
               Log.e(TAG, "updateDeleteState failed", e);
            }
        }
    }

    public void removeDeleteIssueJob() {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        if (mDeleteIssueJob != null) {
            try {
                mDeleteIssueJob.delete(db);
            } catch (DatabaseException e) {
                Log.e(TAG, "removeDeleteIssueJob failed", e);
            }
        }
    }

    public boolean deleteContentsOnSdCard(String baseIssuePath) {
        boolean isDeleted = true;
        // State 2 is saved before any file is touched.
        updateDeleteState(2);
        // A null or empty path deletes nothing, counts as success and removes the job.
        if (baseIssuePath != null && !"".equals(baseIssuePath)) {
            File directoryToDelete = new File(baseIssuePath);
            // The folder counts as gone if deleteRecursive succeeds or it no longer exists, so a
            // folder that is already missing still passes.
            isDeleted = FileCacheManager.deleteRecursive(directoryToDelete) || !directoryToDelete.exists();
            File zipFileToDelete = new File(baseIssuePath + ".zip");

            // Because of the short-circuit, the zip is only deleted when the folder step passed.
            // If the folder is deleted but the zip remains, the result is false and the job is
            // kept.
            if (isDeleted == true && (FileCacheManager.deleteRecursive(zipFileToDelete) == true || !zipFileToDelete.exists())) {
                isDeleted = true;
            } else {
                isDeleted = false;
            }
        }

        if (isDeleted) {
            removeDeleteIssueJob();
        }
        return isDeleted;
    }

    /**
     * Lets a caller attach an existing job so that updateDeleteState, removeDeleteIssueJob and
     * deleteContentsOnSdCard act on it without running doInBackground.
     */
    public void setCurrentDeleteIssueJob(DeleteIssueJob deleteJob ) {
        this.mDeleteIssueJob = deleteJob;
    }
}
