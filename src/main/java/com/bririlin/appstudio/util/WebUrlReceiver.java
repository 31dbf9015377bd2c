package com.bririlin.appstudio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bririlin.appstudio.activities.WebViewActivity;

/**
 * Opens the URL of a broadcast {@link #ACTION_INTENT} (help and privacy
 * pages...) in the app's web view.
 */
public class WebUrlReceiver extends BroadcastReceiver {

    public static final String ACTION_INTENT = "com.bririlin.appstudio.util.WebUrlReceiver.ACTION_INTENT";
    public static final String WEB_URL = "com.bririlin.appstudio.util.WebUrlReceiver.WEB_URL";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent webIntent = new Intent(context, WebViewActivity.class);
        webIntent.putExtra(WebViewActivity.WEB_URL, intent.getStringExtra(WEB_URL));
        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(webIntent);
    }
}
