/*
 * Binds to the version 2 billing service through IMarketBillingService and turns each public
 * billing call into an inner request object. Each request's run builds a Bundle through
 * makeRequestBundle, adds its own extras, sends it with sendBundleRequest and reports the outcome
 * to ResponseHandler. Every worker extends AbstractBillingRequest and is started by runRequest.
 * User-initiated requests pass -1 as the start id, while notification work passes the service
 * start id. Verified purchases are reported one by one, and their notification ids are then
 * confirmed in one batch. RestoreTransactions and GetPurchaseInformation register a nonce with
 * Security before sending and drop it in onRemoteException.
 */
package com.bririlin.appstudio.market;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;

/**
 * This class is an Google Play In App Billing Service.
 * <p>
 * This is the class that makes requests to GooglePlay 2.0 billing
 */
public class V2BillingService extends AbstractBillingService<IMarketBillingService> {
	/**
	 * Log tag, also built into the not-implemented error messages below.
	 */
	private static final String TAG = V2BillingService.class.getSimpleName();

	
	
	public V2BillingService() {
	}

	
	
	@Override
	protected IMarketBillingService getServiceBinding(IBinder service) {
		// Converts the raw IBinder from the connection into the IMarketBillingService proxy used
		// by sendBundleRequest.
		return IMarketBillingService.Stub.asInterface(service);
	}

	@Override
	protected Intent getBinderIntent() {
		// Action of the version 2 billing service that the base class binds to.
		return new Intent("com.android.vending.billing.MarketBillingService.BIND");
	}
	
	

	@Override
	public boolean checkBillingSupported() {
		// With no item type, the request is sent without an ITEM_TYPE extra.
		return new CheckBillingSupported().runRequest();
	}
	
	/**
	 * Check billing supported for a {@code String} item type.
	 */
	@Override
	public boolean checkBillingSupported(String itemType) {
		return new CheckBillingSupported(itemType).runRequest();
	}

	/** 
	 * Request an Intent from the Google Play Billing app
	 * for a user to decide to buy an item
	 */
	@Override
	public boolean requestPurchase(String productId, String itemType, String developerPayload) {
		return new RequestPurchase(productId, itemType, developerPayload).runRequest();
	}

	/**
	 * Gets the User's Transactions.
	 * <p>
	 * This method will ask the Google Play Billing app for the user's transactions.
	 */
	@Override
	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	@Override
	protected boolean confirmNotifications(int startId, String[] notifyIds) {
		// Carries the service start id through, unlike the user-initiated requests, which use -1.
		return new ConfirmNotifications(startId, notifyIds).runRequest();
	}

	@Override
	protected boolean getPurchaseInformation(int startId, String[] notifyIds) {
		return new GetPurchaseInformation(startId, notifyIds).runRequest();
	}

	/**
	 * skipNonceCheck is not consulted here; verifyPurchaseV2 alone decides which purchases are
	 * returned.
	 */
	@Override
	ArrayList<Security.VerifiedPurchase> getVerifiedPurchases(String signedData, 
			String signature, boolean skipNonceCheck) {
		// always does security check for v2.
		return Security.verifyPurchaseV2(signedData, signature);
	}
	
	@Override
	void dispatchPurchaseResponse(
			ArrayList<Security.VerifiedPurchase> purchases, int startId) {
		// Gathers notification ids so that a whole batch is confirmed in one request. For example,
		// three purchases of which two have ids lead to one CONFIRM_NOTIFICATIONS carrying two
		// ids.
		ArrayList<String> notifyList = new ArrayList<String>();
        for (Security.VerifiedPurchase vp : purchases) {
            if (vp.notificationId != null) {
                notifyList.add(vp.notificationId);
            }
            // Every purchase is reported, including those without a notification id.
            ResponseHandler.purchaseResponse(this, vp.purchaseState, vp.productId,
                    vp.orderId, vp.purchaseTime, vp.developerPayload);
        }
        // No confirmation is sent when no purchase had a notification id, so an empty NOTIFY_IDS
        // request is never made.
        if (!notifyList.isEmpty()) {
            String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
            confirmNotifications(startId, notifyIds);
        }
	}
	
	@Override
	boolean getSkuDetails(ArrayList<String> itemIds, String itemType) {
		// Version 2 has no SKU detail query, so false is returned to report failure.
		Log.e(TAG, "getSkuDetails() is not implemented in " + TAG);
		return false;
	}

	@Override
	boolean consumeAll() {
		Log.e(TAG, "consumeAll() is not implemented in " + TAG);
		return false;
	}
	

