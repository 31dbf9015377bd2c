/*
 * Support-library base activity that applies the core's configured orientation on every creation.
 * It offers the same helpers for config access, the default display and the current orientation.
 * isPortrait and isLandscape compare the mapped PageOrientation by reference. Subclasses get these
 * on FragmentActivity, so they can host support fragments.
 */
package com.bririlin.appstudio.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.WindowManager;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.util.ApplicationConfigManager;

public class AppStudioFragmentActivity extends FragmentActivity {
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Apply the configured orientation to this activity
	    AppStudioCore.getInstance().setActivityOrientation(this);
    }

	/**
     * Get ApplicationConfigManager to access app config parameters
     */ 
    protected ApplicationConfigManager getAppConfigManager() {
        return AppStudioCore.getInstance().getApplicationConfigManager();
    }
    	
	@SuppressWarnings("deprecation")
	public android.view.Display getDisplay() {
		WindowManager lWindowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		android.view.Display lDisplay = lWindowManager.getDefaultDisplay();
		
		return lDisplay;
	}
	
	protected PageOrientation getOrientation() {
		// The framework's integer orientation is converted by getPageOrientation.
		int lOrientation = this.getResources().getConfiguration().orientation;
		
		return PageOrientation.getPageOrientation(lOrientation);
	}
	
	protected boolean isPortrait() {
		return (this.getOrientation() == PageOrientation.PORTRAIT);
	}
	
	protected boolean isLandscape() {
		return (this.getOrientation() == PageOrientation.LANDSCAPE);
	}
}
