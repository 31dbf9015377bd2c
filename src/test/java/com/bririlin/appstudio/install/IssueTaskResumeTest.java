package com.bririlin.appstudio.install;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.android.AppRun;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.IssueTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The install task's stored state: an install that the app's end cut short goes on at the next start. */
@RunWith(RobolectricTestRunner.class)
public class IssueTaskResumeTest {
    @Rule
    public AppRun app = new AppRun();

    @Test
    public void anInstallCutShortByTheAppsEndGoesOnAtTheNextStart() throws Exception {
        // the database as an earlier run left it, November's download under way
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        Issue issue = new Issue();
        issue.identifier = "nip-2026-11";
        issue.title = "November 2026";
        issue.url = "http://127.0.0.1:8765/config/issues/nip-2026-11.zip";
        issue.config = ApplicationConfig.getRecord(RuntimeEnvironment.getApplication(), db);
        issue.save(db);
        IssueTask task = IssueTask.createIssueTask(issue, db);
        // Stored as DOWNLOADING, as if the app had ended in the middle of the download.
        task.setIssueTaskState(IssueTaskState.DOWNLOADING);
        task.save(db);

        // (the cover's title becomes the issue's own, so the database is read, not the cover)
        app.launch();
        // The next start picks the task up, finishes the install, and then removes the task.
        AppRun.waitFor(() -> Issue.issueForIdentifier(db, "nip-2026-11", true).isDownloaded());
        AppRun.waitFor(() -> DatabaseUtils.queryNumEntries(db, "IssueTask") == 0);
        // issue._id was set by the save above.
        assertEquals(6, DatabaseUtils.queryNumEntries(db, "Page", "issue=" + issue._id));
    }
}
