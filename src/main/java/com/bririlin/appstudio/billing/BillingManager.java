/*
 * Defines the billing operations the app relies on and picks a concrete store backend from the
 * configured Constants.BILLING_MANAGER value. Callers get an instance through createInstance, call
 * initialize, and then use the purchase, restore and query methods. cleanup does nothing unless a
 * backend overrides it.
 */
package com.bririlin.appstudio.billing;

import android.content.Context;
import android.content.Intent;

import com.bririlin.appstudio.billing.amazon.AmazonBillingManager;
import com.bririlin.appstudio.market.GoogleBillingManager;
import com.bririlin.appstudio.market.V2BillingService;
import com.bririlin.appstudio.market.V3BillingService;
import com.bririlin.appstudio.util.Constants;

import java.util.ArrayList;

public abstract class BillingManager {
	public static final String GOOGLE_V2 = "googleV2";
	/**
	 * The value "google" selects the V3 service.
	 */
	public static final String GOOGLE_V3 = "google";
	public static final String TEST = "test";
	
	/**
	 * Both Google choices build a GoogleBillingManager with a new purchase observer and differ
	 * only in the service class the intent targets. The test value yields a TestBillingManager,
	 * and any other value, including an unknown string, falls to the Amazon backend.
	 */
	public static BillingManager createInstance(Context context) {
		if (Constants.BILLING_MANAGER.equals(BillingManager.GOOGLE_V2)) {
			Intent billingServiceIntent = new Intent(context, V2BillingService.class);
			GoogleBillingManager.AppStudioPurchaseObserver aspo = new GoogleBillingManager.AppStudioPurchaseObserver();
			return new GoogleBillingManager(context, billingServiceIntent, aspo);
		} else if (Constants.BILLING_MANAGER.equals(BillingManager.GOOGLE_V3)) {
			Intent billingServiceIntent = new Intent(context, V3BillingService.class);
			GoogleBillingManager.AppStudioPurchaseObserver aspo = new GoogleBillingManager.AppStudioPurchaseObserver();
			return new GoogleBillingManager(context, billingServiceIntent, aspo);
		} else if (Constants.BILLING_MANAGER.equals(BillingManager.TEST)) {
			return new TestBillingManager();
		} else {
			return new AmazonBillingManager(context);
		}
	}

	public abstract void initialize();
	
	public abstract boolean isInAppItemSupported();
	public abstract boolean isSubscriptionSupported();
	public abstract boolean consumeAll();
	public abstract boolean getSkuDetails(ArrayList<String> skus, String context);
	
	public abstract void requestPurchase(String sku);
	public abstract void requestSubscriptionPurchase(String sku);
	
	public abstract void restoreTransactions();
	
	public abstract Class getServiceClass();
	
	public void cleanup() {}
}
