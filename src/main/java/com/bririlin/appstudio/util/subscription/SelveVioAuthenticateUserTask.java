/*
 * Authenticates a user against a JSON HTTP endpoint off the UI thread and, on success, stores the
 * credentials and signals a login. doInBackground keeps the username and password in fields and
 * posts a common JSON body to the authenticate/ path, with headers that SelveVioSubsHelper builds
 * from the credentials. It returns the raw response text, or null on a network failure.
 * onPostExecute parses that text: status 200 saves the account and notifies success, any other
 * status shows the server's message, and a missing status or a null response shows a generic
 * error.
 */
package com.bririlin.appstudio.util.subscription;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Constants;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SelveVioAuthenticateUserTask extends AsyncTask<String, Void, String> {

    private static final String TAG = SelveVioAuthenticateUserTask.class.getSimpleName();

    private Context mContext;

    private SelveVioSubsHelper mHelper;

    /**
     * Set in doInBackground and read later by saveCredentials, which runs from onPostExecute.
     */
    private String mUserName;
    private String mPassword;
    /**
     * Compared with the status field inside the JSON body, not with the HTTP status line.
     */
    public static final int SUCCESS_CODE = 200;

    public SelveVioAuthenticateUserTask(Context context) {
        this.mContext = context;
        this.mHelper = new SelveVioSubsHelper();
    }

    @Override
    protected String doInBackground(String... params) {
        mUserName = params[0];
        mPassword = params[1];
        return postDataForAuthenticate(mUserName, mPassword);
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        if (response != null) {
            parseResponse(response);
        } else {
            mHelper.showErrorDialog(mContext, mContext.getString(R.string.dovetail_unknown_error));
        }
    }

    public String postDataForAuthenticate(String userName, String password) {
        // Stays null when an exception is caught or no response arrives, and onPostExecute then
        // shows the generic error.
        String responce = null;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(mHelper.getHttpRequestUrl(Constants.MAGAZINE_CODE) +
                "authenticate/");
        try {
            mHelper.setHttpRequestHeader(httpPost, userName, password);

            JSONObject requestObject = mHelper.getCommonRequestJsonBody();
            // The JSON body is sent UTF-8 encoded.
            StringEntity jsonEntity = new StringEntity(requestObject.toString(), "UTF-8");

            httpPost.setEntity(jsonEntity);

            HttpResponse response = httpclient.execute(httpPost);

            if (response != null) {
                HttpEntity entity = response.getEntity();
                // The body is read whatever the HTTP status code is; success is judged only from
                // its JSON.
                responce = EntityUtils.toString(entity);
            }
        } catch (ClientProtocolException e) {
            Log.w(TAG, "ClientProtocolException " + e);
        } catch (IOException e) {
            Log.w(TAG, "IOException " + e);
        }
        return responce;
    }

    public void parseResponse(String response) {
        try {
            JSONObject jsonDocument = new JSONObject(response);

            // For example, {"status":200} saves the credentials and notifies login, while
            // {"status":401,"message":"..."} shows that message. A non-200 reply without a message
            // throws JSONException, which is only logged.
            if (jsonDocument.has("status")) {
                if (SUCCESS_CODE == jsonDocument.getInt("status")) {
                    saveCredentials();
                    notifyLoginSuccess();
                } else {
                    mHelper.showErrorDialog(mContext, jsonDocument.getString("message"));
                }
            } else {
                mHelper.showErrorDialog(mContext, mContext.getString(R.string.dovetail_unknown_error));
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged, so the user sees no dialog.
            Log.w(TAG, "parseResponse : JSONException" + e);
        }
    }

    public void saveCredentials() {
        SubscriptionManager subscriptionManager = AppStudioCore.getInstance().getSubscriptionManager();
        subscriptionManager.saveSubscriptionAccount(mUserName, mPassword);
    }


    public void notifyLoginSuccess() {
        AppStudioCore.getInstance().getSubscriptionManager().notifyLoginSuccess();
        // Also records a third-party login with the analytics tracker.
        AppStudioCore.getInstance().getGATracker().trackThirdPartyLogin();
    }
}
