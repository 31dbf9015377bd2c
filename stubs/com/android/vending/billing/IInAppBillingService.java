/* Stand-in for Google Play's In-app Billing v3 service interface (the Play billing AIDL is served by no
 * reachable registry, and there is no Play Store here). Stub.asInterface answers every binding with a
 * local store that owns nothing: billing is supported, the catalogue is empty, a buy request comes back
 * cancelled by the user, and no purchase is listed, unless a test grants one with
 * Stub.grantPurchaseForTest. Stub.lastDeveloperPayloadForTest tells a test the payload (with the app's
 * nonce) of the last buy request, which the store echoes in the purchase it returns. */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    public static final class Stub {

        private static final LocalStore sStore = new LocalStore();
        private static volatile String sLastDeveloperPayload;

        private Stub() {
        }

        /** Answers any binding (there is no Play Store to bind) with the local store. */
        public static IInAppBillingService asInterface(IBinder binder) {
            return sStore;
        }

        /**
         * For tests only: the store owns this purchase from now on; getPurchases lists it and
         * getBuyIntent for its productId answers 7 (item already owned).
         *
         * @param type "inapp" or "subs"
         * @param purchaseData the signed purchase JSON (productId, orderId, purchaseTime,
         *     purchaseState, developerPayload, purchaseToken), handed on as it is
         * @param signature the signature of purchaseData, handed on as it is
         */
        public static void grantPurchaseForTest(String type, String purchaseData, String signature) {
            try {
                JSONObject json = new JSONObject(purchaseData);
                sStore.add(new Purchase(type, json.optString("productId"),
                        json.optString("purchaseToken"), purchaseData, signature));
            } catch (JSONException e) {
                throw new IllegalArgumentException("purchase data is not JSON: " + purchaseData, e);
            }
        }

        /** For tests only: the developer payload of the last buy request, or null. */
        public static String lastDeveloperPayloadForTest() {
            return sLastDeveloperPayload;
        }

        /** For tests only: the store owns nothing again. */
        public static void resetForTest() {
            sStore.clear();
        }

        /** One owned purchase. */
        private static final class Purchase {
            final String type;
            final String sku;
            final String token;
            final String data;
            final String signature;

            Purchase(String type, String sku, String token, String data, String signature) {
                this.type = type;
                this.sku = sku;
                this.token = token;
                this.data = data;
                this.signature = signature;
            }
        }

        /** The store that answers in place of Google Play. */
        private static final class LocalStore extends Binder implements IInAppBillingService {
            private static final int RESULT_OK = 0;
            private static final int RESULT_USER_CANCELED = 1;
            private static final int RESULT_ITEM_ALREADY_OWNED = 7;
            private static final int RESULT_ITEM_NOT_OWNED = 8;

            private final ArrayList<Purchase> mOwned = new ArrayList<Purchase>();

            synchronized void add(Purchase purchase) {
                mOwned.add(purchase);
            }

            synchronized void clear() {
                mOwned.clear();
            }

            @Override
            public IBinder asBinder() {
                return this;
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return RESULT_OK;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type,
                    Bundle skusBundle) {
                // no catalogue: no item has details
                Bundle response = new Bundle();
                response.putInt("RESPONSE_CODE", RESULT_OK);
                response.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                return response;
            }

            @Override
            public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
                    String type, String developerPayload) {
                sLastDeveloperPayload = developerPayload;
                // no one is there to pay: a purchase ends as if the user had cancelled it
                int responseCode = RESULT_USER_CANCELED;
                for (Purchase purchase : mOwned) {
                    if (purchase.type.equals(type) && purchase.sku.equals(sku)) {
                        responseCode = RESULT_ITEM_ALREADY_OWNED;
                    }
                }
                Bundle response = new Bundle();
                response.putInt("RESPONSE_CODE", responseCode);
                return response;
            }

            @Override
            public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                    String continuationToken) {
                ArrayList<String> skus = new ArrayList<String>();
                ArrayList<String> data = new ArrayList<String>();
                ArrayList<String> signatures = new ArrayList<String>();
                for (Purchase purchase : mOwned) {
                    if (purchase.type.equals(type)) {
                        skus.add(purchase.sku);
                        data.add(purchase.data);
                        signatures.add(purchase.signature);
                    }
                }
                Bundle response = new Bundle();
                response.putInt("RESPONSE_CODE", RESULT_OK);
                response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return response;
            }

            @Override
            public synchronized int consumePurchase(int apiVersion, String packageName,
                    String purchaseToken) {
                // only managed in-app items are consumed; subscriptions stay owned
                for (int i = 0; i < mOwned.size(); i++) {
                    Purchase purchase = mOwned.get(i);
                    if (purchase.token.equals(purchaseToken) && "inapp".equals(purchase.type)) {
                        mOwned.remove(i);
                        return RESULT_OK;
                    }
                }
                return RESULT_ITEM_NOT_OWNED;
            }
        }
    }
}
