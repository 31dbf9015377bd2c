/*
 * Runs the subscription sign-in flow: check connectivity and empty fields, show a progress dialog,
 * authenticate, then authorise issues. After a status 200 reply it starts either one authorise
 * task or, with multi-publication enabled, one task per purchasable publication. Completion
 * dismisses the dialog and sends the authorise-issues-done event. mCounter counts the outstanding
 * multi-publication tasks so the event fires once, after the last one. Forgot-password and
 * register open WebViewActivity. mContext is cast to Activity throughout, so it must be one.
 */
package com.bririlin.appstudio.util.subscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.WebViewActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.PublicationHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelveVioSubscription implements SubscriptionInterface {

	private final static String TAG = SelveVioSubscription.class.getSimpleName();

	private Context mContext;
	private SubscriptionManager subscriptionManager;

	private ProgressDialog mProgressDialog;

	/**
	 * Incremented once per purchasable publication before any task starts and decremented in each
	 * task's onPostExecute; it is never reset here.
	 */
	private int mCounter;

	public SelveVioSubscription(Context context) {
		this.mContext = context;
	}

	@Override
	public void handleSignInAction(final String accountEmail,
			final String accountPassword) {

		// isOffline shows its own no-network dialog; true means stop.
		if (isOffline()) {
			return;
		}

		// True means a field is empty and the empty-fields dialog has already been shown.
		if (isCredentialsValidate(accountEmail, accountPassword)) {
			return;
		}

		// Created lazily; the authorise tasks' callbacks later call notifyAuthoriseIssuesDone on
		// it.
		if (subscriptionManager == null) {
			subscriptionManager = new SubscriptionManager(mContext);
		}
		showProgressDialog();
		SelveVioAuthenticateUserTask task = new SelveVioAuthenticateUserTask(
				mContext) {
			@Override
			protected void onPostExecute(String response) {
				super.onPostExecute(response);
				checkAuthenticateUserTask(response);
			}
		};
		task.execute(new String[] { accountEmail, accountPassword });
	}

	public void showProgressDialog() {
		// Skipped on a finishing activity, which leaves mProgressDialog as it was.
		if (!((Activity) mContext).isFinishing()) {
			mProgressDialog = ProgressDialog.show(mContext, "",
					mContext.getString(R.string.signing_in), false);
		}
	}

	public void checkAuthenticateUserTask(String response) {
		// A null reply only closes the dialog; no event is sent.
		if (response == null) {
			dismissProgressDialog();
		} else {
			try {
				JSONObject responseJson = new JSONObject(response);
				// Success needs a "status" key equal to 200; a missing key, another value or
				// unparseable JSON only dismiss the dialog.
				if (responseJson.has("status")
						&& (SelveVioSubsHelper.SUCCESS_CODE == responseJson
								.getInt("status"))) {
					
					if (Constants.ENABLE_MULTI_PUB){
						startAuthoriseMultiPubIssuesTask();
					} else {
						startAuthoriseIssuesTask();	
					}
					
				} else {
					dismissProgressDialog();
				}
			} catch (JSONException e) {
				Log.w(TAG, "parseResponse " + e);
				dismissProgressDialog();
			}
		}
	}

	public void startAuthoriseIssuesTask() {
		// The dialog exists only if a sign-in showed it; handleLatestIssuesAvailability reaches
		// here with none.
		if (mProgressDialog != null) {
			((Activity) mContext).runOnUiThread(changeMessage);
		}
		SelveVioAuthoriseIssuesTask task = new SelveVioAuthoriseIssuesTask(
				mContext) {
			@Override
			protected void onPostExecute(String response) {
				// super parses the reply and saves purchases before the dialog closes and the done
				// event is sent.
				super.onPostExecute(response);
				dismissProgressDialog();
				subscriptionManager.notifyAuthoriseIssuesDone();
			}
		};
		task.execute(new String[] {});
	}
	
	public void startAuthoriseMultiPubIssuesTask() {
		if (mProgressDialog != null) {
			((Activity) mContext).runOnUiThread(changeMessage);
		}
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		List<ApplicationConfig> configList = PublicationHelper
				.getApplicationConfigs(db);
		// Counting every purchasable publication before executing any task fixes the total first.
		// With 3 publications mCounter becomes 3, and only the third completion dismisses the
		// dialog and notifies.
		List<ApplicationConfig> checkingList = new ArrayList<ApplicationConfig>();
		Iterator<ApplicationConfig> it = configList.iterator();
		while (it.hasNext()) {
			ApplicationConfig tempConfig = (ApplicationConfig) it
					.next();
			if (PublicationHelper.isPublicationPurchasable(tempConfig)){
				mCounter++;
				checkingList.add(tempConfig);
			}
		}
		it = checkingList.iterator();
		while (it.hasNext()) {
			ApplicationConfig tempConfig = (ApplicationConfig) it
					.next();
			SelveVioAuthoriseIssuesTask task = new SelveVioAuthoriseIssuesTask(
					mContext, tempConfig) {
				@Override
				protected void onPostExecute(String response) {
					super.onPostExecute(response);
					mCounter--;
					if (mCounter == 0){
						dismissProgressDialog();
						subscriptionManager.notifyAuthoriseIssuesDone();	
					}
				}
			};
			task.execute(new String[] {});
		}
	}

	/**
	 * Reads mProgressDialog without a check; it is only posted after a non-null test.
	 */
	private Runnable changeMessage = new Runnable() {
		@Override
		public void run() {
			mProgressDialog.setMessage(mContext
					.getString(R.string.authorising_issues));
		}
	};

	public void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void handleForgotPasswordAction() {
		Intent myIntent = new Intent(mContext, WebViewActivity.class);
		myIntent.putExtra("com.bririlin.appstudio.activities.WebViewActivity.url",
				mContext.getString(R.string.subscription_forgot_password_url));
		mContext.startActivity(myIntent);
	}

	@Override
	public void handleRegisterAction() {
		Intent myIntent = new Intent(mContext, WebViewActivity.class);
		myIntent.putExtra("com.bririlin.appstudio.activities.WebViewActivity.url",
				mContext.getString(R.string.subscription_register_url));
		mContext.startActivity(myIntent);
	}

	@Override
	public void handleLatestIssuesAvailability() {
		if (subscriptionManager == null) {
			subscriptionManager = new SubscriptionManager(mContext);
		}
		// Runs only when the saved login flag is true; the tasks then read the stored credentials.
		if (subscriptionManager.isLogin()) {
			if (Constants.ENABLE_MULTI_PUB){
				startAuthoriseMultiPubIssuesTask();
			} else {
				startAuthoriseIssuesTask();	
			}	
		}
	}

	/**
	 * show App Studio error dialog
	 * 
	 * @param errorMessage
	 */
	public void showErrorDialog(String errorMessage) {
		if (!((Activity) mContext).isFinishing()) {
			new AlertDialog.Builder(mContext)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(errorMessage)
					.setPositiveButton(R.string.ok, null).show();
		}
	}

	/**
	 * Returns true when either field is exactly ""; a null field does not count as empty.
	 */
	public boolean isCredentialsValidate(String accountEmail,
			String accountPassword) {
		boolean validate = false;
		if ("".equals(accountEmail) || "".equals(accountPassword)) {
			showErrorDialog(mContext.getString(R.string.empty_fields));
			validate = true;
		}
		return validate;
	}

	public boolean isOffline() {
		boolean offline = false;
		if (!AppStudioCore.getInstance().isConnected()) {
			showErrorDialog(mContext.getString(R.string.no_network));
			offline = true;
		}
		return offline;
	}

}
