package com.bririlin.appstudio.market;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.BillingManager;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.billing.ProductDetail;
import com.bririlin.appstudio.billing.PurchaseState;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

/**
 * Where the billing services hand the store's answers: purchases are recorded
 * in the market history and on the issues they unlock, and the registered
 * purchase observer learns what the store supports.
 */
public class ResponseHandler {
	private static final String TAG = ResponseHandler.class.getSimpleName();

	private static GoogleBillingManager.AppStudioPurchaseObserver sPurchaseObserver;

	public static synchronized void register(GoogleBillingManager.AppStudioPurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(GoogleBillingManager.AppStudioPurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	/** The store's answer to a billing support check; a check without a type is for in-app items. */
	public static void checkBillingSupportedResponse(boolean supported, String type) {
		GoogleBillingManager.AppStudioPurchaseObserver observer;
		synchronized (ResponseHandler.class) {
			observer = sPurchaseObserver;
		}
		if (observer != null) {
			observer.onBillingSupported(supported, type);
		}
	}

	/**
	 * Shows the store's buy page. Only V2 does it here: V3 broadcasts the page's
	 * pending intent to the featured manager activity, which starts it for a
	 * result.
	 */
	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		if (!BillingManager.GOOGLE_V2.equals(Constants.BILLING_MANAGER)) {
			return;
		}
		Context context = AppStudioCore.getAppContext();
		try {
			context.startIntentSender(pendingIntent.getIntentSender(), intent,
					Intent.FLAG_ACTIVITY_NEW_TASK, Intent.FLAG_ACTIVITY_NEW_TASK, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "error starting buy page activity", e);
			AppStudioCore.getInstance().notifyPurchaseFailure();
		}
	}

	/**
	 * Records a verified purchase: a subscription in the market history with its
	 * start date, and the last issue before that date unlocked; an issue in the
	 * market history and on the issue itself. The library is then refreshed.
	 */
	public static void purchaseResponse(Context context, PurchaseState purchaseState, String productId,
			String orderId, long purchaseTime, String developerPayload) {
		boolean purchased = purchaseState == PurchaseState.PURCHASED
				|| purchaseState == PurchaseState.ALREADY_PURCHASED;
		try {
			Subscription subscription = Subscription.subscriptionForIdentifier(productId, true);
			if (subscription != null) {
				String parentSku = (subscription.parentIdentifier != null) ? subscription.parentIdentifier : productId;
				Date startDate = new Date(purchaseTime);
				MarketHistory.handleSubscriptionEvent(orderId, parentSku, purchaseState, purchaseTime,
						startDate, null, developerPayload);
				if (purchased) {
					Issue.setMostRecentBeforeDateAsPurchased(startDate, subscription);
				}
			} else {
				MarketHistory.handlePurchaseEvent(orderId, productId, purchaseState, purchaseTime, developerPayload);
				Issue issue = Issue.issueForPurchaseId(productId);
				if (purchased && issue != null && issue.getPurchaseDate() == null) {
					issue.setPurchaseDate(new Date(purchaseTime));
					issue.save(AppStudioCore.getInstance().getWritableDatabase(), true);
				}
			}
		} catch (DatabaseException e) {
			Log.e(TAG, "Failed to record a purchase of " + productId, e);
		}
		AppStudioCore.getInstance().handleIssuePurchaseStateChanged();
	}

	/** The store's later answer to a request; a failed purchase request is told to the user. */
	public static void responseCodeReceived(AbstractBillingRequest request, BillingConstants.ResponseCode responseCode) {
		Log.i(TAG, request.getClass().getSimpleName() + " received " + responseCode);
		if (request instanceof V2BillingService.RequestPurchase
				&& responseCode != BillingConstants.ResponseCode.RESULT_OK
				&& responseCode != BillingConstants.ResponseCode.RESULT_USER_CANCELED) {
			AppStudioCore.getInstance().notifyPurchaseFailure();
		}
	}

	/** The store has listed the user's purchases: the library shows what they unlocked. */
	public static void responseRestoreTransactionReceived(AbstractBillingRequest request,
			BillingConstants.ResponseCode responseCode) {
		if (responseCode == BillingConstants.ResponseCode.RESULT_OK) {
			AppStudioCore.getInstance().handleIssuePurchaseStateChanged();
		} else {
			Log.w(TAG, "Restoring transactions failed: " + responseCode);
		}
	}

	/** Keeps the store's prices (JSON details per item) on the issues and subscriptions. */
	public static void skuDetailsReceived(ArrayList<String> details) {
		for (String detailsJson : details) {
			try {
				new ProductDetail().populateFromJson(detailsJson);
			} catch (JSONException e) {
				Log.e(TAG, "Bad SKU details: " + detailsJson, e);
			}
		}
		AppStudioCore.getInstance().handleIssuePurchaseStateChanged();
	}
}
