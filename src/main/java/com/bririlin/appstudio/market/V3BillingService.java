/*
 * Binds to the version 3 in-app billing service through IInAppBillingService and implements the
 * same billing operations with direct AIDL calls that pass API_VERSION 3. A purchase starts with
 * getBuyIntent, whose pending intent goes both to ResponseHandler and out as a broadcast. Owned
 * items are read by paging getPurchases with a continuation token, first for "inapp" and then for
 * "subs". Each signed record is handed to purchaseStateChanged. Verification parses the purchase
 * JSON, checks the signature with Security.verifyPurchaseV3 and, unless told to skip, matches the
 * nonce appended to the developer payload against nonces Security has issued, consuming it on a
 * match. Notifications have no counterpart here, so confirmation does nothing and
 * purchase-information requests run a restore.
 */
package com.bririlin.appstudio.market;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.BaseFeaturedManagerActivity;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.billing.PurchaseState;
import com.bririlin.appstudio.market.util.BillingHelper;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class V3BillingService extends AbstractBillingService<IInAppBillingService> {
	private static final String TAG = V3BillingService.class.getSimpleName();
	/**
	 * Version argument passed to every IInAppBillingService call in this class.
	 */
	private static final int API_VERSION = 3;


	
	public V3BillingService() {
	}


	@Override
	protected IInAppBillingService getServiceBinding(IBinder service) {
		return IInAppBillingService.Stub.asInterface(service);
	}

	@Override
	protected Intent getBinderIntent() {
		// Action of the version 3 billing service that the base class binds to.
		return new Intent("com.android.vending.billing.InAppBillingService.BIND");
	}

	

	@Override
	public boolean checkBillingSupported() {
		// The no-argument worker checks the "inapp" type.
		return new CheckBillingSupported().runRequest();
	}

	@Override
	public boolean checkBillingSupported(String itemType) {
		return new CheckBillingSupported(itemType).runRequest();
	}

	/**
	 * isNonceConfirmed later recognises only payloads that contain "inapp" or "subs". It strips
	 * that word's length from the front and parses the rest as a long, so "inapp" plus nonce 42
	 * gives "inapp42".
	 */
	@Override
	public boolean requestPurchase(String productId, String itemType, String developerPayload) {
		// A nonce is appended to the developer payload. The purchase echoes
		// the payload back, and isDeveloperPayloadOk checks the nonce to
		// protect against replayed transactions.
		return new RequestPurchase(productId, itemType, developerPayload + Security.generateNonce()).runRequest();
	}
	
	@Override
	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	@Override
	public boolean getSkuDetails(ArrayList<String> itemIds, String itemType) {
		return new GetSkus(itemIds, itemType).runRequest();
	}

	@Override
	public boolean consumeAll() {
		return new ConsumeAll().runRequest();
	}
	
	/**
	 * Returns true without contacting the service.
	 */
	@Override
	protected boolean confirmNotifications(int startId, String[] notifyIds) {
		// always "confirm" in v3
		return true;
	}

	/**
	 * startId and notifyIds are ignored.
	 */
	@Override
	protected boolean getPurchaseInformation(int startId, String[] notifyIds) {
		// V3 automatically processes updates from restoreTransactions, so just run it
		return new RestoreTransactions().runRequest();
	}

	@Override
	ArrayList<Security.VerifiedPurchase> getVerifiedPurchases(String signedData,
			String signature, boolean skipNonceCheck) {
		// Stays null when the signature or nonce check fails or the JSON cannot be parsed, so null
		// means rejected. Otherwise the result is a one-element list.
		ArrayList<Security.VerifiedPurchase> purchases = null;
		try {
			JSONObject jObject = new JSONObject(signedData);
			String orderId = jObject.optString("orderId");
			String productId = jObject.optString("productId");
			long purchaseTime = jObject.optLong("purchaseTime");
			int responseCodeInt = jObject.optInt("purchaseState");
			// Maps Google Play's numeric purchaseState onto the app's PurchaseState.
			PurchaseState responseCode = PurchaseState.getStateForGooglePlayStateCode(responseCodeInt);
			String developerPayload = jObject.optString("developerPayload");
			
			
			
			// process as test data if the product id equals android.test.purchased
			boolean testOverride = productId.equals("android.test.purchased");
			
			
			// The test product skips only the signature check. It still goes through the nonce
			// check unless skipNonceCheck is set.
			if (!testOverride && ! Security.verifyPurchaseV3(signedData, signature)) {
				return null;
			}else if (!skipNonceCheck && !isDeveloperPayloadOk(developerPayload)) {
				// Security.verifyPurchase ensures that signedData wasn't tampered with;
				// this call ensures that it's not a replay attack (repeat transaction)
				return null;
			}else{
				purchases = new ArrayList<Security.VerifiedPurchase>();
			}
			
			// The notification id is null because version 3 purchases carry none.
			purchases.add(
					new Security.VerifiedPurchase(responseCode, null, productId, orderId, 
							purchaseTime, developerPayload)
					);
		} catch (JSONException e) {
		    Log.e(TAG, e.getMessage());
		}
		return purchases;
	}
	
	
	/**
	 * @param developerPayload the developer payload in the
	 *     purchase.
	 * @return true if the developerPayload carries an 'inapp' or 'subs'
	 *     nonce that matches a nonce stored in our system; else false.
	 */
	private boolean isDeveloperPayloadOk(String developerPayload) {
		// Tries "inapp" first, then "subs". A match removes the nonce, so the same payload passes
		// only once.
		return isNonceConfirmed(developerPayload, "inapp") ||
				isNonceConfirmed(developerPayload, "subs");
	}

	private boolean isNonceConfirmed(String developerPayload, String type) {
		long nonce = -1;
		boolean containSubs = false;
		boolean nonceConfirmed = false;
		
		
		// When type appears, everything after the first type.length() characters is parsed as the
		// nonce. For example, "subs77" gives 77.
		containSubs = developerPayload.contains(type);
		if (containSubs) {
			String nonceString = developerPayload.substring(type.length());
			nonce = new Long(nonceString);
			
			nonceConfirmed = Security.isNonceKnown(nonce);
		}
		
		// then remove the subs or inapp nonce
		if (nonceConfirmed) {
			// Consuming the nonce makes a second purchase record with the same payload fail this
			// check.
			Security.removeNonce(nonce);
		}
		
		return nonceConfirmed;
	}

	
	
	@Override
	void dispatchPurchaseResponse(
			ArrayList<Security.VerifiedPurchase> purchases, int startId) {
        // Unlike version 2, there is no confirmation step after reporting.
        for (Security.VerifiedPurchase vp : purchases) {
            ResponseHandler.purchaseResponse(this, vp.purchaseState, vp.productId,
                    vp.orderId, vp.purchaseTime, vp.developerPayload);
        }
	}
	
	
	

	/**
	 * Worker Class to Check Billing Supported
	 */
	class CheckBillingSupported extends AbstractBillingRequest {
		String mProductType;

		public CheckBillingSupported() {
			super(-1, V3BillingService.this);
			// Defaults to the "inapp" type.
			mProductType = "inapp";
		}

		public CheckBillingSupported(String productType) {
			super(-1, V3BillingService.this);
			mProductType = productType;
		}

		@Override
		protected long run() throws RemoteException {
			// The service returns the code directly. It is compared with the ordinal of RESULT_OK,
			// as in version 2.
			long response = mService.isBillingSupported(API_VERSION, getPackageName(), mProductType);
			 Log.i(TAG, "CheckBillingSupported response code: " + response);
			 boolean billingSupported = response == BillingConstants.ResponseCode.RESULT_OK.ordinal();
			 ResponseHandler.checkBillingSupportedResponse(billingSupported, mProductType);
			 return BillingConstants.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}
	}

	/**
	 * Worker Class for Billing Service to Request Purchase Response
	 */
	class RequestPurchase extends AbstractBillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;
		public final String mProductType;

		public RequestPurchase(String itemId, String productType, String developerPayload) {
			super(-1, V3BillingService.this);
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
			mProductType = productType;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle response = mService.getBuyIntent(API_VERSION, getPackageName(),
					mProductId, mProductType, mDeveloperPayload);
			PendingIntent pendingIntent = response.getParcelable("BUY_INTENT");
			
			
			long responseCode = getResponseCode(response);
			// In this case neither the buy page nor the broadcast happens, and BillingHelper
			// handles the item instead.
			if (7L == responseCode) {
			    // the item is already owned
				BillingHelper.handleAlreadyOwnedItem(mProductId);
				return BillingConstants.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}else if (pendingIntent == null) {
				return BillingConstants.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			

			
			Intent intent = new Intent();
			ResponseHandler.buyPageIntentResponse(pendingIntent, intent);
            
			// send BM pending intent
            Intent bmIntent = new Intent(BaseFeaturedManagerActivity.BILLING_MANAGER_PURCHASE_EVENT);
            // The broadcast lets receivers of BILLING_MANAGER_PURCHASE_EVENT get the same pending
            // intent that ResponseHandler gets.
            bmIntent.putExtra(BaseFeaturedManagerActivity.BM_PENDING_INTENT_EXTRA, pendingIntent);
            sendBroadcast(bmIntent);
            
            
            
			// A missing REQUEST_ID yields the invalid-id marker.
			return response.getLong("REQUEST_ID", 
			        BillingConstants.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

	}
	
	
	/**
	 * Worker Class for Restoring Transactions
	 */
	class RestoreTransactions extends AbstractBillingRequest {
		public RestoreTransactions() {
			super(-1, V3BillingService.this);
		}

		@Override
		protected long run() throws RemoteException {
			// query purchase items
			long responseCodeInapp = doRequestCall("inapp");
			
			
			// query subscriptions
			long responseCodeSub = doRequestCall("subs");
			
			// Returns the larger of the two final codes, so inapp 0 and subs 3 give 3, and a
			// nonzero code from either type comes through.
			return Math.max(responseCodeInapp, responseCodeSub);
		}
		
		/**
		 * Pages through getPurchases until no continuation token comes back. Returns the response
		 * code of the last page.
		 */
		private long doRequestCall(String productType) throws RemoteException {
			String continueToken = null;
			int responseCodeInt = -1;
			
			do{
				// query responses
				Bundle response = mService.getPurchases(API_VERSION, getPackageName(), 
                        productType, continueToken);
                // The token is read before the page is processed. A null token ends the loop after
                // this page.
                continueToken = response.getString("INAPP_CONTINUATION_TOKEN");
				responseCodeInt = response.getInt("RESPONSE_CODE");
                ArrayList<String> purchaseDataList = response.getStringArrayList(
                        "INAPP_PURCHASE_DATA_LIST");
				
				
				
				// process results
                if (purchaseDataList != null && purchaseDataList.size() > 0) {
                    // The signature list is read as parallel to the data list: signature i belongs
                    // to record i.
                    ArrayList<String> signatureList = response.getStringArrayList(
                            "INAPP_DATA_SIGNATURE_LIST");
					
					int size = purchaseDataList.size();
					for (int i=0;i<size;i++) {
						String signedData = purchaseDataList.get(i);
						String signature = signatureList.get(i);
						
						
						// handle state change
						purchaseStateChanged(-1, signedData, signature, true);
					}
					
					
					// dispatch event to restore transactions
					BillingConstants.ResponseCode code = BillingConstants.ResponseCode.valueOf(
							new Long(responseCodeInt).intValue());
					// Reported once for each page that had records, using that page's response
					// code.
					ResponseHandler.responseRestoreTransactionReceived(this, code);
					
				}else if ("subs".equals(productType) && 
                        MarketHistory.isSubscriptionHistoryUpdated()) {
					// if purchase item is subscription and local subscription state is updated
					// then report app to refresh UI
					AppStudioCore.getInstance().handleIssuePurchaseStateChanged();
				}
				
				
			}while(continueToken != null);
				
			return responseCodeInt;
		}

		@Override
        protected void responseCodeReceived(BillingConstants.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }

        @Override
        protected void onRemoteException(RemoteException e) {
            super.onRemoteException(e);
        }
	}
	
	/**
	 * Used to get SKU details
	 */
	class GetSkus extends AbstractBillingRequest {
		/**
		 * Sent to the service as ITEM_ID_LIST.
		 */
		private ArrayList<String> mIds;
		private String mItemType;

		public GetSkus(ArrayList<String> ids, String itemType) {
			super(-1, V3BillingService.this);
			mIds = ids;
			mItemType = itemType;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle skusBundle = new Bundle();
	        skusBundle.putStringArrayList("ITEM_ID_LIST", mIds);
	        Bundle response = mService.getSkuDetails(API_VERSION, getPackageName(), 
	                mItemType, skusBundle);

	        ArrayList<String> details = response.getStringArrayList(
	                "DETAILS_LIST");
			// Only a non-empty list reaches ResponseHandler. An empty or missing list shows up
			// only in the returned code.
			if (details != null && !details.isEmpty()) {
				ResponseHandler.skuDetailsReceived(details);
	        }
			
	        return getResponseCode(response);
		}
	}
	
	/**
	 * Consumes every owned in-app item across all pages of getPurchases.
	 */
	class ConsumeAll extends AbstractBillingRequest {
		public ConsumeAll() {
			super(-1, V3BillingService.this);
		}

		@Override
		protected long run() throws RemoteException {
			String continueToken = null;
			// Only "inapp" items are queried, so subscriptions are left untouched.
			String productType = "inapp";
			long response = 0;
			
			do {
			    Bundle queryResponse = mService.getPurchases(API_VERSION, getPackageName(), 
                        productType, continueToken);
			    // Overwritten on each page, so the code of the last page is returned.
			    response = queryResponse.getLong("RESPONSE_CODE");
                continueToken = queryResponse.getString("INAPP_CONTINUATION_TOKEN");
                ArrayList<String> purchaseDataList = queryResponse.getStringArrayList(
                        "INAPP_PURCHASE_DATA_LIST");
                if (purchaseDataList != null) {
                    for (String purchaseDataString : purchaseDataList) {
                        try {
                            JSONObject purchaseData = new JSONObject(purchaseDataString);
                            // Each record's purchaseToken is passed to consumePurchase, whose
                            // result is not checked. A record without a token is logged and
                            // skipped while the loop continues.
                            String purchageToken = purchaseData.getString("purchaseToken");
                            mService.consumePurchase(API_VERSION, getPackageName(), purchageToken);
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }                   
                    }
                }
			} while (continueToken != null);

	        return response;
		}
		
	}
}
