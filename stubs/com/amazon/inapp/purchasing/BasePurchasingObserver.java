/* Stand-in for the Amazon In-App Purchasing SDK (served by no reachable registry; there is no Amazon
 * Appstore here). See PurchasingManager: nothing is owned and every purchase fails, unless a test
 * grants an item with PurchasingManager.grantPurchaseForTest or grantSubscriptionForTest.
 * This class is the base of the app's observer; its callbacks do nothing until overridden. */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {

    /** @param context the app's context (the stand-in needs none) */
    public BasePurchasingObserver(Context context) {
    }

    /** Called on the main thread with the answer to PurchasingManager.initiatePurchaseRequest. */
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    }

    /** Called on the main thread with the answer to PurchasingManager.initiatePurchaseUpdatesRequest. */
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    }
}
