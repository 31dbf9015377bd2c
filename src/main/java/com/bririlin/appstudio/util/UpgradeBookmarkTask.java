/*
 * Runs a one-time background conversion of the bookmark manager's existing bookmark list into user
 * bookmarks, with the state kept as an int in default shared preferences. doInBackground converts
 * only when the stored state is unset or not started and the device is not a smartphone.
 * onPostExecute marks it complete after every normal finish, including the cases where nothing was
 * converted. Cancelling resets the state to not started, so a later run tries again.
 */
package com.bririlin.appstudio.util;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.BookmarkManager;

public class UpgradeBookmarkTask extends AsyncTask<Void, Void, Void> {
    private static final String PREFERENCE = AppStudioCore.getIntentNamespace("BookmarkUpgraded");
    private static final int BOOKMARK_UPGRADE_NOT_STARTED = 0;
    private static final int BOOKMARK_UPGRADE_IN_PROGRESS = 1;
    private static final int BOOKMARK_UPGRADE_COMPLETE = 2;
    private static final int BOOKMARK_UPGRADE_UNDEFINED = -1;

    @Override
    protected Void doInBackground(final Void... params) {
        final int upgrade = getSharedPreferences().getInt(PREFERENCE, BOOKMARK_UPGRADE_UNDEFINED);

        if (upgrade == BOOKMARK_UPGRADE_UNDEFINED || upgrade == BOOKMARK_UPGRADE_NOT_STARTED) {
            if (!AppStudioCore.getInstance().isSmartPhone()) {
                BookmarkManager bookmarkManager = AppStudioCore.getInstance().getBookmarkManager();
                // An empty list skips the conversion, but the state is still marked complete
                // afterwards.
                if (!bookmarkManager.getBookmarkList().isEmpty()) {
                    bookmarkManager.convertBookmarkDataToUserBookmark();
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putInt(PREFERENCE, BOOKMARK_UPGRADE_COMPLETE);
        // commit writes synchronously, and onPostExecute runs on the main thread.
        editor.commit();
    }

    @Override
    protected void onCancelled(final Void result) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putInt(PREFERENCE, BOOKMARK_UPGRADE_NOT_STARTED);
        editor.commit();
    }

    private SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(AppStudioCore.getAppContext());
    }

}
