/*
 * Keeps the subscription account in the private SharedPreferences file "subscriptionAccount" as
 * email, password and a login flag. Each method opens the preferences again, so changes are seen
 * by every instance. Saving sets the flag true, and removing clears both strings and sets it
 * false. The notify methods send named events with no payload through the app's event centre.
 */
package com.bririlin.appstudio.util.subscription;

import android.content.Context;
import android.content.SharedPreferences;

import com.bririlin.appstudio.AppStudioCore;

public class SubscriptionManager {

	private Context mContext;

	public SubscriptionManager(Context c) {
		mContext = c;
	}

	public void saveSubscriptionAccount(String accountEmail,
			String accountPassword) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(
				"subscriptionAccount", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("email", accountEmail);
		editor.putString("password",
				accountPassword);
		editor.putBoolean("login", true);
		// commit writes synchronously, so isLogin and the getters see the new values once this
		// returns.
		editor.commit();
	}

	public void removeSubscriptionAccount() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(
				"subscriptionAccount", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Putting null removes the key, so getSubscriptionEmail then returns its null default.
		editor.putString("email", null);
		editor.putString("password", null);
		editor.putBoolean("login", false);
		editor.commit();
	}

	public boolean isLogin() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(
				"subscriptionAccount", Context.MODE_PRIVATE);
		// Defaults to false when nothing has been saved yet.
		boolean loginState = sharedPrefs.getBoolean(
				"login", false);
		return loginState;
	}

	public String getSubscriptionEmail() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(
				"subscriptionAccount", Context.MODE_PRIVATE);
		String email = sharedPrefs.getString(
				"email", null);
		return email;
	}

	public String getSubscriptionPassword() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(
				"subscriptionAccount", Context.MODE_PRIVATE);
		String password = sharedPrefs.getString(
				"password", null);
		return password;
	}

	public void notifyLoginSuccess() {
		AppStudioCore.getEventCentre().send(
				"ACTION_LOGIN_SUCCESS", null);
	}

	public void notifyAuthoriseIssuesDone() {
		AppStudioCore.getEventCentre().send(
				"AUTHORISE_ISSUES_END", null);
	}

}
