package com.bririlin.appstudio.activities;

import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.market.util.BillingHelper;
import com.bririlin.appstudio.util.BroadcastPreference;
import com.bririlin.appstudio.util.Constants;

/**
 * Simple settings.
 */
public class SimpleSettingsActivity extends SettingsActivity {

    /**
     * Defines an XML-preference key for the preferences category holding about information.
     */
    static protected final String ABOUT_CATEGORY = "about_category";

    /**
     * Defines an XML-preference key for holding an issue help.
     */
    static protected final String HELP = "setting_help";
    
    /**
     * Creates the title displayed in the activity.
     */
    @Override
    protected void createPreferences() {
    	
        // Without a title the activity switches to a theme with no action bar instead.
        if (this.mTitleId != SettingsActivity.NOT_DEFINED) {
        	this.setTitle(this.mTitleId);
        } else {
        	this.setTheme(R.style.Theme_Settings_NoActionBar);
        }
    }

    /**
     * Populates the settings activity with preferences.  Also adds a link to privacy policy
     * if privacy link is enabled and in-app testing, if enabled.
     */
    @Override
    protected void addPreferences() {
    	
        // With no preferences resource nothing is added, so the About category is neither filled
        // nor removed.
        if (this.mResourceId != SettingsActivity.NOT_DEFINED) {
        	this.addPreferencesFromResource(this.mResourceId);
        	// The About category stays only if at least one entry was added below. Otherwise it is
        	// removed so that no empty heading shows.
        	boolean removeAboutCategory = true;
        	if (Constants.IS_PRIVACY_LINK_ENABLED) {
        		this.addPrivacyLink();
        		removeAboutCategory = false;
        	}
        	// In-app test entries need both in-app purchase and in-app testing enabled.
        	if (Constants.ENABLE_IN_APP_PURCHASE && Constants.IS_INAPP_TEST_ENABLED) {
        		this.addInAppTestUI();
        		removeAboutCategory = false;
        	}
        	if (removeAboutCategory) {
        		this.removeAboutCategory();
        	}
		}
    }

	/**
	 * Removes the "About' category from the preference screen if there is
	 * nothing to show for it.
	 */
	private void removeAboutCategory() {
		// Does nothing when the loaded resource has no About category.
		PreferenceCategory aboutCategory = (PreferenceCategory) this.getPreferenceScreen().
																			findPreference(ABOUT_CATEGORY);
		if (aboutCategory != null)
			this.getPreferenceScreen().removePreference(aboutCategory);
	}

	/**
	 * Adds a privacy link in the 'about' category of the setting page.
	 */
	private void addPrivacyLink() {
		PreferenceCategory aboutCategory = (PreferenceCategory) this.getPreferenceScreen().
																			findPreference(ABOUT_CATEGORY);
		// Without an About category no link is added, yet addPreferences still counts the category
		// as in use.
		if(aboutCategory != null) {
			// The link preference is built from the privacy_link string resource.
			BroadcastPreference privacyLinkPreference = new BroadcastPreference(this, getString(R.string.privacy_link));
			privacyLinkPreference.setTitle(R.string.setting_privacy_policy);
			aboutCategory.addPreference(privacyLinkPreference);
		}
	}
	
    /**
     * Adds two new preferences for consuming items for testing purposes only.
     */
    private void addInAppTestUI() {
		PreferenceCategory aboutCategory = (PreferenceCategory) this.getPreferenceScreen().
																			findPreference(ABOUT_CATEGORY);
        // Entries are only added when the About category exists in the loaded resource.
        if (aboutCategory != null) {

        	//  Add action for consuming all purchased items.
        	Preference purchased = new Preference(this);
        	purchased.setTitle(R.string.inapp_consume_items);
        	purchased.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

        		@Override
        		public boolean onPreferenceClick(Preference preference) {
        			new BillingHelper().consumeAll();
        			// Returning false leaves the click unmarked as handled by this listener.
        			return false;
	        		}
	        	});

        	//  Add action to get sku details.
        	Preference skuDetails = new Preference(this);
        	skuDetails.setTitle(R.string.inapp_get_sku_details);
        	skuDetails.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

        		@Override
        		public boolean onPreferenceClick(Preference preference) {
        			new BillingHelper().invokeSkuDetailRequest();
        			return false;
        		}
        	});
      
        	//  Add the actions to the preferences screen ("about" category).
        	aboutCategory.addPreference(purchased);
        	aboutCategory.addPreference(skuDetails);
    	}
    }
}
