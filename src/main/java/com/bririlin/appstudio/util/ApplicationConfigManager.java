package com.bririlin.appstudio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.config.ConfigParserTask;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.DeleteIssueJob;
import com.bririlin.appstudio.db.GlobalConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.issues.DeleteIssueTask;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is responsible for:
 * <p/>
 * 1) Checking for updates to the application configuration from the backend service (web services).
 * 2) Launching a task to parse out the results.
 *
 * This class is also responsible for broadcasting a intent when particular states are achieved. i.e.
 *
 * 1) Application Config Refreshed.
 * 2) Application Config Updated.
 * 3) Application Config Update Failed.
 */
public class ApplicationConfigManager {

    /**
     * Sent through the event centre each time the count of pending config tasks falls back to
     * exactly zero.
     */
    public static final String CONFIGS_READY = "CONFIGS_READY";

    public static final String ACTION_APPLICATION_CONFIG_UPDATED = AppStudioCore.getIntentNamespace("intent.action.APPLICATION_CONFIG_UPDATED");
    public static final String ACTION_APPLICATION_CONFIG_UPDATE_FAILED = AppStudioCore.getIntentNamespace("intent.action.ACTION_APPLICATION_CONFIG_UPDATE_FAILED");
    public static final String EXTRA_KEY_MESSAGE_FOR_ACTION_APPLICATION_CONFIG_UPDATE_FAILED = "appstudio.intent.action.ACTION_APPLICATION_CONFIG_UPDATE_FAILED.message";

    public static final String ACTION_APPLICATION_CONFIG_REFRESHED = AppStudioCore.getIntentNamespace("intent.action.APPLICATION_CONFIG_REFRESHED");

    private static final String TAG = "ApplicationConfigManager";
    /**
     * Counts download and parse tasks still pending. Every increment needs exactly one matching
     * decrement, or CONFIGS_READY fires early or never.
     */
    protected AtomicInteger mConfigCnt = new AtomicInteger(0);
    protected Context mContext;

    /**
     * Constructor
     *
     * @param context - The application context.
     */
    public ApplicationConfigManager(Context context) {
        mContext = context;
    }

    /**
     * Get the context of this application configuration manager.
     *
     * @return - The context.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Register for update broadcasts about the condition of the application configuration.
     *
     * @param receiver - The broadcast receiver.
     */
    public void registerForApplicationConfigJsonUpdates(BroadcastReceiver receiver) {
        // The same receiver is registered three times, once per action. A single
        // unregisterReceiver call removes all three filters.
        mContext.registerReceiver(receiver, new IntentFilter(ACTION_APPLICATION_CONFIG_REFRESHED));
        mContext.registerReceiver(receiver, new IntentFilter(ACTION_APPLICATION_CONFIG_UPDATED));
        mContext.registerReceiver(receiver, new IntentFilter(ACTION_APPLICATION_CONFIG_UPDATE_FAILED));
    }

    /**
     * Un-register from receiving broadcasts about the condition of the application configuration.
     *
     * @param receiver - The receiver to be un-registered from broadcasts.
     */
    public void unRegisterForApplicationConfigJsonUpdates(BroadcastReceiver receiver) {
        // Unregistering a receiver that is not registered throws. That error is logged and
        // dropped, so callers can unregister unconditionally.
        try {
            mContext.unregisterReceiver(receiver);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to unregister broadcast receiver: " + t.getMessage());
        }
    }

    /**
     * Get the resource URI of the primary application configuration json url.
     *
     * @param context - The application context.
     *
     * @return - The resource URI string.
     */
    public String getPrimaryConfigUrl(Context context) {
        return ApplicationConfig.getDefaultConfigUrl(context);
    }

    /**
     * Get reference to the application config entity and ensure that it is up to date.
     */
    public void ensureAppConfigRecordIsUpToDate() {
        try {
            SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
            ApplicationConfig appConfig = ApplicationConfig.getRecord(mContext, db);
            appConfig.ensureAppConfigRecordIsUpToDate(mContext,db);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to ensure that app config record is up to date");
        }
    }

    /**
     * Increment the task count, until the asynchronous config task(s) are complete.
     */
    private void incrementTaskCount() {
        mConfigCnt.incrementAndGet();
    }

    /**
     * Decrement the task count, when the asynchronous config task(s) are complete.
     */
    private void decrementTaskCount() {
        int cnt = mConfigCnt.decrementAndGet();
        // Only the step down to exactly zero sends the event. A count that passes zero again later
        // sends it again.
        if (cnt == 0) {
            AppStudioCore.getEventCentre().send(CONFIGS_READY);
        }
    }

