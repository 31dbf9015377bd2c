/*
 * Sends the subscriber's stored credentials and a list of purchasable issues to the subscription
 * service's authorise endpoint, then marks each issue the service approves as purchased.
 * doInBackground reads the email and password from SubscriptionManager, and postDataForAuthorise
 * builds the URL, the headers and the JSON body, returning the raw response text or null.
 * onPostExecute runs on the UI thread and either shows a generic error dialog or parses the
 * response. Each entry with status 200 gets today's date and a third-party purchase method saved
 * to the database. With an ApplicationConfig the issues and publication code come from that
 * publication; without one, they come from all purchasable issues and the default magazine code.
 */
package com.bririlin.appstudio.util.subscription;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.PublicationHelper;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelveVioAuthoriseIssuesTask extends AsyncTask<String, Void, String> {

	private final static String TAG = SelveVioAuthoriseIssuesTask.class.getSimpleName();

	/**
	 * Builds the URL, the auth headers and the common body fields, and shows the error dialog.
	 */
	private SelveVioSubsHelper mHelper;
	private Context mContext;

	/**
	 * Null selects single-publication mode in both getPublicationCode and getIssuesBody.
	 */
	private ApplicationConfig mConfig;

	public SelveVioAuthoriseIssuesTask(Context context) {
		mContext = context;
		mHelper = new SelveVioSubsHelper();
	}

	public SelveVioAuthoriseIssuesTask(Context context,
			ApplicationConfig config) {
		mContext = context;
		mHelper = new SelveVioSubsHelper();
		mConfig = config;
	}

	@Override
	protected String doInBackground(String... arg) {
		// The execute arguments are ignored; both credentials come from the saved subscription
		// account, and SharedPreferences returns null for either if none is stored.
		SubscriptionManager sbManager = AppStudioCore.getInstance()
				.getSubscriptionManager();
		return postDataForAuthorise(sbManager.getSubscriptionEmail(),
				sbManager.getSubscriptionPassword());
	}

	@Override
	protected void onPostExecute(String response) {
		super.onPostExecute(response);
		// Null covers every failure caught in postDataForAuthorise. Subclasses that override this
		// call super first, so purchases are saved before their own completion handling.
		if (response != null) {
			parseResponse(response);
		} else {
			mHelper.showErrorDialog(mContext,
					mContext.getString(R.string.dovetail_unknown_error));
		}
	}

	/**
	 * Call Authorise service
	 * 
	 * @param accountEmail
	 * @param accountPassword
	 */
	public String postDataForAuthorise(String accountEmail, String accountPassword) {
		String response = null;
		HttpClient httpclient = new DefaultHttpClient();
		String httpRequestUrl = "authorise/";
		// The helper returns SUBSCRIPTION_API_URL + "/" + code + "/", so code "abc" gives
		// ".../abc/authorise/".
		httpRequestUrl = mHelper.getHttpRequestUrl(getPublicationCode()) + httpRequestUrl;
		HttpPost httpPost = new HttpPost(httpRequestUrl);
		try {
			// Sets Basic authorisation from "email:password" in Base64, with JSON Accept and
			// Content-Type headers.
			mHelper.setHttpRequestHeader(httpPost, accountEmail,
					accountPassword);
			JSONObject json = mHelper.getCommonRequestJsonBody();
			// The body becomes {"app", "device", "version":"2.0", "issues":[{"issueId",
			// "publishedDate"}, ...]}.
			json.put("issues", getIssuesBody());
			httpPost.setEntity(new StringEntity(json.toString(), "UTF-8"));
			HttpResponse httpResponse = httpclient.execute(httpPost);
			// The HTTP status code is not checked; whatever body comes back is passed on for
			// parsing.
			if (httpResponse != null) {
				HttpEntity respEntity = httpResponse.getEntity();
				response = EntityUtils.toString(respEntity);
			}
		} catch (ClientProtocolException e) {
			Log.w(TAG, "ClientProtocolException " + e);
		} catch (IOException e) {
			Log.w(TAG, "IOException " + e);
		} catch (JSONException e) {
			Log.w(TAG, "JSONException " + e);
		}
		return response;
	}
	
	/**
	 * Falls back to Constants.MAGAZINE_CODE when there is no config or its publicationCode is
	 * null.
	 */
	public String getPublicationCode(){
		String publicationId = null;
		if (mConfig != null){
			publicationId = mConfig.publicationCode;
		}
		if (publicationId == null){
			publicationId = Constants.MAGAZINE_CODE;
		}
		return publicationId;
	}

	/**
	 * Get JSONArray from List of issues
	 * 
	 * @return JSONArray
	 */
	public JSONArray getIssuesBody() {
		JSONArray jsonArray = new JSONArray();
		List<Issue> issueItems = null;
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		if (mConfig == null){
			issueItems = Issue.allPurchasableIssues(db);
		} else {
			issueItems = PublicationHelper.getPurchasableItemsFromPublication(mConfig);
		}
		// A JSONException ends the loop, so the array holds only the entries added before it.
		try {
			for (Issue item : issueItems) {
				JSONObject obj = new JSONObject();
				obj.put("issueId",
						item.getIdentifier());
				obj.put("publishedDate",
						item.getPublishedDate());
				jsonArray.put(obj);
			}
		} catch (JSONException e) {
			Log.w(TAG, "getIssuesBody" + " : JSONException" + e);
		}
		return jsonArray;
	}

	public void parseResponse(String response) {
		try {
			// Accepts either a bare array or an object holding an "issues" array; an object
			// without that key is ignored.
			if(response.startsWith("[")){
				JSONArray jsonArray = new JSONArray(response);
				parseIssuesResponse(jsonArray);
			} else {
				JSONObject jsonObject = new JSONObject(response);
				if (jsonObject.has("issues")) {
					JSONArray jsonArray = jsonObject
							.getJSONArray("issues");
					parseIssuesResponse(jsonArray);
				}
			}
		} catch (JSONException e) {
			Log.w(TAG, "parseResponse" + " : JSONException" + e);
		}
	}

	/**
	 * Parse each issue response
	 * 
	 * @param jsonArray
	 */
	public void parseIssuesResponse(JSONArray jsonArray) {
		for (int i = 0; i < jsonArray.length(); i++) {
			// Each entry has its own try, so one malformed entry or failed save does not stop the
			// rest.
			try {
				JSONObject job = jsonArray.getJSONObject(i);
				if (job.has("status")) {
					// Entries without "status", or with any value other than 200, are skipped; the
					// issue is looked up by the "issue" key of the entry.
					if (SelveVioSubsHelper.SUCCESS_CODE == job
							.getInt("status")) {
						Issue issue = Issue.issueForIdentifier(AppStudioCore
								.getInstance().getReadableDatabase(), job
								.getString("issue"),
								false);
						// Identifiers that match no local issue are skipped.
						if (issue != null) {
							issue.setPurchaseDate(new Date());
							issue.setPurchaseMethod(PurchaseMethods.THIRD_PARTY);
							issue.save(AppStudioCore.getInstance()
									.getWritableDatabase());
						}
					}
				}
			} catch (JSONException e) {
				Log.w(TAG, "parseIssuesResponse" + " : JSONException" + e);
			} catch (DatabaseException e) {
				Log.w(TAG, "parseIssuesResponse" + " : DatabaseException" + e);
			}
		}
	}

}
