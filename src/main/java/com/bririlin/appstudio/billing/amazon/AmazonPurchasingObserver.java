package com.bririlin.appstudio.billing.amazon;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.billing.PurchaseState;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.util.Log;

import java.util.Date;
import java.util.Set;

/**
 * Implementation of the Observer class. It extends the
 * BasePurchasingObserver class.  As long as the client registers an object
 * derived from BasePurchasingObserver with the PurchasingManager, it
 * should be able to receive all Notifications through that class.
 */
public class AmazonPurchasingObserver extends BasePurchasingObserver {

    private static final String TAG = AmazonPurchasingObserver.class.getSimpleName();

    /**
     * Public constructor for the Observer object.
     *
     * @param context to application context.
     */
    public AmazonPurchasingObserver(final Context context) {
        // Pass the Context up to BasePurchasingObserver
        super(context);
    }

    /**
     * {@inheritDoc}
     *
     * @see com.amazon.inapp.purchasing.BasePurchasingObserver#onPurchaseResponse(com.amazon.inapp.purchasing.PurchaseResponse)
     */
    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        // The database work runs on a new thread, so this callback returns without waiting for it.
        super.onPurchaseResponse(purchaseResponse);

        new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            PurchaseState purchaseState = null;
            final Receipt receipt = purchaseResponse.getReceipt();

            if (receipt != null) {
                // The state is computed only when a receipt is present. A missing receipt leaves
                // it null.
                purchaseState = getPurchaseState(purchaseResponse.getPurchaseRequestStatus());
                final String orderId = purchaseResponse.getRequestId();

                handleReceipt(receipt, purchaseState, orderId);
            }

