/*
 * Wraps Urban Airship push setup and push preferences. onCreate fills AirshipConfigOptions from
 * Constants, calls UAirship.takeOff, registers UAIntentReceiver and turns push on. The other
 * methods read or change the preferences of the shared PushManager. Tag updates run on a
 * background AsyncTask, while enabling, disabling and reading the state run on the calling thread.
 */
package com.bririlin.appstudio.notification;

import android.app.Application;
import android.os.AsyncTask;

import com.bririlin.appstudio.AppStudioRuntimeException;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.lang.reflect.Field;
import java.util.Set;

public class UrbanAirshipManager {
	       private static final String TAG = "UrbanAirshipManager";

	       /**
	        * Reports ON only when the push preferences say push is enabled, and OFF in every other
	        * case.
	        */
	       public NotificationState getNotificationState() {
	              NotificationState result = NotificationState.OFF;
	              PushManager pushManager = PushManager.shared();
	              PushPreferences preferences = pushManager.getPreferences();
	              if (preferences.isPushEnabled()) {
	                     result = NotificationState.ON;
	              }
	              return result;
	       }

	       public void setNotificationsEnabled(boolean enabled) {
	              if (enabled) {
	                     PushManager.enablePush();
	              } else {
	                     PushManager.disablePush();
	              }
	       }

	       /**
	        * Returns at once. The tags are stored on an AsyncTask worker thread, and neither
	        * completion nor failure is reported back to the caller.
	        */
	       public void setTags(final Set<String> tags) {
	              AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
	                     @Override
	                     protected Void doInBackground(Void... params) {
	                            doSetTags(tags);
	                            return null;
	                     }
	              };
	              task.execute();
	       }

	       private void doSetTags(Set<String> tags) {
	              PushManager pushManager = PushManager.shared();
	              PushPreferences preferences = pushManager.getPreferences();
	              preferences.setTags(tags);
	       }

	       /**
	        * Each call ends by enabling push, whatever an earlier setNotificationsEnabled(false)
	        * chose.
	        */
	       public void onCreate(Application application) {
	              // Override default config values with the app's own keys
	              AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(application);
	              // The production flag and both key and secret pairs come from Constants, and the
	              // library uses inProduction to choose between the development pair and the
	              // production pair.
	              options.inProduction = Constants.UAPM;
	              options.developmentAppKey = Constants.DK;
	              options.developmentAppSecret = Constants.DS;
	              options.productionAppKey = Constants.PK;
	              options.productionAppSecret = Constants.PS;
	              options.transport = "gcm";
	              try {
	                     // gcmSender is set by reflection, as a public field looked up by name.
	                     // Any lookup or access failure is rethrown as AppStudioRuntimeException,
	                     // so startup stops before takeOff.
	                     Field field = AirshipConfigOptions.class.getField("gcmSender");
	                     field.set(options, Constants.UA_C2DM_SENDER);
	              } catch (Exception e) {
	                     throw new AppStudioRuntimeException(e);
	              }
	              // Take off!
	              UAirship.takeOff(application, options);

	              // Intents that the push library delivers are routed to UAIntentReceiver.
	              PushManager.shared().setIntentReceiver(UAIntentReceiver.class);

	              PushPreferences pushPreferences = PushManager.shared()
	                            .getPreferences();
	              Log.i(TAG, "MyApplication onCreate - App APID: "
	                            + pushPreferences.getPushId());

	              // Automatically enable push
	              PushManager.enablePush();
	       }

}
