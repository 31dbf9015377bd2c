package com.bririlin.appstudio.activities;

import android.content.Intent;
import android.os.Bundle;

import com.bririlin.appstudio.AppStudioCore;

/**
 * AppStudio splash screen activity.
 */
public class SplashActivity extends AppStudioActivity {   
    
    /**
     * Starts the featured manager when multi-publication is enabled, otherwise the issue
     * manager, and closes the splash screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {       
        // Only routes to the next screen and shows no content of its own.
        super.onCreate(savedInstanceState); 
        Intent activityIntent;
        AppStudioCore appStudioCore = AppStudioCore.getInstance();
        
        if(appStudioCore.enabledMultiPub()){
            activityIntent = new Intent(this, FeaturedManagerActivity.class);                        
        } else {
            activityIntent = new Intent(this,appStudioCore.getIssueManagerActivityClass());
        }
        
        startActivity(activityIntent);
        // Finishing removes the splash screen from the back stack, so Back does not return to it.
        finish();        
    }       
    
}
