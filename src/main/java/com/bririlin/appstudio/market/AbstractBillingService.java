package com.bririlin.appstudio.market;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The app's side of a Google Play billing protocol: a Service that the
 * billing manager binds to, which in turn binds to the store's service
 * (mService) and sends it requests, queueing them until the store is bound.
 * Purchase data reaches it as a started intent (PURCHASE_STATE_CHANGED) and
 * is verified before anything is granted.
 *
 * @param <T> the store's service interface
 */
public abstract class AbstractBillingService<T extends IInterface> extends Service {
	private static final String TAG = AbstractBillingService.class.getSimpleName();

	private static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	private static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	private static final String EXTRA_SIGNED_DATA = "inapp_signed_data";
	private static final String EXTRA_SIGNATURE = "inapp_signature";
	private static final String EXTRA_REQUEST_ID = "request_id";
	private static final String EXTRA_RESPONSE_CODE = "response_code";
	private static final String EXTRA_NOTIFICATION_ID = "notification_id";

	/** The store's package: the store's service must be bound by an explicit intent. */
	private static final String STORE_PACKAGE = "com.android.vending";

	/** The store's service, null while not bound. */
	protected T mService;

	private boolean mBoundToStore = false;
	private final LinkedList<AbstractBillingRequest> mPendingRequests = new LinkedList<AbstractBillingRequest>();
	private final HashMap<Long, AbstractBillingRequest> mSentRequests = new HashMap<Long, AbstractBillingRequest>();
	private final IBinder mBinder = new LocalBinder(this);

	private final ServiceConnection mStoreConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = getServiceBinding(service);
			runPendingRequests();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.w(TAG, "Billing service disconnected");
			mService = null;
		}
	};

	/** What the billing manager gets when it binds to this service. */
	static class LocalBinder extends Binder {
		final AbstractBillingService<?> service;

		LocalBinder(AbstractBillingService<?> service) {
			this.service = service;
		}
	}

	protected abstract T getServiceBinding(IBinder service);

	/** The intent that binds the store's service. */
	protected abstract Intent getBinderIntent();

	protected abstract boolean confirmNotifications(int startId, String[] notifyIds);

	protected abstract boolean getPurchaseInformation(int startId, String[] notifyIds);

	public abstract boolean checkBillingSupported();

	public abstract boolean checkBillingSupported(String itemType);

	public abstract boolean requestPurchase(String productId, String itemType, String developerPayload);

	public abstract boolean restoreTransactions();

	/** The purchases in signed data whose checks pass, or null if it fails them. */
	abstract ArrayList<Security.VerifiedPurchase> getVerifiedPurchases(String signedData,
			String signature, boolean skipNonceCheck);

	abstract void dispatchPurchaseResponse(ArrayList<Security.VerifiedPurchase> purchases, int startId);

	abstract boolean getSkuDetails(ArrayList<String> itemIds, String itemType);

	abstract boolean consumeAll();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent == null) ? null : intent.getAction();
		if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(startId, intent.getStringExtra(EXTRA_SIGNED_DATA),
					intent.getStringExtra(EXTRA_SIGNATURE), false);
		} else if (ACTION_RESPONSE_CODE.equals(action)) {
			long requestId = intent.getLongExtra(EXTRA_REQUEST_ID, -1);
			int responseCode = intent.getIntExtra(EXTRA_RESPONSE_CODE,
					BillingConstants.ResponseCode.RESULT_ERROR.ordinal());
			AbstractBillingRequest request = mSentRequests.remove(requestId);
			if (request != null) {
				request.responseCodeReceived(BillingConstants.ResponseCode.valueOf(responseCode));
			}
		} else if (ACTION_NOTIFY.equals(action)) {
			getPurchaseInformation(startId, new String[] { intent.getStringExtra(EXTRA_NOTIFICATION_ID) });
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mBoundToStore) {
			unbindService(mStoreConnection);
			mBoundToStore = false;
		}
		mService = null;
		super.onDestroy();
	}

	/**
	 * Verifies the store's purchase data and hands the purchases on. Data that
	 * fails the checks grants nothing; when it came from a purchase the user
	 * just made, the user is told that the purchase failed.
	 */
	protected void purchaseStateChanged(int startId, String signedData, String signature, boolean skipNonceCheck) {
		ArrayList<Security.VerifiedPurchase> purchases = getVerifiedPurchases(signedData, signature, skipNonceCheck);
		if (purchases == null) {
			Log.w(TAG, "Purchase data was not verified, nothing granted");
			if (!skipNonceCheck) {
				AppStudioCore.getInstance().notifyPurchaseFailure();
			}
			return;
		}
		dispatchPurchaseResponse(purchases, startId);
	}

	/** The RESPONSE_CODE of a store answer; the store leaves it out when it is RESULT_OK. */
	protected long getResponseCode(Bundle bundle) {
		Object code = bundle.get("RESPONSE_CODE");
		if (code == null) {
			return BillingConstants.ResponseCode.RESULT_OK.ordinal();
		} else if (code instanceof Number) {
			return ((Number) code).longValue();
		}
		Log.e(TAG, "Unexpected type for RESPONSE_CODE: " + code.getClass().getName());
		return BillingConstants.ResponseCode.RESULT_ERROR.ordinal();
	}

	/** Starts binding the store's service; true if the binding is under way. */
	boolean bindToStore() {
		if (mBoundToStore) {
			return true;
		}
		Intent intent = getBinderIntent();
		if (intent.getPackage() == null) {
			intent.setPackage(STORE_PACKAGE);
		}
		try {
			mBoundToStore = bindService(intent, mStoreConnection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.e(TAG, "Security exception: " + e);
		}
		if (!mBoundToStore) {
			Log.e(TAG, "Could not bind to the billing service");
		}
		return mBoundToStore;
	}

	void addPendingRequest(AbstractBillingRequest request) {
		mPendingRequests.add(request);
	}

	void addSentRequest(long requestId, AbstractBillingRequest request) {
		mSentRequests.put(requestId, request);
	}

	/** Runs the requests that waited for the store; if it goes away again, the rest wait on. */
	private void runPendingRequests() {
		while (mService != null && !mPendingRequests.isEmpty()) {
			mPendingRequests.remove().runIfConnected();
		}
	}
}
