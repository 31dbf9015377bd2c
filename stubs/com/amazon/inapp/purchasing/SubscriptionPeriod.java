/* Stand-in for the Amazon In-App Purchasing SDK (served by no reachable registry; there is no Amazon
 * Appstore here). See PurchasingManager: nothing is owned and every purchase fails, unless a test
 * grants an item with PurchasingManager.grantPurchaseForTest or grantSubscriptionForTest.
 * This class is the time a subscription runs. */
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod {

    private final Date startDate;
    private final Date endDate;

    SubscriptionPeriod(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    /** @return the end, or null while the subscription runs on */
    public Date getEndDate() {
        return endDate;
    }
}
