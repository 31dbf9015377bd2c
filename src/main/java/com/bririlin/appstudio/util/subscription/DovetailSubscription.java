/*
 * Runs sign-in for a subscription checked by a SOAP service, plus the forgot-password and register
 * links, which open WebViewActivity on configured URLs. handleSignInAction checks connectivity and
 * input, then takes the first non-free issue in the published-date list and validates the
 * credentials against it with DovetailSubscriptionValidationTask. On success it saves the account
 * and starts the same check for every other non-free issue, so each issue that receives a 200 is
 * marked purchased. mContext must be an Activity, since dialog code casts it to check isFinishing.
 * The follow-up checks run one at a time on a single-thread executor.
 */
package com.bririlin.appstudio.util.subscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.WebViewActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Log;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DovetailSubscription implements SubscriptionInterface {

    private static final String TAG = DovetailSubscription.class.getSimpleName();

    /**
     * Shown while signing in and dismissed in the validation callback; it stays null if the
     * Activity was already finishing.
     */
    private ProgressDialog progressDialog;

    private SubscriptionManager subscriptionManager;

    private Context mContext;

    /**
     * Created on first use by getExecutor and reused after that.
     */
    private Executor executor;

    public DovetailSubscription(Context context) {
        this.mContext = context;
    }

    @Override
    public void handleSignInAction(final String email, final String password) {

        // Each helper shows its own error dialog before returning true, so this method only has to
        // return; here isCredentialsValidate returns true when a field is empty.
        if (isOffline() || isCredentialsValidate(email, password)) {
            return;
        }

        if (subscriptionManager == null) {
            subscriptionManager = AppStudioCore.getInstance().getSubscriptionManager();
        }

        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        List<Issue> issueList = Issue.allIssuesByPublishedDate(db);

        // This cast throws ClassCastException unless mContext is an Activity.
        if (!((Activity) mContext).isFinishing()) {
            progressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.signing_in),
                    false);
        }

        Issue currentIssue = null;

        // A refresh error is only logged, and the issue is still tested with isFree.
        for (Issue logicalIssue : issueList) {
            try {
                logicalIssue.refreshIfLazy(db);
            } catch (DatabaseException e) {
                Log.e(TAG, "refresh error" + e);
            }
            if (!logicalIssue.isFree()) {
                currentIssue = logicalIssue;
                break;
            }
        }

        // The issue used for sign-in is dropped from the list so the follow-up loop does not check
        // it a second time; its own task already marks it on 200.
        issueList.remove(currentIssue);

        if (currentIssue != null) {
            DovetailSubscriptionValidationTask requester =
                    new DovetailSubscriptionValidationTask(AppStudioCore.getAppContext(), currentIssue) {
                        @Override
                        protected void onPostExecute(Integer integer) {
                            super.onPostExecute(integer);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // Both 200 and 3002 count as a successful login here, but only 200
                            // also makes the task's own onPostExecute, reached through super, mark
                            // this issue purchased.
                            if (integer == 200 || integer == 3002) { //success
                                subscriptionManager.notifyLoginSuccess();
                                subscriptionManager.saveSubscriptionAccount(email, password);
                                soapRequestForIssues(issueList, email, password);
                            } else {
                                // Any other code, including the 0 that checkValidation returns
                                // when the call fails, becomes a message through getErrorMessage;
                                // 0 falls to the unknown-error text.
                                showErrorDialog(getErrorMessage(integer));
                            }
                        }
                    };

            requester.execute(email, password);
        }else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            subscriptionManager.notifyLoginSuccess();
        }
    }

    @Override
    public void handleForgotPasswordAction() {
        Intent dovetailWebView = new Intent(mContext, WebViewActivity.class);
        dovetailWebView.putExtra("com.bririlin.appstudio.activities.WebViewActivity.url",
                mContext.getString(R.string.subscription_forgot_password_url));
        mContext.startActivity(dovetailWebView);
    }

    @Override
    public void handleRegisterAction() {
        Intent dovetailWebView = new Intent(mContext, WebViewActivity.class);
        dovetailWebView.putExtra("com.bririlin.appstudio.activities.WebViewActivity.url",
                mContext.getString(R.string.subscription_register_url));
        mContext.startActivity(dovetailWebView);
    }

    @Override
    public void handleLatestIssuesAvailability() {
        if (subscriptionManager == null) {
            subscriptionManager = AppStudioCore.getInstance().getSubscriptionManager();
        }
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        // Validates every purchasable issue using the credentials stored by the last successful
        // sign-in.
        List<Issue> issues = Issue.allPurchasableIssues(db);
        soapRequestForIssues(issues, subscriptionManager.getSubscriptionEmail(),
                subscriptionManager.getSubscriptionPassword());
    }

    /**
     * Starts one validation task per non-free issue. These tasks have no callback of their own, so
     * a 200 marks the issue purchased and any other code is ignored without a dialog.
     */
    public void soapRequestForIssues(List<Issue> issues, String email, String password) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();

        for (Issue logicalIssue : issues) {
            try {
                logicalIssue.refreshIfLazy(db);
            } catch (DatabaseException e) {
                Log.e(TAG, "refresh error" + e);
            }
            if (!logicalIssue.isFree()) {
                DovetailSubscriptionValidationTask requester =
                        new DovetailSubscriptionValidationTask(AppStudioCore.getAppContext(), logicalIssue);

                requester.executeOnExecutor(getExecutor(), email, password);
            }
        }
    }

    public Executor getExecutor() {
        if (executor == null) {
            // A single thread runs the tasks in submission order, one request at a time.
            executor = Executors.newFixedThreadPool(1);
        }
        return executor;
    }

    public String getErrorMessage(int responceCode) {

        // Maps service codes to message strings; any code not listed, 0 included, gets the
        // unknown-error text.
        switch (responceCode) {

            case 3001:
                return mContext.getString(R.string.dovetail_maximum_exceeded);

            case 401:
                return mContext.getString(R.string.dovetail_incorrect_login);

            case 1003:
                return mContext.getString(R.string.dovetail_email_bad_format);

            case 1005:
                return mContext.getString(R.string.dovetail_invalid_device);

            case 500:
                return mContext.getString(R.string.dovetail_service_unavailable);

            default:
                return mContext.getString(R.string.dovetail_unknown_error);
        }
    }

    public void showErrorDialog(String message) {
        // No dialog is shown over an Activity that is finishing.
        if (!((Activity) mContext).isFinishing()) {
            new AlertDialog.Builder(mContext)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * Returns true when the email or password is an empty string; null is not treated as empty.
     */
    public boolean isCredentialsValidate(final String email, final String password) {
        boolean isValidate = false;
        if ("".equals(email) || "".equals(password)) {
            showErrorDialog(mContext.getString(R.string.empty_fields));
            isValidate = true;
        }
        return isValidate;
    }

    /**
     * Returns true after showing the no-network dialog when the app reports no connection.
     */
    public boolean isOffline() {
        boolean isOffline = false;
        if (!AppStudioCore.getInstance().isConnected()) {
            showErrorDialog(mContext.getString(R.string.no_network));
            isOffline = true;
        }
        return isOffline;
    }
}
