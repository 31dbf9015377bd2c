/*
 * Refreshes one publication's configuration from JSON text on an AsyncTask. The background step
 * snapshots the publication's issues and then runs an anonymous AbstractApplicationJsonParser over
 * mJson against the writable database. Back on the UI thread, a non-null result triggers a refresh
 * broadcast and the removal of issues that vanished from the JSON. For a logged-in subscription
 * account, newly appeared paid issues are also validated. A null result means parsing failed, and
 * the stored error message is broadcast instead.
 */
package com.bririlin.appstudio.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.issues.DeleteIssueTask;
import com.bririlin.appstudio.util.subscription.DovetailSubscriptionValidationTask;

import java.util.ArrayList;
import java.util.List;

public class ConfigParserTask extends AsyncTask<Void, Void, List<Issue>> {

    private static final String TAG = ConfigParserTask.class.getSimpleName();
    /**
     * Set only when parsing fails, and passed to the error broadcast.
     */
    protected String mErrorMessage;
    protected ApplicationConfig mExistingConfig;
    protected String mJson;
    protected ApplicationConfigManager mManager;
    protected Context mContext;
    /**
     * Written on the background thread before parsing and read in onPostExecute, so comparisons
     * there see the issues as they stood before the refresh.
     */
    protected List<Issue> mOriginalIssues;

    public ConfigParserTask(ApplicationConfigManager manager, ApplicationConfig existingConfig, String json) {
        mManager = manager;
        mContext = manager.getContext();
        mExistingConfig = existingConfig;
        mJson = json;
    }

    @Override
    protected List<Issue> doInBackground(Void... params) {
        List<Issue> results = null;

        AbstractApplicationJsonParser parser = createApplicationJsonParser();
        Log.i(TAG, "measure: ConfigParserTask.doInBackground() started");
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        mOriginalIssues = new ArrayList<Issue>();
        // Must precede parsing, because the parser saves the new issue data into the same
        // database.
        mOriginalIssues =  Issue.allIssuesForPublication(db,mExistingConfig);
        try {
            results = parser.parseApplicationConfigurationJson(db);
        } catch (ConfigurationException ce) {
            Log.w(TAG, "Failed to parse application config.", ce);
            mErrorMessage = ce.getMessage();
        }

        return results;
    }

    /**
     * Overridable factory; the default tokener simply wraps mJson and reuses mExistingConfig.
     */
    protected AbstractApplicationJsonParser createApplicationJsonParser() {
        AbstractApplicationJsonParser parser = new AbstractApplicationJsonParser(mExistingConfig) {

            @Override
            protected ConfigTokener getApplicationConfigurationJsonTokener() throws ConfigurationException {
                return new ConfigTokener(mJson);
            }
        };

        return parser;
    }

    @Override
    protected void onPostExecute(List<Issue> issues) {
        Log.i(TAG, "measure: ConfigParserTask.doInBackground() ended");
        Log.i(TAG, "measure: ConfigParserTask.onPostExecute() started");
        super.onPostExecute(issues);

        if (issues != null) {
            mManager.broadcastConfigRefreshed();
            deleteIssuesNotInJson(mOriginalIssues, issues);
            SharedPreferences myPrefs = mContext.getSharedPreferences("subscriptionAccount", Context.MODE_PRIVATE);
            // The "login" flag in the "subscriptionAccount" preferences decides whether new issues
            // are validated; it defaults to false.
            boolean isLogin = myPrefs.getBoolean("login", false);
            if (isLogin)
                checkNewIssuesSubscription(mOriginalIssues, issues);
        } else {
            mManager.broadcastConfigUpdateError(mErrorMessage);
        }
        Log.i(TAG, "measure: ConfigParserTask.onPostExecute() ended");
    }

    /**
     * Missing issues are found with List.contains, so the result depends on Issue.equals. They are
     * marked deleted and saved before the update broadcast, and only afterwards is a
     * DeleteIssueTask started for each one. When the constant is off, nothing is marked or
     * deleted, but the broadcast still goes out.
     */
    public void deleteIssuesNotInJson(List<Issue> originalIssues, List<Issue> currentIssues) {
        List<Issue> unpublishedIssues = new ArrayList<Issue>();
        if (Constants.ENABLE_DELETE_ISSUES_NOT_IN_JSON) {

            for (Issue preIssue : originalIssues) {
                if (!currentIssues.contains(preIssue))
                    unpublishedIssues.add(preIssue);
            }

            for (Issue issue : unpublishedIssues) {
                SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
                issue.setDeleted(true);
                try {
                    issue.save(db);
                } catch (DatabaseException e) {
                    // A failed save is only logged, and the issue still gets its DeleteIssueTask
                    // below.
                    Log.e(TAG, "save failed " + e);
                }
            }
        }
        mManager.broadcastConfigUpdated();
        if (Constants.ENABLE_DELETE_ISSUES_NOT_IN_JSON) {
            for (Issue issue : unpublishedIssues) {
                DeleteIssueTask issueDeleteManager = new DeleteIssueTask(true);
                issueDeleteManager.execute(issue);
            }
        }
    }

    /**
     * New issues are those in currentIssues that are not in originalIssues, compared by equals.
     * Free ones are skipped, and each paid one starts its own validation task with the stored
     * credentials, which are null when the keys are absent.
     */
    public void checkNewIssuesSubscription(List<Issue> originalIssues, List<Issue> currentIssues) {
        List<Issue> newIssueList = new ArrayList<Issue>();
        for (Issue issue : currentIssues) {
            if (!originalIssues.contains(issue))
                newIssueList.add(issue);
        }
        DovetailSubscriptionValidationTask validationTask;
        String dovetailEmail = mContext.getSharedPreferences("subscriptionAccount", Context.MODE_PRIVATE).getString("email", null);
        String dovetailPassword = mContext.getSharedPreferences("subscriptionAccount", Context.MODE_PRIVATE).getString("password", null);
        for (Issue issue : newIssueList) {
            if (!issue.isFree()) {
                validationTask = new DovetailSubscriptionValidationTask(mContext, issue);
                validationTask.execute(dovetailEmail, dovetailPassword);
            }
        }
    }

}
