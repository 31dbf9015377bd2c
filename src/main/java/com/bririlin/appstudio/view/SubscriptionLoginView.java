/*
 * Shows a subscription sign-in strip that switches between a signed-out prompt and the signed-in
 * account. It reads the login flag and email from the "subscriptionAccount" shared preferences
 * each time it needs them. Once inflation finishes, the view looks up its children, and
 * initializeView picks the state and wires the button. A press re-checks the stored flag. When
 * signed in, it asks for confirmation and then removes the account and third-party entitled
 * issues. When signed out, it opens a dialog that hands the typed credentials to the app's
 * SubscriptionInterface implementation.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.WebViewActivity;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.PublicationHelper;
import com.bririlin.appstudio.util.subscription.SubscriptionInterface;
import com.bririlin.appstudio.util.subscription.SubscriptionManager;

public class SubscriptionLoginView extends FrameLayout {

	private TextView mSubsText;
	/**
	 * Optional in the layout: every use is null-checked, unlike the main text and the button.
	 */
	private TextView mSubsSubText;
	private Button mLoginButton;

	public SubscriptionLoginView(Context context) {
		super(context);
	}

	public SubscriptionLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SubscriptionLoginView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		// Children exist only after inflation, so the lookups and the first state setup happen
		// here rather than in the constructors; the layout must supply subscription_text and
		// login_out.
		super.onFinishInflate();
		mSubsText = (TextView) findViewById(R.id.subscription_text);
		mLoginButton = (Button) findViewById(R.id.login_out);
		mSubsSubText = (TextView) findViewById(R.id.subscription_sub_text);
		initializeView();
	}

	public void initializeView() {
		boolean isLoggedIn = isLoggedIn();
		if (isLoggedIn) {
			setLogoutView();
		} else {
			setLoginView();
		}
		// setOnClickListener replaces any earlier listener, so calling initializeView again does
		// not stack handlers.
		mLoginButton.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleLoginButton();
			}
		});
	}
	
	public void setLoginView() {
		mSubsText.setText(R.string.already_a_print_subscriber);
		mLoginButton.setText(R.string.log_in);
		if (mSubsSubText != null) {
			mSubsSubText.setVisibility(View.VISIBLE);
		}
	}
	
	public void setLogoutView() {
		mLoginButton.setText(R.string.log_out);
		// Shows the stored email; getUserAccount yields null when no email was saved.
		mSubsText.setText(getUserAccount());
		if (mSubsSubText != null) {
			mSubsSubText.setVisibility(View.INVISIBLE);
		}
	}
	
	public void handleLoginButton() {
		// State is read from preferences at click time rather than from the button label, so the
		// stored flag decides which dialog opens.
		boolean isLoggedIn = isLoggedIn();
		if (isLoggedIn) {
			showLogoutConfirmDialog();
		} else {
			showLoginDialogOnTablet();
		}
	}
	
	public void removeLoginDetail() {
		SubscriptionManager subscriptionManager = AppStudioCore.getInstance().getSubscriptionManager();
		subscriptionManager.removeSubscriptionAccount();
	}
	
	public boolean isLoggedIn() {
		// Nothing is cached: each call reads the preferences, and a missing key counts as logged
		// out.
		return getContext().getSharedPreferences("subscriptionAccount", Context.MODE_PRIVATE).getBoolean("login", false);
	}
	
	public String getUserAccount() {
		return getContext().getSharedPreferences("subscriptionAccount", Context.MODE_PRIVATE).getString("email", null);
	}
	
	public void showLogoutConfirmDialog() {
		// The context is cast to Activity, so this view must live in an Activity; the isFinishing
		// check keeps the dialog off a window that is closing.
		if (!((Activity)getContext()).isFinishing()) {
			new AlertDialog.Builder(getContext())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.log_out_confirm_message)
			.setPositiveButton(R.string.continue_message, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					logOutConfirmed();
				}

			}).setNegativeButton(R.string.cancel, null).show();
		}
	}

	public void logOutConfirmed() {
		// Order matters for the visible result: the account is removed first, then third-party
		// entitlements, and only then does the label reset to the login prompt, which sets fixed
		// strings and does not read preferences.
		removeLoginDetail();
		PublicationHelper.removeEntitledIssues(PurchaseMethods.THIRD_PARTY);
		setLoginView();
	}

	public void showLoginDialogOnTablet() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflated without a parent because the AlertDialog hosts it.
		View view = inflater.inflate(R.layout.tablet_subscription_login_page, null);
		final EditText emailText = (EditText) view.findViewById(R.id.email_address);
		final EditText passwordText = (EditText) view.findViewById(R.id.password);
		// Masks the password characters as they are typed.
		passwordText.setTransformationMethod(new PasswordTransformationMethod());
		TextView forgotPasswordText = (TextView) view.findViewById(R.id.forgot_password);
		TextView registerText = (TextView) view.findViewById(R.id.register);
		// Each optional link is shown, or removed from the layout with GONE, according to a flag
		// in Constants.
		registerText.setVisibility(Constants.ENABLE_SUBSCRIPTION_REGISTER? View.VISIBLE : View.GONE);
		forgotPasswordText.setVisibility(Constants.ENABLE_SUBSCRIPTION_FORGOT_PASSWORD? View.VISIBLE : View.GONE);
		TextView subscriptionDetails = (TextView) view.findViewById(R.id.subscription_detail);
		subscriptionDetails.setVisibility(Constants.ENABLE_SUBSCRIPTION_DETAIL? View.VISIBLE : View.GONE);
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
		builder.setTitle(R.string.subscription_login);
		builder.setView(view);
		builder.setPositiveButton(R.string.log_in, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i)
			{
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
						Activity.INPUT_METHOD_SERVICE);
				// Any view's window token in this window works; the email field's is used to close
				// the keyboard before the sign-in call.
				imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
                SubscriptionInterface subscription = AppStudioCore.getInstance().getSubscriptionImplementation(getContext());
				// Credentials are passed exactly as typed.
				subscription.handleSignInAction(emailText.getText().toString(), passwordText.getText().toString());
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i)
			{
				dialogInterface.dismiss();
			}
		});
		// These links react while the dialog stays open; tapping them does not dismiss it.
		forgotPasswordText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
                SubscriptionInterface subscriptionManager = AppStudioCore.getInstance().getSubscriptionImplementation(getContext());
                subscriptionManager.handleForgotPasswordAction();
			}
		});
		
		registerText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
                SubscriptionInterface subscriptionManager = AppStudioCore.getInstance().getSubscriptionImplementation(getContext());
                subscriptionManager.handleRegisterAction();
			}
		});
		
		subscriptionDetails.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getContext(), WebViewActivity.class);
				// The URL travels under this extra key, which the receiving activity must read
				// under the same name.
				intent.putExtra("com.bririlin.appstudio.activities.WebViewActivity.url", getContext().getString(R.string.subscription_detail_url));
				getContext().startActivity(intent);
			}
		});
		
		// Wrapping the string in <u> and passing it through Html.fromHtml underlines it so it
		// reads as a link.
		registerText.setText(Html.fromHtml("<u>" + getContext().getString(R.string.subscription_register) + "</u>"));
		forgotPasswordText.setText(Html.fromHtml("<u>" + getContext().getString(R.string.forgot_password) + "</u>"));
		subscriptionDetails.setText(Html.fromHtml("<u>" + getContext().getString(R.string.subscription_details) + "</u>"));

		AlertDialog alert = builder.create();
		alert.show();
	}

}
