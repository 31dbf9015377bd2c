package com.selvevio.android.db;

import android.app.Activity;
import android.os.Bundle;

/**
 * Does nothing beyond the base Activity setup; no layout is set.
 */
public class DbTestingActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
