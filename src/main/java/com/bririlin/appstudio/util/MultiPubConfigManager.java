/*
 * Refreshes the global multi-publication configuration and then each stored publication
 * configuration through chained AsyncTasks. requestRefreshApplicationConfig reads the GlobalConfig
 * record and downloads its URL on a background thread. On HTTP 200 with a body that differs from
 * the stored JSON, the body is parsed into the database on a second background task. Each outcome
 * handled in onPostExecute ends by calling requestRefreshApplicationConfigs: a non-200 status, a
 * null body or an unchanged body leads there directly, and a parse leads there once it completes.
 * requestRefreshApplicationConfigs reads every ApplicationConfig row and starts one download task
 * per row.
 */
package com.bririlin.appstudio.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.config.AbstractMultiPubJsonParser;
import com.bririlin.appstudio.config.ConfigurationException;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.GlobalConfig;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;

public class MultiPubConfigManager extends ApplicationConfigManager {
    private static final String TAG = MultiPubConfigManager.class.getSimpleName();

    public MultiPubConfigManager(Context context) {
        super(context);
    }

    @Override
    public void requestRefreshApplicationConfig(){
        try {
            // A DatabaseException while reading the global record is rethrown unchecked, so
            // callers see a RuntimeException.
            SQLiteDatabase database = AppStudioCore.getInstance().getWritableDatabase();
            GlobalConfig globalConfig = GlobalConfig.getRecord(mContext, database);
            GlobalConfigDownloaderTask task = new GlobalConfigDownloaderTask(globalConfig);
            task.execute();
        } catch (DatabaseException de) {
            throw new RuntimeException(de);
        }
    }

    /**
     * Helper method for downloading every stored publication config.
     */
    public void requestRefreshApplicationConfigs() {
        // Rows are collected into a list and the cursor closed before any download starts.
        SQLiteDatabase database = AppStudioCore.getInstance().getReadableDatabase();

        ArrayList<ApplicationConfig> configs = new ArrayList<>();

        String query = "SELECT * FROM ApplicationConfig";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
            while (cursor.moveToNext()) {
                ApplicationConfig applicationConfig = new ApplicationConfig();
                applicationConfig.populateFromCursor(database, cursor);
                configs.add(applicationConfig);
            }
        } catch (Throwable t) {
            // A query failure is only logged; any rows read before it still get downloaded below.
            Log.w(TAG, "Failed to query publication configurations");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        try {
            for (ApplicationConfig config : configs) {
                // One ConfigDownloaderTask per stored publication configuration.
                final ConfigDownloaderTask downloaderTask = new ConfigDownloaderTask(config);
                downloaderTask.execute();
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed download publication configurations");
        }
    }


    @Override
    public void ensureAppConfigRecordIsUpToDate(){

    }

    protected class GlobalConfigDownloaderTask extends AsyncTask<Void, Void, DownloadResults<String>> {

        private GlobalConfig config;

        public GlobalConfigDownloaderTask(GlobalConfig config) {
            super();
            this.config = config;
        }

        @Override
        protected DownloadResults<String> doInBackground(Void... params) {
            final String resourceUrl = config.getUrl();
            Log.i(TAG, "Downloading app config from: " + resourceUrl);
            // The anonymous subclass hands the downloader the stored GlobalConfig's last-modified
            // date.
            HttpClientDownloader.HttpClientStringResourceDownloader downloader = new HttpClientDownloader.HttpClientStringResourceDownloader(resourceUrl) {

                @Override
                public Date getLastModifiedDate() {
                    return config.getLastModified();
                }

            };
            DownloadResults<String> results = downloader.download();
            return results;
        }

        @Override
        protected void onPostExecute(DownloadResults<String> results) {
            super.onPostExecute(results);
            switch (results.getStatusCode()) {
                // Only status 200 leads to parsing; any other status, such as a redirect or an
                // error, goes straight on to the publication configs.
                case HttpURLConnection.HTTP_OK:
                    parseAndSaveGlobalConfig(config, results.getData());
                    break;

                default:
                    requestRefreshApplicationConfigs();
            }
        }
    }

    private void parseAndSaveGlobalConfig(GlobalConfig config, String json) {
        if (json == null) {
            Log.w(TAG, "Received an empty application configuration json body with a successful request.");
            requestRefreshApplicationConfigs();
        } else {
            String existingJson = config.getConfigJson();
            // Comparing with the stored JSON skips parsing when the body is unchanged.
            if (!json.equals(existingJson)) {
                parseGlobalConfig(json);
            } else {
                requestRefreshApplicationConfigs();
            }
        }
    }

    private void parseGlobalConfig(final String json) {
        // Parsing writes to the database, so it runs in doInBackground; onPostExecute then
        // continues the chain on the main thread.
        AsyncTask parserTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                AbstractMultiPubJsonParser parser = new AbstractMultiPubJsonParser() {
                    @Override
                    protected ConfigTokener getApplicationConfigurationJsonTokener() throws ConfigurationException {
                        // The tokener reads the body captured from parseGlobalConfig's argument.
                        return new ConfigTokener(json);
                    }
                };
                SQLiteDatabase database = AppStudioCore.getInstance().getWritableDatabase();
                parser.parseApplicationConfigurationJson(database);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                requestRefreshApplicationConfigs();
            }
        };
        parserTask.execute();
    }
}