    /**
     * Check for updates to the configuration feed.
     */
    public void requestRefreshApplicationConfig() {
        // Only database errors surface here, rethrown unchecked. Network failures arrive later as
        // a status code in onPostExecute.
        try {
            SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
            ApplicationConfig appConfig = ApplicationConfig.getRecord(mContext, db);
            ConfigDownloaderTask configDownloaderTask = new ConfigDownloaderTask(appConfig);
            configDownloaderTask.execute();
        } catch (DatabaseException de) {
            throw new RuntimeException(de);
        }
    }

    /**
     * Save the new application configuration.
     *
     * @param appConfig - The application configuration entity.
     * @param newJsonBody - The json string data to be parsed.
     */
    private void parseAndSaveConfig(
        ApplicationConfig appConfig,
        String newJsonBody)
    {
        // A successful response with no body changes nothing and broadcasts nothing.
        if (newJsonBody == null) {
            Log.w(TAG, "Received an empty application configuration json body with a successful request.");
        } else {
            String oldJsonBody = appConfig.getConfigJson();

            // If the stored body is null, any new body counts as changed. An identical body skips
            // parsing and only broadcasts refreshed.
            if (!newJsonBody.equals(oldJsonBody)) {
                ConfigParserTask configParserTask = createConfigParserTask(appConfig, newJsonBody);
                configParserTask.execute();
            } else {
                broadcastConfigRefreshed();
            }
        }
    }

    /**
     * Create the config parser task.
     *
     * @param appConfig - The application configuration.
     * @param jsonBody - The json body string.
     *
     * @return The instantiated config parser task.
     */
    protected ConfigParserTask createConfigParserTask(
        ApplicationConfig appConfig,
        String jsonBody)
    {
        // The count goes up when the task is created and down in its onPostExecute. A task created
        // but never executed keeps CONFIGS_READY from firing. Overrides must keep both halves.
        incrementTaskCount();
        return new ConfigParserTask(ApplicationConfigManager.this, appConfig, jsonBody) {
            @Override
            protected void onPostExecute(List<Issue> downloadableItems) {
                super.onPostExecute(downloadableItems);
                decrementTaskCount();
            }
        };
    }

    /**
     * Broadcast that the application config was updated.
     */
    public void broadcastConfigUpdated() {
        Intent updateIntent = new Intent(ACTION_APPLICATION_CONFIG_UPDATED);
        updateIntent.putExtra("APPSTUDIO_INSTANCE_HASH", AppStudioCore.getInstance().hashCode());
        mContext.sendBroadcast(updateIntent);
    }

    /**
     * Broadcast that the application config was refreshed.
     */
    public void broadcastConfigRefreshed() {
        Intent refreshedIntent = new Intent(ACTION_APPLICATION_CONFIG_REFRESHED);
        mContext.sendBroadcast(refreshedIntent);
    }

    /**
     * Broadcast that the application config failed.
     *
     * @param errorMsg - The error message to be broadcast along with the intent.
     */
    public void broadcastConfigUpdateError(String errorMsg) {
        Intent errorIntent = new Intent(ACTION_APPLICATION_CONFIG_UPDATE_FAILED);
        errorIntent.putExtra(EXTRA_KEY_MESSAGE_FOR_ACTION_APPLICATION_CONFIG_UPDATE_FAILED, errorMsg);
        mContext.sendBroadcast(errorIntent);
    }

    /**
     * Carry out the pending delete issue jobs.
     */
    public void ensureRedundantContentRemoved() {
        List<DeleteIssueJob> list = DeleteIssueJob.getAll();
        for (DeleteIssueJob deleteIssueJob : list) {
            // A job in state 0 looks the issue up by identifier and deletes it through an
            // asynchronous task. Any other state deletes only the files at the job's stored path.
            // That deletion runs on the calling thread and is bound to this job.
            if (deleteIssueJob.getIssueDeleteState() == 0) {
                Issue issue = Issue.issueForIdentifier(AppStudioCore.getInstance().getReadableDatabase(), deleteIssueJob.issueIdentifier, true);
                DeleteIssueTask deleteTask = new DeleteIssueTask(true);
                deleteTask.execute(issue);
            } else {
                DeleteIssueTask deleteTask = new DeleteIssueTask(true);
                deleteTask.setCurrentDeleteIssueJob(deleteIssueJob);
                deleteTask.deleteContentsOnSdCard(deleteIssueJob.issuePath);
            }
        }
    }

