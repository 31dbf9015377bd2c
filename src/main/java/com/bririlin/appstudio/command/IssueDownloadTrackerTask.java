/*
 * Reports an issue download by POSTing a JSON message, built from the context and issue, to the
 * callback URL held in the app's string resources. It fills the parent's client and request fields
 * on the background thread and then hands off to the parent's doInBackground, which executes and
 * logs the request. If the client or request cannot be built, the task ends early with only a log
 * entry. A null message means no report is sent.
 */
package com.bririlin.appstudio.command;

import android.content.Context;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.download.DownloadTrackingMessageBuilder;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Class that asynchronously executes the callback request with issue downloaded information.
 */
public class IssueDownloadTrackerTask extends DownloadTrackerTask {
    private static final String TAG = IssueDownloadTrackerTask.class.getSimpleName();

    private Context mContext;
    private Issue mIssue;

    public IssueDownloadTrackerTask(Context context, Issue issue) {
        mContext = context;
        mIssue = issue;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            mHttpClient = new DefaultHttpClient();
        } catch (Throwable t) {
            Log.w(TAG, "Failed to create HttpClient for download tracking.", t);
            return null;
        }

        try {
            String message = DownloadTrackingMessageBuilder.createMessage(mContext, mIssue);
            // A null message from the builder ends the task without any request or log.
            if (message == null) {
                return null;
            }
            HttpPost postRequest = new HttpPost(mContext.getResources()
                    .getString(R.string.application_callback_url));
            // The body is encoded as UTF-8 and labelled application/json for the callback
            // endpoint.
            StringEntity requestEntity = new StringEntity(message, "UTF-8");
            requestEntity.setContentType("application/json");
            postRequest.setEntity(requestEntity);
            mRequest = postRequest;
        } catch (Throwable t) {
            Log.w(TAG, "Failed to create request for download tracking", t);
            return null;
        }

        // Must come last, because the parent reads mHttpClient and mRequest, and both are only
        // assigned above.
        return super.doInBackground(params);
    }
}
