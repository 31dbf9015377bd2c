package com.bririlin.appstudio.util.subscription;

import static com.bririlin.appstudio.util.subscription.SelveVioSignInTest.nextDialogMessage;
import static com.bririlin.appstudio.util.subscription.SelveVioSignInTest.reads;
import static com.bririlin.appstudio.util.subscription.SelveVioSignInTest.signIn;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;

import com.bririlin.android.AppRun;
import com.bririlin.android.BoutiqueTemplate;
import com.bririlin.android.BoutiqueTemplateVariableConstants;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.VariableConstants;
import com.bririlin.publisher.SignInServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 13: a subscriber signs in to the publisher's Dovetail service (SOAP) from the library and out again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DovetailSignInTest.App.class)
public class DovetailSignInTest {
    public static class App extends BoutiqueTemplate {
        @Override
        public VariableConstants getVariableConstants() {
            return new BoutiqueTemplateVariableConstants() {
                public boolean shouldEnableInAppPurchase() { return true; }
                public String getBillingManager() { return "test"; }
                public boolean enabledDovetail() { return true; }
            };
        }
    }

    @Rule
    public AppRun app = new AppRun();
    private final SignInServer signIn = new SignInServer(8766, "LTL");

    @After
    public void stopSignIn() {
        signIn.stop();
    }

    @Test
    public void aRegisteredSubscriberUnlocksTheCoveredIssueUntilSignOut() throws Exception {
        signIn.start();
        signIn.subscriber("nurse@example.org", "Ward?>7", "01112026");
        Activity library = app.launch();
        AppRun.waitFor(reads(library, "November 2026", "Buy"));

        assertEquals(library.getString(R.string.dovetail_incorrect_login),
                nextDialogMessage(signIn(library, "nurse@example.org", "wrong")));

        signIn(library, "nurse@example.org", "Ward?>7");
        AppRun.waitFor(reads(library, "November 2026", "Download"));
        assertEquals("Buy", AppRun.action(library, "December 2026"));

        library.findViewById(R.id.login_out).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(reads(library, "November 2026", "Buy"));
    }
}
