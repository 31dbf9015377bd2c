/*
 * Runs one fire-and-forget HTTP request on an AsyncTask background thread, using a client and a
 * request that a subclass must assign to the protected fields before this class's doInBackground
 * runs. The response is only logged by its reason phrase and never returned. Every failure is
 * logged and swallowed, so the task always finishes with null.
 */
package com.bririlin.appstudio.command;

import android.os.AsyncTask;

import com.bririlin.appstudio.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Abstract asynchronous download tracking subclass.
 */
public abstract class DownloadTrackerTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = DownloadTrackerTask.class.getName();

    /**
     * Both fields must be set before super.doInBackground is called; if either is still null, the
     * request is skipped with only a debug log.
     */
    protected HttpClient mHttpClient;
    protected HttpUriRequest mRequest;

    @Override
    protected Void doInBackground(Void... params) {
        if (mHttpClient == null || mRequest == null) {
            Log.d(TAG, "Could not execute request because the HttpClient or Request was null");
            return null;
        }

        try {
            mHttpClient.execute(mRequest,
                    new ResponseHandler<Object>() {
                        @Override
                        public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                            try {
                                Log.d(TAG, "Tracker response: " + response.getStatusLine()
                                        .getReasonPhrase());
                            } catch (Throwable t) {
                                // The response is informational only; ignore failures.
                            }
                            return null;
                        }
                    });
        } catch (Throwable t) {
            // Catching Throwable means any protocol, I/O or runtime failure is only logged as a
            // warning and never reaches the caller.
            Log.w(TAG, "Failed to execute a tracking request.", t);
        }

        return null;
    }
}
