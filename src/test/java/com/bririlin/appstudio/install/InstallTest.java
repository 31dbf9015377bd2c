/*
 * Drives the library screen through AppRun to install an issue with its progress shown, cancel a
 * download, delete an installed issue after a long press, refresh after the config changes, fail
 * on a missing zip, and reject malformed issue JSON. Config changes are written into the
 * publication's application.json, and the app sees them on its next launch. November's zip can be
 * routed through a local server on port 8766 that forwards requests to 8765 and throttles the
 * reply, so a download stays in progress long enough to be watched or cancelled. Most checks read
 * state from the database, the app's files directory and the search index rather than from the
 * screen alone. The server is stopped after each test so the port is free for the next.
 */
package com.bririlin.appstudio.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bririlin.android.AppRun;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.install.parser.IssueJsonParser;
import com.bririlin.appstudio.util.download.DownloadManager;
import com.bririlin.appstudio.view.IssueImageView;
import com.selvevio.android.db.DatabaseException;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

/** Jobs 3 and 4: install an issue from the library (progress, cancel, update, failure) and delete it. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    @Rule
    public AppRun app = new AppRun();
    private HttpServer slow;

    @After
    public void stopSlowServer() {
        if (slow != null) {
            // A delay of 0 stops the server at once, freeing port 8766 for the next test that
            // binds it.
            slow.stop(0);
        }
    }

    private File configFile() {
        return new File(app.publication, "config/application.json");
    }

    private JSONObject config() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(configFile().toPath()), "UTF-8"));
    }

    /** Serves the changed config, newer than the one the app has. */
    private void serve(JSONObject config) throws Exception {
        Files.write(configFile().toPath(), config.toString().getBytes("UTF-8"));
        configFile().setLastModified(System.currentTimeMillis() + 60000);
    }

    /**
     * Fails with the id as the message when no issue matches.
     */
    private static JSONObject issue(JSONObject config, String id) throws Exception {
        JSONArray issues = config.getJSONArray("issues");
        for (int i = 0; i < issues.length(); i++) {
            if (id.equals(issues.getJSONObject(i).getString("id"))) {
                return issues.getJSONObject(i);
            }
        }
        throw new AssertionError(id);
    }

    /** Makes November's zip 1 MB big and serves it slowly (about 300 KB a second) from port 8766. */
    private void slowDownNovember() throws Exception {
        byte[] padding = new byte[1 << 20];
        // A fixed seed writes the same 1 MB of random bytes on every run.
        new Random(1).nextBytes(padding);
        Files.write(new File(app.publication, "config/issues/nip-2026-11/images/padding.bin").toPath(), padding);
        JSONObject config = config();
        // Only November's bundle goes through the throttling server; every other URL is unchanged.
        issue(config, "nip-2026-11").put("bundle", "http://127.0.0.1:8766/config/issues/nip-2026-11.zip");
        serve(config);
        slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 8766), 0);
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", exchange -> {
            // The full body is fetched from port 8765 first, then written in 16384-byte chunks
            // with a 50 ms pause: 16384 / 0.05 s is about 320 KB a second, so 1 MB takes roughly
            // three seconds.
            try (InputStream in = new URL("http://127.0.0.1:8765" + exchange.getRequestURI()).openStream()) {
                byte[] body = in.readAllBytes();
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                for (int i = 0; i < body.length; i += 16384) {
                    out.write(body, i, Math.min(16384, body.length - i));
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // the app hung up
            } finally {
                // The exchange is closed on every path, including when the app drops the
                // connection.
                exchange.close();
            }
        });
        slow.start();
    }

    /**
     * Returns the first column of the first row, or 0 when there is none; it reads counts and also
     * the DownloadJob status.
     */
    private static int count(String sql, String... args) {
        try (Cursor cursor = AppStudioCore.getInstance().getReadableDatabase().rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    private static int rows(String table, String issueId) {
        // Counts a table's rows whose issue column points at the Issue row with the given
        // identifier.
        return count("SELECT count(*) FROM " + table + " t JOIN Issue i ON t.issue = i._id WHERE i.identifier = ?", issueId);
    }

    private static boolean installed(String issueId) {
        // An issue counts as installed only when its row exists and has a downloadedDate.
        return count("SELECT count(*) FROM Issue WHERE identifier = ? AND downloadedDate IS NOT NULL", issueId) == 1;
    }

    private static File files(String name) {
        return new File(AppStudioCore.getInstance().getAppStudioFilesDirectory(null), name);
    }

    private static boolean searchFinds(String text, String issueId) {
        Cursor found = AppStudioCore.getInstance().getSearchDatabaseHelper()
                .getRecordMatchesCurrentIssue(text, "PORTRAIT", issueId);
        // A non-null cursor means a match; it is closed at once because only its presence matters.
        if (found != null) {
            found.close();
        }
        return found != null;
    }

    private static AlertDialog confirm(int message) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Checks that the latest dialog shows the expected message before pressing its positive
        // button.
        assertEquals(dialog.getContext().getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private void installsAnIssueWithItsProgressOnTheCover() throws Exception {
        slowDownNovember();
        final Activity library = app.launch();
        AppRun.install(library, "December 2026");
        final List<String> states = new ArrayList<>();
        // For each November event, records the install task's state only when it differs from the
        // last one recorded, so repeated progress events collapse to one entry.
        AppStudioCore.getEventCentre().registerEventListener(event -> {
            String state = String.valueOf(AppStudioCore.getInstance().getInstallManager().getIssueTaskState("nip-2026-11"));
            if ("nip-2026-11".equals(event.getStringProperty("ISSUE_ID")) && !state.equals(states.isEmpty() ? null : states.get(states.size() - 1))) {
                states.add(state);
            }
        }, "DOWNLOAD_PROGRESS", "DOWNLOAD_COMPLETE", "UZIP_COMPLETE", "PARSE_COMPLETE", "ISSUE_INSTALL_COMPLETE");

        AppRun.tapAction(library, "November 2026");
        final View cover = AppRun.cover(library, "November 2026");
        // waitFor returns the text only once the bar shows between 1 and 99, so the text is read
        // mid-download.
        String progress = AppRun.waitFor(() -> {
            TextView text = (TextView) cover.findViewById(R.id.featured_progress_text);
            int percent = ((ProgressBar) cover.findViewById(R.id.featured_progress_bar)).getProgress();
            return percent > 0 && percent < 100 ? text.getText().toString() : null;
        });
        // For example "320 KB / 1 MB".
        assertTrue(progress, progress.matches("\\d+ KB / 1 MB"));
        assertEquals("Cancel", AppRun.action(library, "November 2026"));

        AppRun.install(library, "November 2026");
        // The final "null" is String.valueOf applied to a null state once the task is gone.
        assertEquals("[NOT_STARTED, UNZIPPING, PARSING, null]", states.toString());
        assertTrue(AppRun.screen(library).contains("November 2026"));
        assertEquals(View.VISIBLE, cover.findViewById(R.id.featured_cover).getVisibility());
        assertEquals(6, rows("Page", "nip-2026-11"));
        assertEquals(3, rows("Content", "nip-2026-11"));
        assertEquals(4, count("SELECT count(*) FROM ContentTags ct JOIN Content c ON ct.content = c._id"
                + " JOIN Issue i ON c.issue = i._id WHERE i.identifier = 'nip-2026-11'"));
        assertEquals(4, count("SELECT count(*) FROM Section"));
        assertTrue(files("nip_2026_11/pages/p3.html").isFile());
        // Search matches are polled with waitFor, as they may arrive after the install is
        // reported.
        AppRun.waitFor(() -> searchFinds("Doppler", "nip-2026-11"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void phoneInstallsAnIssueWithItsProgressOnTheCover() throws Exception {
        installsAnIssueWithItsProgressOnTheCover();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void tabletInstallsAnIssueWithItsProgressOnTheCover() throws Exception {
        installsAnIssueWithItsProgressOnTheCover();
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesTheIssueUninstalled() throws Exception {
        slowDownNovember();
        final Activity library = app.launch();
        AppRun.install(library, "December 2026");
        AppRun.tapAction(library, "November 2026");
        final View cover = AppRun.cover(library, "November 2026");
        // Waiting for the bar to move makes the second tap, now on Cancel, land mid-download.
        AppRun.waitFor(() -> ((ProgressBar) cover.findViewById(R.id.featured_progress_bar)).getProgress() > 0);
        AppRun.tapAction(library, "November 2026");

        AppRun.waitFor(() -> "Download".equals(AppRun.action(library, "November 2026")));
        assertNull(AppStudioCore.getInstance().getInstallManager().getIssueTaskState("nip-2026-11"));
        assertEquals(0, count("SELECT count(*) FROM DownloadJob WHERE uri LIKE '%nip-2026-11%'"));
        assertFalse(installed("nip-2026-11"));
        // No task state, no download job, no downloaded date and no pages are left for November.
        assertEquals(0, rows("Page", "nip-2026-11"));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void longPressAndConfirmDeletesAnInstalledIssue() throws Exception {
        Activity first = app.launch();
        AppRun.install(first, "December 2026");
        AppRun.install(first, "November 2026");
        AppRun.waitFor(() -> searchFinds("Doppler", "nip-2026-11"));

        // A second launch builds a fresh library that reads the installed state, so the action
        // shows View.
        final Activity library = app.launch();
        assertEquals("View", AppRun.action(library, "November 2026"));
        AppRun.cover(library, "November 2026").findViewById(R.id.featured_container).performLongClick();
        confirm(R.string.issue_manager_confirm_delete_message);

        AppRun.waitFor(() -> "Download".equals(AppRun.action(library, "November 2026")));
        // The folder and the zip are removed after the label changes, hence the separate wait.
        AppRun.waitFor(() -> !files("nip_2026_11").exists() && !files("nip_2026_11.zip").exists());
        assertFalse(installed("nip-2026-11"));
        assertEquals(0, rows("Page", "nip-2026-11") + rows("Content", "nip-2026-11"));
        assertFalse(searchFinds("Doppler", "nip-2026-11"));
        assertTrue(installed("nip-2026-12"));
    }

    @Test
    public void theNextRefreshDeletesDroppedIssuesAndOffersAChangedOneAgain() throws Exception {
        Activity library = app.launch();
        AppRun.install(library, "December 2026");
        AppRun.install(library, "November 2026");
        final long downloaded = AppStudioCore.getInstance().getReadableDatabase()
                .compileStatement("SELECT downloadedDate FROM Issue WHERE identifier = 'nip-2026-12'").simpleQueryForLong();
        JSONObject config = config();
        // A later lastPublishedDate marks December as changed. Index 1 is removed before index 0
        // so the second removal still hits the original first entry, leaving December alone in the
        // array.
        issue(config, "nip-2026-12").put("lastPublishedDate", "2026-12-20T08:00:00Z");
        config.getJSONArray("issues").remove(1);
        config.getJSONArray("issues").remove(0);
        serve(config);

        final Activity reopened = app.launch();
        // Waits until only one Issue row is left and no DeleteIssueJob is pending.
        AppRun.waitFor(() -> count("SELECT count(*) FROM Issue") == 1 && count("SELECT count(*) FROM DeleteIssueJob") == 0);
        AppRun.waitFor(() -> !files("nip_2026_11").exists() && !files("nip_2026_11.zip").exists());
        assertFalse(AppRun.screen(reopened).contains("November 2026"));
        assertFalse(AppRun.screen(reopened).contains("October 2026"));

        IssueImageView cover = (IssueImageView) AppRun.cover(reopened, "December 2026").findViewById(R.id.featured_cover);
        assertTrue(cover.isIssueUpdated());
        AppRun.tapAction(reopened, "December 2026");
        confirm(R.string.update_text);
        // The update counts as done once December's downloadedDate is later than before and
        // isModified is 0.
        AppRun.waitFor(() -> count("SELECT count(*) FROM Issue WHERE isModified = 0 AND downloadedDate > " + downloaded) == 1);
        AppRun.install(reopened, "December 2026");
        cover = (IssueImageView) AppRun.cover(reopened, "December 2026").findViewById(R.id.featured_cover);
        assertFalse(cover.isIssueUpdated());
        assertEquals(6, rows("Page", "nip-2026-12"));
    }

    @Test
    public void aZipTheServerDoesNotHaveLeavesTheIssueUninstalled() throws Exception {
        JSONObject config = config();
        // A relative bundle path to a zip the server does not have.
        issue(config, "nip-2026-11").put("bundle", "issues/missing.zip");
        serve(config);
        final Activity library = app.launch();
        AppRun.install(library, "December 2026");
        AppRun.tapAction(library, "November 2026");

        AppRun.waitFor(() -> count("SELECT count(*) FROM DownloadJob WHERE uri LIKE '%missing.zip'") == 1);
        AppRun.waitFor(() -> "Download".equals(AppRun.action(library, "November 2026")));
        // The status column holds DownloadManager.STATUS_NOT_FOUND, read through count, which
        // returns the first column.
        assertEquals(DownloadManager.STATUS_NOT_FOUND, count("SELECT status FROM DownloadJob WHERE uri LIKE '%missing.zip'"));
        assertFalse(installed("nip-2026-11"));
        assertFalse(files("nip_2026_11").exists());
    }

    @Test
    public void theParserRefusesAnIssueJsonWithoutItsIdOrItsVariants() throws Exception {
        app.launch();
        String json = new String(Files.readAllBytes(
                new File(app.publication, "config/issues/nip-2026-11/issue.json").toPath()), "UTF-8");
        try {
            // Dropping the id line lets the parse succeed, but saving then throws
            // DatabaseException.
            new IssueJsonParser().parse(json.replace("\"id\": \"nip-2026-11\",", ""))
                    .save(AppStudioCore.getInstance().getWritableDatabase());
            fail();
        } catch (DatabaseException e) {
            assertEquals("Cannot save an Issue without an <id> element.", e.getMessage());
        }
        try {
            // Renaming "variants" makes the parse itself throw.
            new IssueJsonParser().parse(json.replace("\"variants\"", "\"pages\""));
            fail();
        } catch (JSONException e) {
            assertNotNull(e.getMessage());
        }
        // Any pages in the table must belong to December, so neither attempt left pages for
        // November.
        assertEquals(0, count("SELECT count(*) FROM Page") - rows("Page", "nip-2026-12"));
    }
}
