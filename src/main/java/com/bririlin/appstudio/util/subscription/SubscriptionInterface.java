package com.bririlin.appstudio.util.subscription;

/**
 * A publisher's own subscriber sign-in, through which a subscriber unlocks
 * the paid issues without buying them in the store.
 */
public interface SubscriptionInterface {

	/** Signs the subscriber in and unlocks the issues the subscription covers. */
	void handleSignInAction(String email, String password);

	void handleForgotPasswordAction();

	void handleRegisterAction();

	/** Checks, for a signed-in subscriber, which of the latest issues are now covered. */
	void handleLatestIssuesAvailability();
}
