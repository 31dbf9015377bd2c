/*
 * Adds a settings button to the popup-based top bar. The constructor finds the setting image in
 * the activity's layout, and each click starts the intent returned by
 * AppStudioCore.getPhoneSettingIntent.
 */
package com.bririlin.appstudio.smartphone;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;

public class GingerbreadTopBar extends BaseGingerbreadTopBar {

	private ImageView settingImage;

	public GingerbreadTopBar(final Activity activity) {
		super(activity);
		this.settingImage = (ImageView) activity.findViewById(R.id.setting);
		this.setUpSettingClickListener(activity);
	}

	public void setUpSettingClickListener(final Activity activity) {
		settingImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent settingsIntent = AppStudioCore.getInstance()
						.getPhoneSettingIntent(activity);
				activity.startActivity(settingsIntent);
			}
		});
	}

}
