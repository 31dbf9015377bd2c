/*
 * Base activity that shows a title either in the platform ActionBar or in a header inside the
 * layout, depending on the Android version.
 */
package com.bririlin.appstudio.smartphone.activity;

import android.app.ActionBar;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlin.appstudio.activities.AppStudioActivity;
import com.bririlin.appstudio.core.R;

public class PhoneActionBarBaseActivity extends AppStudioActivity{

	/** Title for this view */
	protected TextView mHeaderText;
	
	/**
	 * From Honeycomb on, header_layout is hidden and the title goes to the ActionBar; before that,
	 * the header is shown and mHeaderText is set. Without a header_layout, older versions show no
	 * title at all.
	 */
	public void setActionBar(String header){
		
		RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.header_layout);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			if(titlebar != null)
			titlebar.setVisibility(View.GONE);
			customActionBar(header);
		}else{
			if(titlebar != null){
				titlebar.setVisibility(View.VISIBLE);
				mHeaderText = (TextView) findViewById(R.id.header_title);
				mHeaderText.setText(header);
			}
		}
	}
	
	public void customActionBar(String header){
		
		ActionBar actionBar = getActionBar();
		// getActionBar returns null when the activity's theme has no action bar.
		if( actionBar != null ) 
		{
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));
			actionBar.setTitle(header);
		}
	}
	
}
