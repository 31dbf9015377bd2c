package com.bririlin.appstudio.market;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.BillingManager;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;

/**
 * The BillingManager for Google Play. It binds to the app's billing service
 * (V2BillingService or V3BillingService, as the service intent names) and
 * hands it the app's requests; those made before the service is bound run
 * once it is.
 *
 * @see com.bririlin.appstudio.billing.BillingManager
 */
public class GoogleBillingManager extends BillingManager {
	private static final String TAG = GoogleBillingManager.class.getSimpleName();
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBSCRIPTION = "subs";

	/**
	 * Keeps what the store said it supports. Registered with the ResponseHandler
	 * while its billing manager lives.
	 */
	public static class AppStudioPurchaseObserver {
		private volatile boolean mInAppItemSupported = false;
		private volatile boolean mSubscriptionSupported = false;

		public AppStudioPurchaseObserver() {
		}

		/** @param type "subs" for subscriptions; "inapp" or null for in-app items */
		public void onBillingSupported(boolean supported, String type) {
			if (ITEM_TYPE_SUBSCRIPTION.equals(type)) {
				mSubscriptionSupported = supported;
			} else {
				mInAppItemSupported = supported;
			}
		}

		public boolean isInAppItemSupported() {
			return mInAppItemSupported;
		}

		public boolean isSubscriptionSupported() {
			return mSubscriptionSupported;
		}
	}

	private final Context mContext;
	private final Intent mServiceIntent;
	private final AppStudioPurchaseObserver mObserver;
	private AbstractBillingService<?> mService;
	private boolean mBound = false;
	private final ArrayList<Runnable> mPendingCalls = new ArrayList<Runnable>();

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (!(binder instanceof AbstractBillingService.LocalBinder)) {
				Log.e(TAG, "Not the app's billing service: " + name);
				return;
			}
			mService = ((AbstractBillingService.LocalBinder) binder).service;
			mService.checkBillingSupported(ITEM_TYPE_INAPP);
			mService.checkBillingSupported(ITEM_TYPE_SUBSCRIPTION);
			ArrayList<Runnable> calls = new ArrayList<Runnable>(mPendingCalls);
			mPendingCalls.clear();
			for (Runnable call : calls) {
				call.run();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	public GoogleBillingManager(Context context, Intent serviceIntent, AppStudioPurchaseObserver observer) {
		mContext = context;
		mServiceIntent = serviceIntent;
		mObserver = observer;
		ResponseHandler.register(observer);
	}

	@Override
	public void initialize() {
		mBound = mContext.bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
		if (!mBound) {
			Log.e(TAG, "Could not bind to " + mServiceIntent.getComponent());
		}
	}

	@Override
	public boolean isInAppItemSupported() {
		return mObserver.isInAppItemSupported();
	}

	@Override
	public boolean isSubscriptionSupported() {
		return mObserver.isSubscriptionSupported();
	}

	@Override
	public boolean consumeAll() {
		return runWhenBound(new Runnable() {
			@Override
			public void run() {
				mService.consumeAll();
			}
		});
	}

	@Override
	public boolean getSkuDetails(final ArrayList<String> skus, final String itemType) {
		return runWhenBound(new Runnable() {
			@Override
			public void run() {
				mService.getSkuDetails(skus, itemType);
			}
		});
	}

	@Override
	public void requestPurchase(String sku) {
		purchase(sku, ITEM_TYPE_INAPP);
	}

	@Override
	public void requestSubscriptionPurchase(String sku) {
		purchase(sku, ITEM_TYPE_SUBSCRIPTION);
	}

	/**
	 * The item type is also the developer payload: V3 appends a nonce to it
	 * and checks both when the purchase comes back.
	 */
	private void purchase(final String sku, final String itemType) {
		boolean sent = runWhenBound(new Runnable() {
			@Override
			public void run() {
				if (!mService.requestPurchase(sku, itemType, itemType)) {
					AppStudioCore.getInstance().notifyPurchaseFailure();
				}
			}
		});
		if (!sent) {
			AppStudioCore.getInstance().notifyPurchaseFailure();
		}
	}

	@Override
	public void restoreTransactions() {
		runWhenBound(new Runnable() {
			@Override
			public void run() {
				mService.restoreTransactions();
			}
		});
	}

	@Override
	public Class getServiceClass() {
		return BillingManager.GOOGLE_V2.equals(Constants.BILLING_MANAGER) ? V2BillingService.class
				: V3BillingService.class;
	}

	@Override
	public void cleanup() {
		if (mBound) {
			mContext.unbindService(mConnection);
			mBound = false;
		}
		mService = null;
		mPendingCalls.clear();
		ResponseHandler.unregister(mObserver);
	}

	/** Runs the call now if the service is bound, else once it is; false if it never will be. */
	private boolean runWhenBound(Runnable call) {
		if (mService != null) {
			call.run();
			return true;
		}
		if (!mBound) {
			return false;
		}
		mPendingCalls.add(call);
		return true;
	}
}
