/*
 * Supplies the top-banner settings to the shared sponsorship banner base class. These are an
 * on/off flag, an optional fixed height, the folder its zipped HTML assets unpack into, the
 * archive name, and the preference key for the unpacked version. The overrides hold no state of
 * their own: each returns a constant or a path built from the core singleton.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.Constants;

import java.io.File;

/** Displays the top banner ad for the application. **/
public class AdTopBannerView extends SponsorshipBannerView {

	public AdTopBannerView(Context context) {
        super(context);
    }

    public AdTopBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdTopBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	@Override
	public boolean isBannerEnabled() {
		return Constants.ENABLE_AD_TOP_BANNER;
	}
	
	@Override
	public void configureLayoutParams() {
		// With no configured height the existing layout params are kept. Otherwise the banner
		// fills the parent's width at the configured dip height, converted to pixels.
		if(Constants.AD_TOP_BANNER_HEIGHT != null) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppStudioCore.getInstance().convertDipToPixels(Constants.AD_TOP_BANNER_HEIGHT));
	    	setLayoutParams(layoutParams);
		}
	}

	@Override
	public String getLocation() {
		// The path ends with a separator, for example files/unzipped/topAd/, so file names can be
		// appended directly.
		return(AppStudioCore.getInstance().getAppStudioFilesDirectory(null) + File.separator + "unzipped" + File.separator + "topAd" + File.separator);
	}
	
	@Override
	public String getAdAssets() {
		return "htmladTop.zip";
	}
	
	@Override
	public String getUnzippedVersionPreferenceKey() {
		return "TOP_ADVERT_VERSION";
	}
}
