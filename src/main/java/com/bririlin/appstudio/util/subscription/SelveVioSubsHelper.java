package com.bririlin.appstudio.util.subscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Installation;

import java.io.File;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the URL, headers and common JSON body shared by the subscription tasks.
 */
public class SelveVioSubsHelper {

	private final static String TAG = SelveVioSubsHelper.class.getSimpleName();

	/**
	 * This is compared with the "status" field inside the response JSON, not with the HTTP status
	 * line.
	 */
	public static final int SUCCESS_CODE = 200;

	/**
	 * Helper method to get the http request Url for the service
	 * 
	 * @param publicationCode
	 * @return default service url
	 */
	public String getHttpRequestUrl(String publicationCode) {
		StringBuilder httpRequestUrl = new StringBuilder(
				Constants.SUBSCRIPTION_API_URL);
		// File.separator is "/" on Android. Callers append paths with no leading slash, e.g.
		// "authorise/".
		httpRequestUrl.append(File.separator);
		httpRequestUrl.append(publicationCode);
		httpRequestUrl.append(File.separator);
		return httpRequestUrl.toString();
	}

	/**
	 * Helper method to get the Basic authentication header
	 * 
	 * @param accountEmail
	 * @param accountPassword
	 * @return Base64 Basic authentication
	 */
	public String getB64Authorization(String accountEmail,
			String accountPassword) {
		// Basic auth encodes "email:password" in Base64. NO_WRAP keeps the header value on one
		// line, since a line break would split the header. A null argument concatenates as "null".
		String userPassCombo = accountEmail + ":" + accountPassword;
		String base64UserPassCombo = "Basic "
				+ Base64.encodeToString(userPassCombo.getBytes(),
						Base64.NO_WRAP);
		return base64UserPassCombo;
	}

	/**
	 * Helper method to get a app name
	 * 
	 * @return app package name
	 */
	public String getAppName() {
		return AppStudioCore.getAppContext().getPackageName();
	}

	/**
	 * Helper method to set HttpRequestHeader for http request
	 * 
	 * @param httpPost
	 * @param accountEmail
	 * @param accountPassword
	 */
	public void setHttpRequestHeader(HttpPost httpPost, String accountEmail,
			String accountPassword) {
		httpPost.setHeader("Authorization",
				getB64Authorization(accountEmail, accountPassword));
		httpPost.setHeader("Accept",
				"application/json");
		httpPost.setHeader("Content-Type",
				"application/json");
	}

	public JSONObject getCommonRequestJsonBody() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("app", getAppName());
			jsonObject.put("device",
					Installation.id(AppStudioCore.getAppContext()));
			jsonObject.put("version",
					"2.0");
		} catch (JSONException e) {
			Log.w(TAG, "JSONException " + e);
		}
		return jsonObject;
	}

	public void showErrorDialog(Context context, String errorMessage) {
		// The context must be an Activity, or the cast throws. The dialog is skipped while the
		// Activity finishes, because showing it then can fail for lack of a valid window.
		if (!((Activity) context).isFinishing()) {
			new AlertDialog.Builder(context)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(errorMessage)
					.setPositiveButton(R.string.ok, null).show();
		}
	}

}
