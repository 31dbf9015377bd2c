/* Stand-in for the Amazon In-App Purchasing SDK (served by no reachable registry; there is no Amazon
 * Appstore here). See PurchasingManager: nothing is owned and every purchase fails, unless a test
 * grants an item with PurchasingManager.grantPurchaseForTest or grantSubscriptionForTest.
 * This class is the proof of one owned item. */
package com.amazon.inapp.purchasing;

public class Receipt {

    private final String sku;
    private final SubscriptionPeriod subscriptionPeriod;

    Receipt(String sku, SubscriptionPeriod subscriptionPeriod) {
        this.sku = sku;
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() {
        return sku;
    }

    /** @return the period of a subscription, or null for any other item */
    public SubscriptionPeriod getSubscriptionPeriod() {
        return subscriptionPeriod;
    }
}
