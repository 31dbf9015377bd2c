/*
 * Holds the process-wide application object and makes it reachable through a static instance that
 * is set in the constructor. On creation it classifies the device as a smartphone or a tablet and
 * caches the answer in shared preferences. It then sets up the notification manager once, if that
 * feature is enabled. The core object is built lazily on first request through an overridable
 * factory. Screen width and height are filled only when initialiseScreenDimensions is called.
 */
package com.bririlin.appstudio;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.bririlin.appstudio.notification.UrbanAirshipManager;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.VariableConstants;

public class AppStudioCoreApplication extends Application {

	/**
	 * Assigned in the constructor, so it is already non-null when onCreate and determineDeviceType
	 * read it.
	 */
	public static AppStudioCoreApplication sInstance = null;
	private static final String TAG = AppStudioCoreApplication.class.getSimpleName();
	protected AppStudioCore mAppStudioCore;

	/**
	 * Pixel size of the default display, left at zero until initialiseScreenDimensions runs.
	 */
	public int mWidth;
	public int mHeight;
	/**
	 * Starts as true and is overwritten by determineDeviceType during onCreate.
	 */
	protected boolean isSmartPhone = true;
	

	public AppStudioCoreApplication() {
		sInstance = this;		
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before the notification setup, so the device type is settled before any other
		// start-up work.
		determineDeviceType();
		
		if(Constants.ENABLE_URBAN_AIRSHIP) {
    		configureUrbanAirship();
    	}
	}
	
	
	protected void configureUrbanAirship() {
		// The static field makes repeated calls create and start at most one manager per process.
		if(sUrbanAirshipManager == null) {
			sUrbanAirshipManager = new UrbanAirshipManager();
			sUrbanAirshipManager.onCreate(sInstance);
		} 
	}
	
	public static UrbanAirshipManager sUrbanAirshipManager;

	public UrbanAirshipManager getUrbanAirshipManager() {
		
		return sUrbanAirshipManager;
	}
	
	/**
	 * The core is created on the first call and reused afterwards; subclasses can supply another
	 * type by overriding createAppStudioCoreInstance.
	 */
	public final AppStudioCore getAppStudioCoreInstance() {
		if (mAppStudioCore == null)
			mAppStudioCore = createAppStudioCoreInstance();

		return mAppStudioCore;
	}

	protected AppStudioCore createAppStudioCoreInstance() {
		return new AppStudioCore();		
	}

	/**
	 * Returns a new object on every call.
	 */
	public VariableConstants getVariableConstants() {
		return new VariableConstants();		
	}

	public void initialiseScreenDimensions() {
		WindowManager wm = (WindowManager) sInstance
				.getApplicationContext().getSystemService(
						Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		mWidth = outMetrics.widthPixels;
		mHeight = outMetrics.heightPixels;
	}

	/**
	 * A saved type wins; otherwise the screen size is measured in inches. For example, 1200x1920
	 * px at 240 dpi gives 5 x 8 inches and a diagonal of sqrt(89) ≈ 9.43. That is at least 8.9,
	 * and 1920 is at least 1200, so the device is a tablet.
	 */
	private void determineDeviceType() {
		String typeStored = getDeviceType();
		
		if(typeStored != null){
			// Any stored string other than "SmartPhone" is treated as a tablet.
			isSmartPhone = typeStored.equals("SmartPhone");
		} else {
			WindowManager wm = (WindowManager) sInstance.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);		
			Display display = wm.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			
			// Pixels divided by dots per inch along each axis give physical inches.
			float widthInches = width / metrics.xdpi;
			float heightInches = height / metrics.ydpi;
			Log.e(TAG, "WIDTH:  "  + width);
			Log.e(TAG, "HEIGHT: "  + height);
			
			Log.e(TAG, "WIDTH INCHES:  "  + widthInches);
			Log.e(TAG, "HEIGHT INCHES: "  + heightInches);
			
			double hyp = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
			Log.e(TAG, "HYP: " + hyp);
			Log.e(TAG, "WIDTH OR HEIGHT >= 1200 ? " + (width >= 1200 || height >= 1200));
			Log.e(TAG, "HYP >= 8.9 ? " + (hyp >= 8.9));
			// Both tests must pass: a large diagonal alone or a high pixel count alone still
			// counts as a smartphone.
			boolean conditionOne = (hyp >= 8.9) && (width >= 1200 || height >= 1200);
			isSmartPhone = !conditionOne;
			Log.e(TAG, "IS SMARTPHONE ? " + isSmartPhone);
			
			if(isSmartPhone) {
				typeStored = "SmartPhone";
			} else {
				typeStored = "Tablet";
			}
			// Caching means later launches skip the measurement, and the classification stays
			// fixed from then on.
			saveDeviceType(typeStored);
		}
	}
	
	public String getDeviceType()
	{
		// Returns null when nothing has been saved yet, and that null is what triggers
		// measurement.
		SharedPreferences mPrefs = getSharedPreferences("device_type",0);  
		
		return mPrefs.getString("type", null);
	}
	
	public void saveDeviceType(String typeStr)
	{
		SharedPreferences mPrefs = getSharedPreferences("device_type",0); 
	    SharedPreferences.Editor mEditor = mPrefs.edit();
	    mEditor.putString("type", typeStr); 	    
	    // commit writes synchronously before the method returns.
	    mEditor.commit();
		
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Both calls only request a collection; the runtime decides whether one runs.
		Runtime.getRuntime().gc();
		System.gc();		
	}

	@Override
	public void onTerminate() {
		// The core gets its termination callback before the framework's own handling.
		mAppStudioCore.onTerminate();
		super.onTerminate();
	}
}
