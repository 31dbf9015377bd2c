package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.bririlin.appstudio.AppStudioCore;

/**
 * A base class for AppStudio <a href=
 * "http://developer.android.com/guide/developing/ui/preferences.html"
 * >Preference Headers</a> for activities.
 * 
 * @see <a
 *      href="http://developer.android.com/guide/developing/ui/preferences.html"
 *      >http://developer.android.com/guide/developing/ui/preferences.html</a>
 */

public abstract class SettingsActivity extends PreferenceActivity {
    
    /** The activity extra key for settings title resource id. */
	public static final String TITLE_ID_EXTRA = "titleId";
	
	/** The activity extra key for settings preferences resource id. */
	public static final String RESOURCE_ID_EXTRA = "resourceId";
	
	/** The activity extra key for settings headers resource id. */
	public static final String HEADERS_ID_EXTRA = "headersId";
	
	/** The value that indicates that a specific settings view resource 
	 *  is not defined.
	 */
	public static final int NOT_DEFINED = -1;
	
	/**
	 * The title resource id.
	 */
	protected int mTitleId;

	/**
	 * The settings page resource id.
	 */
	protected int mResourceId;
	
	/**
	 * The settings headers resource id.
	 */
	protected int  mHeadersId;

	/**
	 * @see android.app.Activity#onCreate onCreate()
	 */
	@Override
	protected void onCreate(Bundle savedInstance) {
		
		super.onCreate(savedInstance);

		// A missing extra yields NOT_DEFINED. These fields must be set before createPreferences
		// and addPreferences run, because both read them.
		this.mTitleId = this.getIntent().getIntExtra(
		                SettingsActivity.TITLE_ID_EXTRA, NOT_DEFINED);
		
		this.mResourceId = this.getIntent().getIntExtra(
		                SettingsActivity.RESOURCE_ID_EXTRA, NOT_DEFINED);
		
		this.mHeadersId = this.getIntent().getIntExtra(
				                SettingsActivity.HEADERS_ID_EXTRA, NOT_DEFINED);

		//
		// Create and add the preferences, as necessary.
		//
		this.createPreferences();
		// The title or theme is chosen in createPreferences before any preferences are loaded
		// here.
		this.addPreferences();
        
        // Applied last, after the preference screen is built.
        this.setActivityOrientation(); 
	}

	/**
	 * Override this method to add AppStudio and / or application preferences.
	 */
	protected abstract void addPreferences();

	/**
	 * Override this method to initialize specific preferences.
	 */
	protected abstract void createPreferences();
	
	/**
	 * Sets the activity's orientation.
	 */
	public void setActivityOrientation() {
	    AppStudioCore.getInstance().setActivityOrientation(this);
    }
}