    /**
     * Get the last viewed issue identifier.
     *
     * @param context - The application context.
     * @param db - A readable database connection.
     *
     * @return - The last viewed issue identifier.
     */
    public String getLastViewedIssueIdentifier(
        Context context,
        SQLiteDatabase db)
    {
        // Returns null when nothing is stored or the record cannot be read. Errors are logged, not
        // thrown.
        String lastViewedIssueIdentifier = null;
        try {
            GlobalConfig globalConfig = GlobalConfig.getRecord(context, db);
            lastViewedIssueIdentifier = globalConfig.getLastViewedIssueIdentifier();
        } catch (Throwable t) {
            Log.w(TAG, "Failed to get last viewed issue identifier", t);
        }

        return lastViewedIssueIdentifier;
    }

    /**
     * Save the last issue that was seen (viewed).
     *
     * @param context - The application context.
     * @param db - The database.
     * @param lastViewedIssueIdentifier - The issue identifier that was last viewed.
     */
    public void setLastViewedIssueIdentifier(
        Context context,
        SQLiteDatabase db,
        String lastViewedIssueIdentifier)
    {
        // Failures are logged and dropped, so the caller gets no sign that the value was not
        // saved.
        try {
            GlobalConfig globalConfig = GlobalConfig.getRecord(context,db);
            globalConfig.setLastViewedIssueIdentifier(lastViewedIssueIdentifier);
            globalConfig.save(db);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to save the last visited issue to the global config record", t);
        }
    }

    /**
     * Seed the initial application config record with the given url, if there is one.
     *
     * @param db - The database connection.
     * @param defaultUrl - The application configuration url.
     */
    public void seedApplicationConfig(SQLiteDatabase db, String defaultUrl) {
        try {
            // A null url seeds nothing. Seeding errors are logged rather than passed to the
            // caller.
            if (defaultUrl != null) {
                ApplicationConfig.seedInitialRecord(db, defaultUrl);
            }
        } catch (DatabaseException de) {
            Log.e(TAG, "Failed to seed the application config.", de);
        }
    }

    /**
     * The asynchronous task to download the application configuration json.
     */
    protected class ConfigDownloaderTask extends AsyncTask<Void, Void, DownloadResults<String>> {
        /**
         * Downloads the config json in the background and routes the result by HTTP status on the
         * main thread.
         */
        private ApplicationConfig config;

        public ConfigDownloaderTask(ApplicationConfig config) {
            this.config = config;
            // Counted at construction rather than at execute, so a task built but never executed
            // holds the count above zero.
            incrementTaskCount();
        }

        @Override
        protected DownloadResults<String> doInBackground(Void... nothing) {
            String resourceUrl = config.getUrl();
            Log.e(TAG, "Downloading app config from: " + resourceUrl);

            // The downloader is given the stored config's last-modified date. A 304 reply is
            // handled below as "unchanged".
            HttpClientDownloader.HttpClientStringResourceDownloader configJsonDownloader = new HttpClientDownloader.HttpClientStringResourceDownloader(resourceUrl) {
                @Override
                public Date getLastModifiedDate() {
                    return config.getLastModified();
                }
            };

            DownloadResults<String> downloadResults = configJsonDownloader.download();
            return downloadResults;
        }

        @Override
        protected void onPostExecute(DownloadResults<String> downloadResults) {
            super.onPostExecute(downloadResults);

            // Only 200 leads to parsing. 304 broadcasts refreshed and may clear pending deletes.
            // Any other status broadcasts the error first, then refreshed.
            switch(downloadResults.getStatusCode()) {
                case HttpURLConnection.HTTP_OK:
                    parseAndSaveConfig(config, downloadResults.getData());
                    break;
                case HttpURLConnection.HTTP_NOT_MODIFIED:
                	broadcastConfigRefreshed(); 
                    if (Constants.ENABLE_DELETE_ISSUES_NOT_IN_JSON) {
                        ensureRedundantContentRemoved();
                    }
                    break;
                default:
                    broadcastConfigUpdateError(downloadResults.getStatusMessage());
                    broadcastConfigRefreshed();
                    break;
            }
            // This must stay after the switch. On a changed 200 body the parse task has already
            // incremented the count, so it goes 1 → 2 → 1 here, then 0 when parsing ends. Moving
            // this line earlier would let CONFIGS_READY fire before parsing.
            decrementTaskCount();
        }
    }
}
