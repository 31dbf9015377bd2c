/*
 * Activity whose onCreate does nothing beyond the platform's own setup.
 */
package com.bririlin.appstudio.db;

import android.app.Activity;
import android.os.Bundle;

public class DbActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
