package com.bririlin.appstudio.market;

import android.os.Bundle;
import android.os.RemoteException;

import com.bririlin.appstudio.util.Log;

/**
 * One request to the store. It runs at once when the billing service is
 * connected to the store, otherwise the service connects first and runs it
 * then. Subclasses are inner classes of a billing service and reach the
 * service's own members (the store binding, the package name) directly, so
 * this class declares none of those names.
 */
public abstract class AbstractBillingRequest {
	private static final String TAG = AbstractBillingRequest.class.getSimpleName();

	private final AbstractBillingService<?> mBillingService;
	private final int mStartId;

	/**
	 * @param startId the id of the service start that caused the request, or
	 *     -1; the service start is let go once the request has run
	 * @param service the service that sends the request
	 */
	public AbstractBillingRequest(int startId, AbstractBillingService<?> service) {
		mStartId = startId;
		mBillingService = service;
	}

	/**
	 * Runs the request now if the store is connected, or connects and runs it
	 * when the connection is made.
	 *
	 * @return false if the request failed or the store cannot be reached
	 */
	public boolean runRequest() {
		if (mBillingService.mService != null) {
			return runIfConnected();
		}
		if (mBillingService.bindToStore()) {
			mBillingService.addPendingRequest(this);
			return true;
		}
		return false;
	}

	/** Runs the request on the connected store; false on a RemoteException. */
	boolean runIfConnected() {
		try {
			long requestId = run();
			if (requestId >= 0) {
				mBillingService.addSentRequest(requestId, this);
			}
			if (mStartId >= 0) {
				mBillingService.stopSelf(mStartId);
			}
			return true;
		} catch (RemoteException e) {
			onRemoteException(e);
			return false;
		}
	}

	/**
	 * Sends the request to the store.
	 *
	 * @return the store's id for the request, whose response code arrives
	 *     later, or BILLING_RESPONSE_INVALID_REQUEST_ID
	 */
	protected abstract long run() throws RemoteException;

	/** The store went away: the next request connects again. */
	protected void onRemoteException(RemoteException e) {
		Log.w(TAG, "remote billing service crashed", e);
		mBillingService.mService = null;
	}

	/** Called with the store's later answer to the request id that run() returned. */
	protected void responseCodeReceived(BillingConstants.ResponseCode responseCode) {
	}

	protected void logResponseCode(String method, Bundle response) {
		BillingConstants.ResponseCode responseCode = BillingConstants.ResponseCode.valueOf(
				response.getInt("RESPONSE_CODE"));
		Log.i(TAG, method + " received " + responseCode);
	}
}
