package com.bririlin.appstudio.util.download;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Log;

import org.json.JSONObject;

/**
 * This class is responsible for building the messages that are sent to track downloads.
 */
public class DownloadTrackingMessageBuilder {

    private static final String TAG = DownloadTrackingMessageBuilder.class.getName();

    /**
     * Creates a JSON formatted message to notify that a download has completed.
     *
     * @param context The context.
     * @param issue The downloaded issue.
     * @return The JSON message.
     */
    public static String createMessage(Context context, Issue issue) {
        // Returns null on any failure, so callers must check before sending.
        String json = null;
        try {
            JSONObject body = new JSONObject();
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            body.put("deviceId", androidId);

            String identifier = issue.getIdentifier().toString();
            // Drops the first nine characters of the identifier's string form. A shorter string
            // throws, and the catch below then makes the method return null.
            identifier = identifier.substring(9);

            body.put("issueId", identifier);
            body.put("completed", true);
            // completed and returnCode are fixed. The message only describes a finished download.
            body.put("returnCode", "200");
            body.put("platform", "android");
            // The SDK level is sent as a string, for example "19" rather than 19.
            body.put("osVersion", "" + Build.VERSION.SDK_INT);
            body.put("timestamp", System.currentTimeMillis());
            body.put("autoDownload", issue.isAutoDownload());

            json = body.toString();
        } catch (Throwable t) {
            Log.w(TAG, "Failed to create a download tracker message body", t);
        }
        return json;
    }
}