            // Failure is reported for a missing receipt or FAILED only. INVALID_PRODUCT_ID is
            // recorded but not reported as a failure.
            if (receipt == null || purchaseState == PurchaseState.FAILED) {
                        final AppStudioCore appStudioCore = AppStudioCore.getInstance();
                        appStudioCore
                        .notifyPurchaseFailure();
            }
        } catch (DatabaseException de) {
            Log.e(TAG, "Failed to handle a purchase response", de); //$NON-NLS-1$
        }
            }
        }).start();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.amazon.inapp.purchasing.BasePurchasingObserver#onPurchaseUpdatesResponse(com.amazon.inapp.purchasing.PurchaseUpdatesResponse)
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        super.onPurchaseUpdatesResponse(purchaseUpdatesResponse);

        new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            final Set<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
            if (receipts != null) {
                for (final Receipt receipt : receipts) {
                    // Every receipt in an update is treated as PURCHASED, and no order id is
                    // recorded.
                    handleReceipt(receipt, PurchaseState.PURCHASED, null);
                }
            }

            final Set<String> revokedProducts = purchaseUpdatesResponse.getRevokedSkus();
            if (revokedProducts != null) {
                for (final String productId : revokedProducts) {
                    MarketHistory.revokeProduct(productId);
                }
                        // This notification runs whenever the revoked set is non-null, even if it
                        // is empty.
                        final AppStudioCore appStudioCore = AppStudioCore.getInstance();
                        appStudioCore.handleIssuePurchaseStateChanged();
            }
        } catch (DatabaseException de) {
            Log.e(TAG, "Failed to handle a purchase response", de); //$NON-NLS-1$
        }
            }
        }).start();

        // The next page is requested straight away on this thread, not after the worker finishes.
        // Pages can therefore be processed on several threads at once.
        if (purchaseUpdatesResponse.isMore()) {
            final Offset offset = purchaseUpdatesResponse.getOffset();
            PurchasingManager.initiatePurchaseUpdatesRequest(offset);
        }
    }

    /**
     * Handles a single receipt, if it represents a new purchase.
     *
     * @param receipt     A receipt, whether PURCHASED or a "cleared purchase receipt"
     * @param purchaseState the purchase state
     * @param orderId the order ID
     * @throws DatabaseException if there was a problem saving the receipt to the local database.
     */
    private void handleReceipt(Receipt receipt, PurchaseState purchaseState, String orderId) throws DatabaseException {
        // Get the product identifier:
        final String productId = receipt.getSku();

        // Use the current time as the purchase date:
        final long timestamp = System.currentTimeMillis();

        // Determine if this was a subscription
        SubscriptionPeriod subscriptionPeriod = receipt.getSubscriptionPeriod();
        // A subscription period on the receipt is the only thing that sends it down the
        // subscription path.
        if (subscriptionPeriod != null) {
            // A subscription item, deal with it via the subscription code path
            handleSubscriptionPurchase(purchaseState, productId, subscriptionPeriod, timestamp);
        } else {
        // Handle the receipt:
        handleIssuePurchase(purchaseState, orderId, productId, timestamp);
    }
        }

    /**
     * Method used to handle a subscription purchase
     * @param purchaseState Purchase state associated with the subscription
     * @param sku String identifier associated with the subscription
     * @param subscriptionPeriod The subscription period associated with this subscription
     * @param timestamp The timestamp at which this purchase state was obtained
     */
    private void handleSubscriptionPurchase(PurchaseState purchaseState, String sku, SubscriptionPeriod subscriptionPeriod, long timestamp) throws DatabaseException {
        final Subscription selectedSubscription = Subscription.subscriptionForIdentifier(sku, true);

        String parentSku = sku;
        // A child subscription's events are recorded under its parent identifier. With no
        // subscription found, the receipt's own sku is used.
        if (selectedSubscription != null && selectedSubscription.parentIdentifier != null) {
            parentSku = selectedSubscription.parentIdentifier;
        }

        final Date startDate = subscriptionPeriod.getStartDate();
        final Date expirationDate = subscriptionPeriod.getEndDate();

        MarketHistory.handleSubscriptionEvent(null, parentSku, purchaseState, timestamp, startDate, expirationDate, null);
        // Expired means the end date is at or before now. A null end date counts as not expired.
        final boolean hasExpired = (expirationDate != null && expirationDate.getTime() <= System.currentTimeMillis());
        // Issues are marked purchased only for a live subscription in a purchased state. Other
        // states are still recorded above.
        if (!hasExpired && (purchaseState == PurchaseState.PURCHASED || purchaseState == PurchaseState.ALREADY_PURCHASED)) {
            Issue.setMostRecentBeforeDateAsPurchased(startDate, selectedSubscription);
        }
        final AppStudioCore appStudioCore = AppStudioCore.getInstance();
        // Listeners are notified whatever the state was.
        appStudioCore.handleIssuePurchaseStateChanged();
    }

    private void handleIssuePurchase(PurchaseState purchaseState, final String orderId, final String productId, final long timestamp) throws DatabaseException {
        // The event is recorded for every state, including FAILED, before the issue is updated.
        MarketHistory.handlePurchaseEvent(orderId, productId, purchaseState, timestamp, null);

        if (purchaseState == PurchaseState.PURCHASED || purchaseState == PurchaseState.ALREADY_PURCHASED) {
            //Update the issue so we know it was purchased
            final Issue selectedIssue = Issue.issueForPurchaseId(productId);
            if (selectedIssue != null) {
                // An existing purchase date is kept. Restored receipts use the current time, so
                // overwriting would move the date forward on every restore.
                if (selectedIssue.getPurchaseDate() == null) {
                    final Date purchaseDate = new Date(timestamp);
                    selectedIssue.setPurchaseDate(purchaseDate);
                    // Save the issue
                    try {
                final AppStudioCore core = AppStudioCore.getInstance();
                        selectedIssue.save(core.getWritableDatabase(), true);
                    } catch (DatabaseException ex) {
                        // The error is logged and not rethrown, so the event recorded above stays
                        // in place.
                        Log.w(TAG, "fail to save issue " + ex); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    /**
     * Maps the given Amazon request status value into the corresponding PurchaseState enum value.
     *
     * @param requestStatus a PurchaseRequestStatus enum value
     * @return requestStatus, but mapped to a locally usable state for this payment system.
     */
    private PurchaseState getPurchaseState(PurchaseResponse.PurchaseRequestStatus requestStatus) {
        final PurchaseState state;
        // Statuses not listed here map to FAILED, which reports a failure to the user.
        switch (requestStatus) {
            case SUCCESSFUL:
                state = PurchaseState.PURCHASED;
                break;
            case FAILED:
                state = PurchaseState.FAILED;
                break;
            case ALREADY_ENTITLED:
                state = PurchaseState.ALREADY_PURCHASED;
                break;
            case INVALID_SKU:
                state = PurchaseState.INVALID_PRODUCT_ID;
                break;
            default:
                state = PurchaseState.FAILED;
        }
        return state;
    }
}
