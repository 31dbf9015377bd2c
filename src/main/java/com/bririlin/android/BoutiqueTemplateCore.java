package com.bririlin.android;

import com.bririlin.appstudio.AppStudioCore;

/**
 * The AppStudio core of the Boutique build: the place for this flavour's
 * overrides of {@link AppStudioCore}. It keeps the core's behaviour as it is.
 */
public class BoutiqueTemplateCore extends AppStudioCore {

	public BoutiqueTemplateCore() {
		super();
	}
}
