package com.bririlin.appstudio.billing;

/**
 * Defines product purchase states.
 */
public enum PurchaseState {
    PURCHASED,
    FAILED,
    REFUNDED,
    INVALID_PRODUCT_ID,
    ALREADY_PURCHASED,
    SUBSCRIPTION_EXPIRED;

    /**
     * Look up the appropriate PurchaseState for the numeric value given in a Google Play payload.
     *
     * @param code The numeric value from Google Play payloads, indicating the state of the purchase
     * @return The corresponding PurchaseState.
     */
    public static PurchaseState getStateForGooglePlayStateCode(int code) {
        final PurchaseState state;
        // Codes 0 to 3 map directly to states. Any other code maps to FAILED. INVALID_PRODUCT_ID
        // and ALREADY_PURCHASED never come from this mapping.
        switch (code) {
            case 0:
                state = PURCHASED;
                break;
            case 1:
                state = FAILED;
                break;
            case 2:
                state = REFUNDED;
                break;
            case 3:
                state = SUBSCRIPTION_EXPIRED;
                break;
            default:
                state = FAILED;
        }
        return state;
    }
}
