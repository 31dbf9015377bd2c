/* Stand-in for the Amazon In-App Purchasing SDK (served by no reachable registry; there is no Amazon
 * Appstore here). See PurchasingManager: nothing is owned and every purchase fails, unless a test
 * grants an item with PurchasingManager.grantPurchaseForTest or grantSubscriptionForTest.
 * This class is one page of the user's purchases: owned receipts and revoked SKUs. */
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {

    private final String requestId;
    private final Set<Receipt> receipts;
    private final Set<String> revokedSkus;
    private final boolean more;
    private final Offset offset;

    PurchaseUpdatesResponse(String requestId, Set<Receipt> receipts, Set<String> revokedSkus,
            boolean more, Offset offset) {
        this.requestId = requestId;
        this.receipts = receipts;
        this.revokedSkus = revokedSkus;
        this.more = more;
        this.offset = offset;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }

    public Set<String> getRevokedSkus() {
        return revokedSkus;
    }

    /** @return true if another page follows, asked for with {@link #getOffset()} */
    public boolean isMore() {
        return more;
    }

    public Offset getOffset() {
        return offset;
    }
}
