/*
 * Checks the app-rating prompt under an application that turns rating on. No dialog exists after
 * four launches, and the fifth launch shows one. The first test puts the prompt off, sees a new
 * one on the next launch, then rates, which starts a store intent; a later launch makes no new
 * dialog. The second test seeds the launch counter in the appRate preferences to skip ahead, then
 * declines. Even with the counter reset and the global rate flag set again, no new dialog appears.
 */
package com.bririlin.appstudio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.bririlin.android.AppRun;
import com.bririlin.android.BoutiqueTemplate;
import com.bririlin.android.BoutiqueTemplateVariableConstants;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.VariableConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** With app rating on, the fifth launch asks for a rating; its buttons rate, put off or decline. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RatingTest.App.class)
public class RatingTest {
    /**
     * The class Config sets this as the application, and only shouldEnableAppRating is changed
     * from the boutique defaults.
     */
    public static class App extends BoutiqueTemplate {
        @Override
        public VariableConstants getVariableConstants() {
            return new BoutiqueTemplateVariableConstants() {
                public boolean shouldEnableAppRating() { return true; }
            };
        }
    }

    @Rule
    public AppRun app = new AppRun();

    @Test
    public void theFifthLaunchAsksForARatingAgainWhenPutOffAndRateOpensTheStore() throws Exception {
        // Launches 1 to 4 stay below the prompt threshold, so no dialog should have been made yet.
        for (int launch = 1; launch < 5; launch++) {
            app.launch();
        }
        assertNull(ShadowDialog.getLatestDialog());
        app.launch();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.rate_later).performClick();
        assertFalse(rate.isShowing());

        app.launch();
        Dialog again = ShadowDialog.getLatestDialog();
        // A different dialog object that is showing proves that putting the prompt off brings it
        // back on the next launch.
        assertTrue(again != rate && again.isShowing());
        again.findViewById(R.id.rate_now).performClick();
        // The rate button starts a view of the app's store page through the market scheme, with
        // the package as its id.
        assertEquals("market://details?id=com.velrezo.nursinginpractice1",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        app.launch();
        // The latest dialog is still the earlier one, so rating stopped any further prompt.
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void noThanksNeverAsksAgain() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("appRate", Context.MODE_PRIVATE);
        // Seeding launch_counter at 4 in the appRate preferences makes the next launch count as
        // the fifth.
        prefs.edit().putInt("launch_counter", 4).commit();
        app.launch();
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.rate_no).performClick();
        assertFalse(rate.isShowing());

        // the app starts afresh and, by launches put off, comes to its fifth again
        Constants.RATE_APP = true;
        // The counter is reset to 4 as well, so only the stored decline can hold back the prompt.
        // assertSame then shows that no new dialog was made.
        prefs.edit().putInt("launch_counter", 4).commit();
        app.launch();
        assertSame(rate, ShadowDialog.getLatestDialog());
    }
}
