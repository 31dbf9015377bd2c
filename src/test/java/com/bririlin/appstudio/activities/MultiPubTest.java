/*
 * Runs the start flow at tablet size with an application subclass whose variable constants turn
 * multi-publication on. The test expects the featured screen first and clicks the publication
 * control on the December 2026 cover. It then starts the activity that click launched, checks that
 * this library lists the other issues, and opens one of them in the reader.
 */
package com.bririlin.appstudio.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.bririlin.android.AppRun;
import com.bririlin.android.BoutiqueTemplate;
import com.bririlin.android.BoutiqueTemplateVariableConstants;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.VariableConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start with multi-publication on (off in this build): the featured screen, then a publication's library. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-mdpi", application = MultiPubTest.App.class)
public class MultiPubTest {
    /**
     * Named as the application in the class's Config, so Robolectric builds it; its constants are
     * the template constants class with enableMultiPub returning true.
     */
    public static class App extends BoutiqueTemplate {
        @Override
        public VariableConstants getVariableConstants() {
            // A new constants object is built on each call.
            return new BoutiqueTemplateVariableConstants() {
                @Override
                public boolean enableMultiPub() {
                    return true;
                }
            };
        }
    }

    @Rule
    public AppRun app = new AppRun();

    @Test
    public void startsOnTheFeaturedIssuesAndOpensAPublicationsLibraryAndReader() throws Exception {
        final Activity featured = app.launch();
        assertTrue(featured instanceof FeaturedManagerActivity);
        AppRun.cover(featured, "December 2026").findViewById(R.id.featured_publication).performClick();
        // The screen text must begin with the activity name, then the publication and the issue
        // title on indented lines.
        assertTrue(AppRun.screen(featured).startsWith(
                "FeaturedManagerActivity\n  Nursing in Practice\n  December 2026\n"));
        // waitFor polls until the featured activity has recorded a started intent, and
        // AppRun.start then brings that intent up as an activity.
        final Activity library = AppRun.start(AppRun.waitFor(() -> shadowOf(featured).getNextStartedActivity()));
        assertTrue(library instanceof PublicationManagerActivity);
        AppRun.waitFor(() -> AppRun.screen(library).contains("November 2026")
                && AppRun.screen(library).contains("October 2026"));
        // Opening October 2026 from this library must land in the reader.
        assertTrue(AppRun.read(library, "October 2026") instanceof PageViewActivity);
    }
}
