/*
 * Application subclass that hands the base application this app's settings object and core
 * instance, building a new one on each call.
 */
package com.bririlin.android;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.AppStudioCoreApplication;
import com.bririlin.appstudio.util.VariableConstants;

public class BoutiqueTemplate extends AppStudioCoreApplication {

	@Override
	public VariableConstants getVariableConstants() {
		return new BoutiqueTemplateVariableConstants();
	}
	
	@Override
	protected AppStudioCore createAppStudioCoreInstance() {
		return new BoutiqueTemplateCore();
	};
}
