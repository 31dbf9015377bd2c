/*
 * Counts app launches in the private "appRate" preferences and offers a rating dialog on exactly
 * the fifth launch while rating is enabled. The dialog has three buttons. One opens the store
 * page, one postpones by resetting the counter to four, and one turns prompts off for this process
 * and in storage. app_launch is expected to be called once per launch.
 */
package com.bririlin.appstudio.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Constants;

public class AppRater 
{
	public static void app_launch(final Context mContext) 
    {
        SharedPreferences prefs = mContext.getSharedPreferences("appRate",Context.MODE_PRIVATE); 
        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        int launch_count = prefs.getInt("launch_counter", 0) + 1;
        editor.putInt("launch_counter", launch_count);
        
        editor.commit();

        // Show the rate dialog if the criteria is satisfied
        
		if ((Constants.RATE_APP) && (prefs.getBoolean("rateApp",true))) {
			// Exact equality: launches 6, 7 and later never show the dialog.
			if (prefs.getInt("launch_counter", 0) ==5) {
				showRateDialog(mContext);
	        }			
		}
    }
	public static void showRateDialog(final Context mContext)
	{
	    final SharedPreferences prefs = mContext.getSharedPreferences("appRate",0); 
	    final SharedPreferences.Editor editor = prefs.edit();
	    
		final Dialog dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.rate_app_dialog);
        dialog.setTitle(mContext.getString(R.string.rate_now)+ " " + mContext.getString(R.string.app_name));

        // The three ids must exist in the rate_app_dialog layout, or the listener calls below fail
        // on null.
        Button rateButton = (Button) dialog.findViewById(R.id.rate_now);
        Button rateLatorButton = (Button) dialog.findViewById(R.id.rate_later);
        Button rateNoButton = (Button) dialog.findViewById(R.id.rate_no);
        
        
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Code for playstore
            	
            	String url = "market://details?id=" + mContext.getPackageName();
    			Uri uri = Uri.parse(url);
    			Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
    			try {
    				mContext.startActivity(intent);
    			} catch (ActivityNotFoundException e) {
    				// No app available to open the store link
    			}
    			dialog.dismiss();      	
            }
        });
        
        rateLatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {            	
            	//Code to remind later           
            	editor.putInt("launch_counter", 4);
            	editor.commit();
                
            	dialog.dismiss();
                
            }
        });
        
        rateNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {            	
               // The static flag stops prompts for the rest of this process, and the stored flag
               // keeps them off after restarts.
               Constants.RATE_APP = false;
               editor.putBoolean("rateApp", false);
               editor.commit();
               dialog.dismiss();
            }
        });

        dialog.show();        
        
	}

}