	/**
	 * Builds the Request Bundle for Billing Related Requests
	 *
	 * @param method The Billing Method to Start
	 * @return the created bundle.
	 */
	protected Bundle makeRequestBundle(String method) {
		// Every version 2 request shares these three keys, and callers add their request-specific
		// extras afterwards.
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 2);
		request.putString("PACKAGE_NAME", getPackageName());
		return request;
	}

	public Bundle sendBundleRequest(Bundle request) throws RemoteException {
		// Synchronous binder call. A RemoteException propagates out of the caller's run.
		return mService.sendBillingRequest(request);
	}

	
	
	/**
	 * Background Worker Class To Check Billing Supported
	 */
	class CheckBillingSupported extends AbstractBillingRequest {
		/**
		 * Null unless set by the one-argument constructor, in which case ITEM_TYPE is added to the
		 * request.
		 */
		public String mProductType = null;

		@Deprecated
		public CheckBillingSupported() {
			super(-1, V2BillingService.this);
		}

		public CheckBillingSupported(String productType) {
			super(-1, V2BillingService.this);
			mProductType = productType;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
			if (mProductType != null) {
				request.putString("ITEM_TYPE", mProductType);
			}
			Bundle response = sendBundleRequest(request);
			// The raw code is compared with the ordinal of RESULT_OK, so this depends on the
			// ResponseCode enum order matching the server's numeric codes.
			int responseCode = response.getInt("RESPONSE_CODE");
			Log.i(TAG, "CheckBillingSupported response code: " +
					BillingConstants.ResponseCode.valueOf(responseCode));
			boolean billingSupported = (responseCode ==
					BillingConstants.ResponseCode.RESULT_OK.ordinal());
			ResponseHandler.checkBillingSupportedResponse(billingSupported, mProductType);
			// The support check yields no request id, so the invalid-id marker is returned.
			return BillingConstants.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	/**
	 * Worker Class To Make Request For User To Make Purchase
	 */
	class RequestPurchase extends AbstractBillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;
		public final String mProductType;

		@Deprecated
		public RequestPurchase(String itemId) {
			this(itemId, null, null);
		}

		@Deprecated
		public RequestPurchase(String itemId, String developerPayload) {
			this(itemId, null, developerPayload);
		}

		/**
		 * When built through a deprecated constructor, productType is null and ITEM_TYPE is stored
		 * as null.
		 */
		public RequestPurchase(String itemId, String productType, String developerPayload) {
			super(-1, V2BillingService.this);
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
			mProductType = productType;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString("ITEM_ID", mProductId);
			request.putString("ITEM_TYPE", mProductType);
			// Note that the developer payload is optional.
			if (mDeveloperPayload != null) {
				request.putString("DEVELOPER_PAYLOAD",
						mDeveloperPayload);
			}
			Bundle response = sendBundleRequest(request);
			PendingIntent pendingIntent
					= response.getParcelable("PURCHASE_INTENT");
			// Without a PURCHASE_INTENT no buy page can be shown, so the error is logged and the
			// invalid-id marker is returned.
			if (pendingIntent == null) {
				Log.e(TAG, "Error with requestPurchase");
				return BillingConstants.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}

			Intent intent = new Intent();
			// Passes the pending intent to ResponseHandler, together with a new empty Intent, so
			// the buy page can be launched.
			ResponseHandler.buyPageIntentResponse(pendingIntent, intent);
			// REQUEST_ID ties a later response code to this request. A missing key yields the
			// invalid-id marker.
			return response.getLong("REQUEST_ID",
					BillingConstants.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(BillingConstants.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	/**
	 * Worker Class to restore transactions
	 */
	class RestoreTransactions extends AbstractBillingRequest {
		long mNonce;

		public RestoreTransactions() {
			super(-1, V2BillingService.this);
		}

		@Override
		protected long run() throws RemoteException {
			// A fresh nonce is made on every run and kept in the field so that onRemoteException
			// can remove it.
			mNonce = Security.generateNonce();
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong("NONCE", mNonce);
			Bundle response = sendBundleRequest(request);
			logResponseCode("restoreTransactions", response);
			BillingConstants.ResponseCode responseCode = BillingConstants.ResponseCode.valueOf(
					response.getInt("RESPONSE_CODE"));
			// The immediate response code is reported through ResponseHandler together with this
			// request.
			ResponseHandler.responseRestoreTransactionReceived(this, responseCode);
			return response.getLong("REQUEST_ID",
					BillingConstants.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void onRemoteException(RemoteException e) {
			super.onRemoteException(e);
			// Removes the nonce so that one from a failed send is not left registered with
			// Security.
			Security.removeNonce(mNonce);
		}

		@Override
		protected void responseCodeReceived(BillingConstants.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	/**
	 * Worker class to Confirm Notifications
	 */
	class ConfirmNotifications extends AbstractBillingRequest {
		final String[] mNotifyIds;

		public ConfirmNotifications(int startId, String[] notifyIds) {
			super(startId, V2BillingService.this);
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			// The ids come from dispatchPurchaseResponse's batch of notification ids.
			request.putStringArray("NOTIFY_IDS", mNotifyIds);
			Bundle response = sendBundleRequest(request);
			logResponseCode("confirmNotifications", response);
			return response.getLong("REQUEST_ID",
					BillingConstants.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}
	
	/**
	 * Worker Class To Get Purchase Information
	 */
	class GetPurchaseInformation extends AbstractBillingRequest {
		long mNonce;
		final String[] mNotifyIds;

		public GetPurchaseInformation(int startId, String[] notifyIds) {
			super(startId, V2BillingService.this);
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			// As in RestoreTransactions, the nonce is stored so that a failed send can remove it.
			mNonce = Security.generateNonce();
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", mNonce);
			// Asks for the purchase details behind these notification ids. The nonce is sent
			// alongside them.
			request.putStringArray("NOTIFY_IDS", mNotifyIds);
			Bundle response = sendBundleRequest(request);
			logResponseCode("getPurchaseInformation", response);
			return response.getLong("REQUEST_ID",
					BillingConstants.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void onRemoteException(RemoteException e) {
			super.onRemoteException(e);
			Security.removeNonce(mNonce);
		}
	}
}
