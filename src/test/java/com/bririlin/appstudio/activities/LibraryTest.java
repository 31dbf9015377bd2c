/*
 * Drives the library screen through AppRun: each test launches the app and polls the rendered
 * screen text with shows until every expected string appears. The start check runs once at phone
 * size and once at tablet size through a shared private method. The refresh test rewrites the
 * publisher's config file on disk, simulates a pull-down drag, and expects the new issue listed
 * beside the old ones. The last test stops the server before launch and expects only the
 * empty-library message.
 */
package com.bririlin.appstudio.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bririlin.android.AppRun;
import com.bririlin.appstudio.core.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.Callable;

/** Jobs 1 and 2: the start, and the library of issues refreshed from the publisher's config. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule
    public AppRun app = new AppRun();

    /**
     * Builds a condition for AppRun.waitFor that is true only when the activity's screen text
     * contains every given text; with no texts it is true at once.
     */
    private static Callable<Boolean> shows(final Activity activity, final String... texts) {
        return new Callable<Boolean>() {
            public Boolean call() {
                String screen = AppRun.screen(activity);
                for (String text : texts) {
                    if (!screen.contains(text)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    private void startsOnTheLibraryWithTheSampleIssues() throws Exception {
        Activity library = app.launch();
        assertTrue(library instanceof PublicationManagerActivity);
        AppRun.waitFor(shows(library, "October 2026", "November 2026", "December 2026", "Download"));
        // Prints the screen text for inspection and asserts nothing.
        System.out.println(AppRun.screen(library));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void phoneStartsOnTheLibraryWithTheSampleIssues() throws Exception {
        startsOnTheLibraryWithTheSampleIssues();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void tabletStartsOnTheLibraryWithTheSampleIssues() throws Exception {
        startsOnTheLibraryWithTheSampleIssues();
    }

    @Test
    public void pullToRefreshListsAnIssueTheConfigGained() throws Exception {
        Activity library = app.launch();
        AppRun.waitFor(shows(library, "December 2026"));

        File config = new File(app.publication, "config/application.json");
        String json = new String(Files.readAllBytes(config.toPath()), "UTF-8");
        // Inserts the new issue as the first entry of the issues array by replacing its opening,
        // so the edit takes effect only if the file holds exactly the text "issues": [ with one
        // space.
        json = json.replace("\"issues\": [", "\"issues\": [{\"id\": \"nip-2027-01\", \"title\": \"January 2027\","
                + " \"publishedDate\": \"2027-01-01T08:00:00Z\", \"isFree\": true, \"bundle\": \"issues/nip-2027-01.zip\"},");
        Files.write(config.toPath(), json.getBytes("UTF-8"));
        // Sets the file's modification time one minute ahead of now, later than any time read at
        // launch.
        Files.setLastModifiedTime(config.toPath(), FileTime.fromMillis(System.currentTimeMillis() + 60000));
        // The old list must still show before the pull, so the new title can come only from the
        // refresh.
        assertFalse(AppRun.screen(library).contains("January 2027"));

        View pullArea = library.findViewById(R.id.ptr_layout);
        long now = SystemClock.uptimeMillis();
        // A down at y 20, moves to 200 and 400, then an up at 400 over 300 ms make a 380-pixel
        // downward drag on the pull area.
        pullArea.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 20, 0));
        pullArea.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 200, 0));
        pullArea.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_MOVE, 100, 400, 0));
        pullArea.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 100, 400, 0));

        // Both titles must show, so the refresh adds the issue without dropping the earlier ones.
        AppRun.waitFor(shows(library, "January 2027", "December 2026"));
    }

    @Test
    public void anUnreachableServerLeavesTheLibraryWithItsEmptyMessage() throws Exception {
        app.stopServer();
        Activity library = app.launch();
        String empty = library.getString(R.string.library_empty);
        AppRun.waitFor(shows(library, empty));
        // None of the sample issue titles, each of which contains 2026, may appear.
        assertFalse(AppRun.screen(library).contains("2026"));
    }
}
