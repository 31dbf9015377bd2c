/* Stand-in for the Amazon In-App Purchasing SDK (served by no reachable registry; there is no Amazon
 * Appstore here). See PurchasingManager: nothing is owned and every purchase fails, unless a test
 * grants an item with PurchasingManager.grantPurchaseForTest or grantSubscriptionForTest.
 * This class is the answer to one purchase request: its status and, when it succeeded, the receipt. */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

    public enum PurchaseRequestStatus {
        SUCCESSFUL, FAILED, ALREADY_ENTITLED, INVALID_SKU
    }

    private final String requestId;
    private final PurchaseRequestStatus status;
    private final Receipt receipt;

    PurchaseResponse(String requestId, PurchaseRequestStatus status, Receipt receipt) {
        this.requestId = requestId;
        this.status = status;
        this.receipt = receipt;
    }

    public String getRequestId() {
        return requestId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return status;
    }

    /** @return the receipt, or null if the purchase did not succeed */
    public Receipt getReceipt() {
        return receipt;
    }
}
