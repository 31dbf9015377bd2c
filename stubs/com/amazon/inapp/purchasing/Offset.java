/* Stand-in for the Amazon In-App Purchasing SDK (served by no reachable registry; there is no Amazon
 * Appstore here). See PurchasingManager: nothing is owned and every purchase fails, unless a test
 * grants an item with PurchasingManager.grantPurchaseForTest or grantSubscriptionForTest.
 * This class marks where a page of purchase updates starts. */
package com.amazon.inapp.purchasing;

public final class Offset {

    /** The start of the user's purchase history. */
    public static final Offset BEGINNING = new Offset();

    private Offset() {
    }
}
