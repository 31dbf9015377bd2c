package com.bririlin.appstudio.billing;

import android.os.AsyncTask;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;

import java.util.ArrayList;
import java.util.Date;

/**
 * The BillingManager subclass to be used for "test" builds of apps. (Specifically, these will be used for debug and
 * testing, but they will not actually interface with any market billing systems so they cannot actually handle
 * financial transactions.)
 *
 * @see com.bririlin.appstudio.billing.BillingManager
 */
public class TestBillingManager extends BillingManager {

    /**
     * Both purchase kinds are reported as supported, although only subscription requests do
     * anything here.
     */
    @Override
    public boolean isInAppItemSupported() {
        return true;
    }

    @Override
    public boolean isSubscriptionSupported() {
        return true;
    }

    @Override
    public void initialize() {
        // Nothing needed here
    }

    @Override
    public void restoreTransactions() {
    }

    @Override
    public void requestPurchase(String identifier) {
        // Intentionally blank
    }

    @Override
    public void requestSubscriptionPurchase(final String productId) {
        // This simulates a subscription bought now that runs for ten minutes (10 * 60 * 1000 =
        // 600000 ms). The database work runs off the calling thread.
        AsyncTask<Void, Void, Void> purchaseTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                long now = System.currentTimeMillis();
                long tenMinutesMs = 10 * 60 * 1000;
                long nowPlusTenMinutes = now+tenMinutesMs;
                Date nowDate = new Date(now);
                Date nowPlusTenMinutesDate = new Date(nowPlusTenMinutes);
                try {
                    MarketHistory.handleSubscriptionEvent(null, productId, PurchaseState.PURCHASED, now, nowDate, nowPlusTenMinutesDate, null);

                    // Issues dated at or before now are marked purchased, and then listeners are
                    // told the purchase state changed.
                    Issue.setMostRecentBeforeDateAsPurchased(nowDate, productId);
                    final AppStudioCore appStudioCore = AppStudioCore.getInstance();
                    appStudioCore.handleIssuePurchaseStateChanged();
                } catch (DatabaseException e1) {
                    // The error is only printed, and no purchase failure is reported.
                    e1.printStackTrace();
                }
                return null;
            }
        };
        purchaseTask.execute();
    }

    @Override
    public boolean getSkuDetails(ArrayList<String> identifiers, String itemType) {
        //Intentionally blank
        return false;
    }

    @Override
    public boolean consumeAll() {
        return true;
    }

    @Override
    public Class getServiceClass() {
        return null;
    }
}
