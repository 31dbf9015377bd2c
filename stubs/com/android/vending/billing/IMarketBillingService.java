/* Stand-in for Google Play's old In-app Billing v2 service interface (the Play billing AIDL is served by
 * no reachable registry, and there is no Play Store here). Stub.asInterface answers every binding with a
 * local store that owns nothing: billing is supported, a purchase request comes back cancelled by the
 * user with no buy page, and a restore finds no transaction, so no PURCHASE_STATE_CHANGED ever follows.
 * A test reads the requests the store received with Stub.requestsForTest (a nonce to answer, say). */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface IMarketBillingService extends IInterface {

    /** Runs the request named by the bundle's BILLING_REQUEST and answers with its RESPONSE_CODE. */
    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    public static final class Stub {

        private static final LocalStore sStore = new LocalStore();
        private static final ArrayList<Bundle> sRequests = new ArrayList<Bundle>();

        private Stub() {
        }

        /** Answers any binding (there is no Play Store to bind) with the local store. */
        public static IMarketBillingService asInterface(IBinder binder) {
            return sStore;
        }

        /** For tests only: the requests the store has received, oldest first. */
        public static List<Bundle> requestsForTest() {
            synchronized (sRequests) {
                return new ArrayList<Bundle>(sRequests);
            }
        }

        /** The store that answers in place of Google Play. */
        private static final class LocalStore extends Binder implements IMarketBillingService {
            private static final int RESULT_OK = 0;
            private static final int RESULT_USER_CANCELED = 1;
            private static final int RESULT_DEVELOPER_ERROR = 5;

            @Override
            public IBinder asBinder() {
                return this;
            }

            @Override
            public Bundle sendBillingRequest(Bundle request) {
                synchronized (sRequests) {
                    sRequests.add(new Bundle(request));
                }
                String method = request.getString("BILLING_REQUEST");
                int responseCode;
                if ("REQUEST_PURCHASE".equals(method)) {
                    // no one is there to pay: no buy page, as if the user had cancelled
                    responseCode = RESULT_USER_CANCELED;
                } else if ("CHECK_BILLING_SUPPORTED".equals(method)
                        || "RESTORE_TRANSACTIONS".equals(method)
                        || "CONFIRM_NOTIFICATIONS".equals(method)
                        || "GET_PURCHASE_INFORMATION".equals(method)) {
                    // nothing was bought, so there is nothing to restore, confirm or describe
                    responseCode = RESULT_OK;
                } else {
                    responseCode = RESULT_DEVELOPER_ERROR;
                }
                Bundle response = new Bundle();
                response.putInt("RESPONSE_CODE", responseCode);
                return response;
            }
        }
    }
}
