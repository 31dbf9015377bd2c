/*
 * Connects the app's local issue and subscription records to the billing manager taken from the
 * AppStudioCore singleton. invokeSkuDetailRequest collects product ids that still lack a price and
 * asks the billing manager for their details. startStore launches a purchase from a pending intent
 * carried by an incoming intent, and handleBillingActivityResult takes the outcome and forwards
 * the signed purchase data to the billing manager's service class. Only invokeSkuDetailRequest,
 * initializeBillingIfEnabled and restoreTransactions check Constants.ENABLE_IN_APP_PURCHASE.
 */
package com.bririlin.appstudio.market.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.BaseFeaturedManagerActivity;
import com.bririlin.appstudio.billing.BillingManager;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.market.Security;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class BillingHelper {
	/**
	 * Passed to startIntentSenderForResult, so the purchase outcome comes back to the activity's
	 * onActivityResult under this request code.
	 */
	private static final int RC_REQUEST = 10001; // arbitrary code for
													// in-app-billing requests
	private static final String TAG = BillingHelper.class.getSimpleName();

	/**
	 * Only rows whose price column is still NULL are queried, so items that already have a price
	 * are not requested again. Subscriptions are requested before in-app items, and an empty list
	 * skips its call. Any failure, including Errors, is logged and swallowed, and the finally
	 * block closes both cursors.
	 */
	public void invokeSkuDetailRequest() {
		if (Constants.ENABLE_IN_APP_PURCHASE) {
			SQLiteDatabase db = getReadableDatabase();
			Cursor itemsIdsCursor = db
					.rawQuery(
							"SELECT purchaseId FROM Issue WHERE purchaseId IS NOT NULL AND "
									+ " displayPrice IS NULL", null);

			Cursor subsIdsCursor = db
					.rawQuery(
							"SELECT identifier FROM Subscription WHERE identifier IS NOT NULL AND "
									+ " price IS NULL", null);
			BillingManager bm = getBillingManager();
			try {
				ArrayList<String> items = buildSkuIds(itemsIdsCursor);
				ArrayList<String> subs = buildSkuIds(subsIdsCursor);
				if (!subs.isEmpty()) {
					bm.getSkuDetails(subs, "subs");
				}
				if (!items.isEmpty()) {
					bm.getSkuDetails(items, "inapp");
				}
			} catch (Exception e) {
				Log.e(TAG, "failed to fetch SKUs " + e);
			} catch (Throwable e) {
				Log.e(TAG, "failed to fetch SKUs ");
			} finally {
				itemsIdsCursor.close();
				subsIdsCursor.close();
			}
		}
	}

	/**
	 * Consumes owned items first and then restores transactions; unlike restoreTransactions,
	 * neither call here checks Constants.ENABLE_IN_APP_PURCHASE.
	 */
	public void consumeAll() {
		getBillingManager().consumeAll();
		getBillingManager().restoreTransactions();
	}

	/**
	 * The method itself only logs the billing manager's support flags for in-app items and
	 * subscriptions and keeps no result.
	 */
	public void initializeBillingIfEnabled() {
		if(Constants.ENABLE_IN_APP_PURCHASE) {
			Log.i(TAG, "in-app items support:"
                + getBillingManager().isInAppItemSupported());
            Log.i(TAG, "subscriptions support:"
                + getBillingManager().isSubscriptionSupported());
		} else {
			Log.i(TAG, "billing is disabled");
		}
		
	}

	public void billingCleanUp() {
		AppStudioCore.getInstance().unBindBillingService();
	}

	public void restoreTransactions() {
		if (Constants.ENABLE_IN_APP_PURCHASE) {
			getBillingManager().restoreTransactions();
		}
	}

	/**
	 * These hooks are protected, so a subclass can override them to supply a different database or
	 * billing manager than the AppStudioCore singleton's.
	 */
	protected SQLiteDatabase getReadableDatabase() {
		return AppStudioCore.getInstance().getReadableDatabase();
	}

	protected BillingManager getBillingManager() {
		return AppStudioCore.getInstance().getBillingManager();
	}

	/**
	 * Reads column 0 of every remaining row and drops empty ids. It leaves the cursor at its end
	 * and does not close it, so the caller must close it.
	 */
	protected ArrayList<String> buildSkuIds(Cursor itemsIdsCursor)
			throws Throwable {
		ArrayList<String> result = new ArrayList<String>();
		while (itemsIdsCursor.moveToNext()) {
			String id = itemsIdsCursor.getString(0);
			if (!id.isEmpty()) {
				result.add(id);
			}
		}
		return result;
	}

	/**
	 * Does nothing unless the intent's action is the purchase event. A missing pending-intent
	 * extra throws IllegalArgumentException, while a failed launch is only logged. The empty
	 * fill-in Intent and the zero flag arguments add nothing to the pending intent.
	 */
	public void startStore(Activity activity, Intent initialIntent) {
		String action = initialIntent.getAction();
		if (BaseFeaturedManagerActivity.BILLING_MANAGER_PURCHASE_EVENT
				.equals(action)) {
			PendingIntent pendingIntent = (PendingIntent) initialIntent
					.getParcelableExtra(BaseFeaturedManagerActivity.BM_PENDING_INTENT_EXTRA);
			if (pendingIntent == null) {
				throw new IllegalArgumentException("pending intent is null");
			}
			try {
				activity.startIntentSenderForResult(pendingIntent
						.getIntentSender(), RC_REQUEST, new Intent(), 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				Log.e(TAG, e.getMessage());
			}
		}

	}

	/**
	 * Returns true only when resultCode is RESULT_OK and a billing manager exists; the purchase
	 * data and signature are then sent to the manager's service class as a PURCHASE_STATE_CHANGED
	 * intent. A null data intent returns false. For a result that is not OK, response code 7 asks
	 * the user to clear store data, and all other codes are ignored.
	 */
	public boolean handleBillingActivityResult(Activity activity,
			int requestCode, int resultCode, Intent data) {
		boolean responseResult = false;
		if (data != null) {

			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			// Defaults to 0 when the extra is absent, so a missing code never triggers the
			// already-owned dialog below.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			if (resultCode == Activity.RESULT_OK) {
				Intent serviceIntent = new Intent(
						"com.android.vending.billing.PURCHASE_STATE_CHANGED");
				BillingManager billingManager = getBillingManager();
				if (billingManager != null) {
					serviceIntent.setClass(activity, billingManager
							.getServiceClass());
					Security.removeIntNonce(requestCode);
					serviceIntent.putExtra("inapp_signed_data", purchaseData);
					serviceIntent.putExtra("inapp_signature", signature);
					activity.startService(serviceIntent);
					responseResult = true;
				}
			} else {
				// 7: item already owned
				if (responseCode == 7) {
					showClearDataDialog(activity);

				}
			}
		}
		return responseResult;
	}

	/**
	 * Stamps the current time as the purchase date on the issue whose purchase id matches
	 * productId, then saves it. An unknown id does nothing, and a save failure is only logged.
	 */
	public static void handleAlreadyOwnedItem(String productId) {
		Issue issue = Issue.issueForPurchaseId(productId);
		if (issue != null) {
			issue.setPurchaseDate(new Date());
			try {
				issue.save(AppStudioCore.getInstance().getWritableDatabase(),
						true);
			} catch (DatabaseException e) {
				Log.w(TAG, "fail to save the issue " + issue.getIdentifier() + e);
			}
		}
	}

	public void showClearDataDialog(final Activity activity) {
		// No dialog is shown for a finishing activity, because its window is going away. OK opens
		// the system's application settings list, and Cancel only dismisses the dialog.
		if(!activity.isFinishing()) {
			new AlertDialog.Builder(activity).setMessage(R.string.clear_google_play_message)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {				
					activity.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS));			
				}
			}).setNegativeButton(R.string.cancel, null).show();
		}
	}

}
