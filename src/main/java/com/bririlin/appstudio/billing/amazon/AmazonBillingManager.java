/*
 * Sends billing requests to Amazon's PurchasingManager; results come back asynchronously through
 * the observer created in the constructor, not through these methods' return values. initialize
 * registers that observer before requesting the user ID and purchase updates, so the responses to
 * those requests reach it.
 */
package com.bririlin.appstudio.billing.amazon;

import android.content.Context;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.bririlin.appstudio.billing.BillingManager;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;

/**
 * The BillingManager subclass to be used for Amazon versions of apps.
 *
 * @see com.bririlin.appstudio.billing.BillingManager
 */
public class AmazonBillingManager extends BillingManager {

    /**
     * The debug tag for this class.
     */
    private static final String TAG = AmazonBillingManager.class.getSimpleName();
    /**
     * Created once per manager and handed to PurchasingManager in initialize; it writes the
     * purchase results to the local database.
     */
    private AmazonPurchasingObserver observer;

    public AmazonBillingManager(Context context) {
        observer = new AmazonPurchasingObserver(context);
    }

    @Override
    public boolean isInAppItemSupported() {
        return true;
    }

    @Override
    public boolean isSubscriptionSupported() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize() {
        PurchasingManager.registerObserver(observer);
        // Request the current user's ID
        PurchasingManager.initiateGetUserIdRequest();
        // Restoring from Offset.BEGINNING replays the whole purchase history; the observer
        // requests further pages while the response reports more.
        restoreTransactions();
    }

    @Override
    public void restoreTransactions() {
        //Restore Transactions
        Offset offset = Offset.BEGINNING;
        PurchasingManager.initiatePurchaseUpdatesRequest(offset);
    }

    @Override
    public void requestPurchase(String identifier) {
        PurchasingManager.initiatePurchaseRequest(identifier);
    }

    @Override
    public void requestSubscriptionPurchase(String productId) {
        // Subscriptions use the same purchase request as single items; the observer tells them
        // apart by whether the receipt carries a subscription period.
        PurchasingManager.initiatePurchaseRequest(productId);
    }

    @Override
    public boolean getSkuDetails(ArrayList<String> identifiers, String itemType) {
        // Not implemented for Amazon
        Log.e(TAG, "getSkuDetails() is not implemented in "+TAG); //$NON-NLS-1$
        return false;
    }

    @Override
    public boolean consumeAll() {
        Log.e(TAG, "consumeAll() is not implemented in "+TAG); //$NON-NLS-1$
        return false;
    }

    @Override
    public Class getServiceClass() {
        // Returns no service class, since purchasing here goes through the PurchasingManager calls
        // above.
        return null;
    }
}
