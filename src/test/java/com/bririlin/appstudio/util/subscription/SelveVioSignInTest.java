/*
 * Tests sign-in to the publisher's subscription API against a local SignInServer, on a tablet
 * layout; the server starts before each test and stops after it. The helpers drive the library's
 * login/logout control and its AlertDialogs. signIn fills the email and password fields and
 * presses the positive button, and nextDialogMessage waits for a newer dialog and returns its
 * message. reads builds a poll condition on an issue's action label. signsInAndOut is shared with
 * DovetailSignInTest, which passes its own refusal text and issues.
 */
package com.bririlin.appstudio.util.subscription;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.bririlin.android.AppRun;
import com.bririlin.android.BoutiqueTemplate;
import com.bririlin.android.BoutiqueTemplateVariableConstants;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.VariableConstants;
import com.bririlin.publisher.SignInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** A subscriber signs in to the publisher's SelveVio service from the library (tablet) and out again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SelveVioSignInTest.App.class, qualifiers = "w1280dp-h800dp-mdpi")
public class SelveVioSignInTest {
    public static class App extends BoutiqueTemplate {
        @Override
        public VariableConstants getVariableConstants() {
            return new BoutiqueTemplateVariableConstants() {
                public boolean shouldEnableInAppPurchase() { return true; }
                public String getBillingManager() { return "test"; }
                public boolean enableStandardSubscription() { return true; }
                public String getSubscriptionApiUrl() { return "http://127.0.0.1:8766/subscriber-api"; }
            };
        }
    }

    @Rule
    public AppRun app = new AppRun();
    private final SignInServer signIn = new SignInServer(8766, "LTL");

    @Before
    public void startSignIn() throws Exception {
        signIn.start();
    }

    @After
    public void stopSignIn() {
        signIn.stop();
    }

    /**
     * Returns a condition for AppRun.waitFor rather than a value, so callers can poll until the
     * label for that title changes.
     */
    static Callable<Boolean> reads(final Activity library, final String title, final String action) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return action.equals(AppRun.action(library, title));
            }
        };
    }

    /**
     * The subscriber nurse@example.org signs in from the library, refused with a wrong password, then with
     * Ward?>7, and out again: the covered issue unlocks meanwhile, the other stays locked.
     */
    static void signsInAndOut(Activity library, String refused, String covered, String other) throws Exception {
        AppRun.waitFor(reads(library, covered, "Buy"));
        // A wrong password must bring up a new dialog whose message is the refusal text the caller
        // passes.
        assertEquals(refused, nextDialogMessage(signIn(library, "nurse@example.org", "wrong")));
        signIn(library, "nurse@example.org", "Ward?>7");
        AppRun.waitFor(reads(library, covered, "Download"));
        assertEquals("Buy", AppRun.action(library, other));

        // The same control signs out once signed in; its confirmation dialog must be accepted
        // before the issue locks again.
        library.findViewById(R.id.login_out).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(reads(library, covered, "Buy"));
    }

    private static AlertDialog signIn(Activity library, String email, String password) throws Exception {
        library.findViewById(R.id.login_out).performClick();
        // Relies on the click having shown the login dialog at once, since the latest dialog is
        // taken straight away.
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.email_address)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return login;
    }

    /**
     * A dialog counts only if it is a different instance from after and is showing; otherwise null
     * keeps waitFor polling.
     */
    private static String nextDialogMessage(final AlertDialog after) throws Exception {
        return AppRun.waitFor(new Callable<String>() {
            public String call() {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                return latest != after && latest.isShowing() ? org.robolectric.Shadows.shadowOf(latest).getMessage().toString() : null;
            }
        });
    }

    @Test
    public void aRegisteredSubscriberUnlocksTheCoveredIssueUntilSignOut() throws Exception {
        // Here the subscriber's third value names the December issue, which is the one the sign-in
        // must unlock.
        signIn.subscriber("nurse@example.org", "Ward?>7", "nip-2026-12");
        signsInAndOut(app.launch(), SignInServer.REFUSED, "December 2026", "November 2026");
    }
}
