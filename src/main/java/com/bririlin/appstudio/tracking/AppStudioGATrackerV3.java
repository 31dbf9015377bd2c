package com.bririlin.appstudio.tracking;

import android.content.Context;
import android.content.res.Resources;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Log;

import java.util.Map;

/**
 * Google analytic tracker for ver 3.x
 */
public class AppStudioGATrackerV3 extends AppStudioGATracker {

	/**
	 * Separate from the base class's private tracker. That one stays null in this class because
	 * both send methods are overridden here.
	 */
	private Tracker mTracker;

	public AppStudioGATrackerV3(Context context) {
		super(context);
	}
	
	
	/**
	 * Private, so it does not replace the base startTracker and is only reached from the overrides
	 * below. Hits are dispatched every 30 seconds.
	 */
	private void startTracker() {

		Resources res = context.getResources();
		mTracker = GoogleAnalytics.getInstance(context).getTracker(res.getString(R.string.UAcode));
		// Set dispatch period.
		GAServiceManager.getInstance().setLocalDispatchPeriod(30);
	}
	
    /**
     * Monitors the usability for the application
     * 
     * @param str2trace Name of the page to tracking
     */
    public void trackPageView(String str2trace) {
    	if (mGAEnabled) {
    		if (mTracker == null) {
            	startTracker();   	
    		}
            
            // is null protection is necessary
            if (context != null && mTracker != null) {
            	// The hook here takes a Tracker, so it overloads rather than overrides the base
            	// hook. Subclasses of this class must override the Tracker version to add
            	// variables.
            	try {
            	  // set custom variables
            		setPageViewCustomVariables(mTracker);
            	
            	// Sends a "pageview" hit to Google Analytics with the specified page path.
            		Map<String, String> putInsetA2 = MapBuilder.createAppView().
            				set("&cd", str2trace).build();
            		// "&cd" is the screen name field, so the path is sent as the screen name of an
            		// app view.
            		mTracker.send(putInsetA2);
            	}catch (NullPointerException e){
            		Log.w(AppStudioGATracker.class.getSimpleName()," GA track page view "+e);
            	}
            }
    	}
    }
   
    /**
     * Set page view custom variables. 
     * 
     * Subclass can override this function to add custom variables 
     */
    protected void setPageViewCustomVariables(Tracker tracker) {
    	// do nothing
    }
    
    /**
     * Calls the Google analytics trackEvent() method.
     *
     * @param category indicate a page or publication
     * @param action is the first item of data and would be how the analytics were pulled by context
     * @param label is the second level of detail in the data.
     * @param value is the value of the metric or other parameter to outcome
     */
    public void trackEvent(String category, String action, String label, int value) {
    	if (mGAEnabled) {
    		if (mTracker == null) {
            	startTracker();   	
    		}
            
            // is null protection is necessary
            if (context != null && mTracker != null) {
            	try {
            	  // set custom variables
            		setEventCustomVariables(mTracker);
            	
            	// Sends an "event" hit to Google Analytics with the specified category,
            	// action, label and optional value
            		Map<String, String> putInsetA2 = MapBuilder.createEvent(
            				category, action, label, 
            				new Long(value)).build();
            		// The value is boxed to Long, so events with no metric still carry 0.
            		mTracker.send(putInsetA2);
            	}catch (NullPointerException e){
            		Log.w(AppStudioGATracker.class.getSimpleName()," GA track event "+e);
            	}
            }
    	}
    }
    
    /**
     * Set event custom variables
     *
     * Subclass can override this function to add custom variables 
     */
    protected void setEventCustomVariables(Tracker tracker) {
    	// do nothing
    }
    
    /**
     * Does nothing. The base stop() would only act on the base tracker, which this class never
     * starts.
     */
    @Override
    public void stop() {
    }
}
