/*
 * A settings entry that broadcasts its URL to WebUrlReceiver's action when clicked. The
 * constructor registers the entry as its own click listener.
 */
package com.bririlin.appstudio.util;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

public class BroadcastPreference extends Preference implements Preference.OnPreferenceClickListener {

    private String mUrl;

    public BroadcastPreference(Context context, String url) {
        super(context);
        mUrl = url;
        setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(WebUrlReceiver.ACTION_INTENT);
        intent.putExtra(WebUrlReceiver.WEB_URL, mUrl);
        getContext().sendBroadcast(intent);
        // Returning true marks the click as handled.
        return true;
    }
}
