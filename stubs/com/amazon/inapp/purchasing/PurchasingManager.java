/* Stand-in for the Amazon In-App Purchasing SDK (served by no reachable registry; there is no Amazon
 * Appstore here). See PurchasingManager: nothing is owned and every purchase fails, unless a test
 * grants an item with PurchasingManager.grantPurchaseForTest or grantSubscriptionForTest.
 * This class takes the requests and answers the registered observer on the main thread. */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PurchasingManager {

    private static final Map<String, Receipt> sOwned = new LinkedHashMap<String, Receipt>();
    private static BasePurchasingObserver sObserver;
    private static int sLastRequestId;

    private PurchasingManager() {
    }

    /** The observer that receives every later answer. */
    public static synchronized void registerObserver(BasePurchasingObserver observer) {
        sObserver = observer;
    }

    /** Asks for the user's ID; the app reads no answer, so the stand-in sends none. */
    public static synchronized String initiateGetUserIdRequest() {
        return nextRequestId();
    }

    /** Answers with every owned receipt, all in one page. */
    public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
        final String requestId = nextRequestId();
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId,
                new HashSet<Receipt>(sOwned.values()), new HashSet<String>(), false, offset);
        final BasePurchasingObserver observer = sObserver;
        deliver(new Runnable() {
            @Override
            public void run() {
                observer.onPurchaseUpdatesResponse(response);
            }
        });
        return requestId;
    }

    /** Succeeds only for an item a test has granted; otherwise the purchase fails. */
    public static synchronized String initiatePurchaseRequest(String sku) {
        final String requestId = nextRequestId();
        Receipt receipt = sOwned.get(sku);
        final PurchaseResponse response = receipt != null
                ? new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt)
                : new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.FAILED, null);
        final BasePurchasingObserver observer = sObserver;
        deliver(new Runnable() {
            @Override
            public void run() {
                observer.onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    /** For tests only: the user owns this item; it is listed in updates and its purchase succeeds. */
    public static synchronized void grantPurchaseForTest(String sku) {
        sOwned.put(sku, new Receipt(sku, null));
    }

    /** For tests only: like grantPurchaseForTest, for a subscription running from start to end (null: open). */
    public static synchronized void grantSubscriptionForTest(String sku, Date start, Date end) {
        sOwned.put(sku, new Receipt(sku, new SubscriptionPeriod(start, end)));
    }

    /** For tests only: the user owns nothing again. */
    public static synchronized void resetForTest() {
        sOwned.clear();
    }

    private static String nextRequestId() {
        sLastRequestId++;
        return "request-" + sLastRequestId;
    }

    /** Runs the answer on the main thread, as the SDK does, if an observer is registered. */
    private static void deliver(Runnable answer) {
        if (sObserver != null) {
            new Handler(Looper.getMainLooper()).post(answer);
        }
    }
}
