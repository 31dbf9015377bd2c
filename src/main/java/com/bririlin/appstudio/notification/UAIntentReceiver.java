package com.bririlin.appstudio.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.Log;

/**
 * Receives the push intents of Urban Airship. When the user opens a push
 * notification, the app is started at its notification launch activity.
 */
public class UAIntentReceiver extends BroadcastReceiver {
	private static final String TAG = UAIntentReceiver.class.getSimpleName();

	/** The action of Urban Airship for an opened notification (its stand-in here names none). */
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i(TAG, "Received intent: " + action);
		if (ACTION_NOTIFICATION_OPENED.equals(action)) {
			Intent launch = new Intent(context, AppStudioCore.getInstance().getNotificationLaunchActivityClass());
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launch);
		}
	}
}
