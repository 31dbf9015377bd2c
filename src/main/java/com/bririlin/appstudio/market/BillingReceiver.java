package com.bririlin.appstudio.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives what Google Play billing v2 broadcasts to the app (a purchase's
 * new state, the response code of a request, a notification to fetch) and
 * hands it to V2BillingService, which checks it before anything is granted.
 */
public class BillingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(intent);
		serviceIntent.setClass(context, V2BillingService.class);
		context.startService(serviceIntent);
	}
}
