package com.bririlin.appstudio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;

/**
 * What a tap on a user bookmark leads to: download its issue, or open the
 * reader on its page.
 */
public class UserBookmarkHelper {
    public static final String TAG = "UserBookmarkHelper";

    public static void openPageViewActivity(Activity activity, String issueIdentifier) {
        AppStudioCore.getInstance().startPageViewActivity(activity, issueIdentifier);
    }

    /**
     * Makes the bookmarked page the one the reader opens the issue at.
     */
    public static void saveBookmarkAsLastViewedPageId(Issue issue, String bookmarkPageIdentifier) {
        issue.setLastViewedPageId(bookmarkPageIdentifier);
        try {
            issue.save(AppStudioCore.getInstance().getWritableDatabase());
        } catch (DatabaseException e) {
            Log.e(TAG, "saveBookmarkAsLastViewedPageId " + e);
        }
    }

    /**
     * @return a "change issue?" dialog without its positive button, or null
     *         if the activity is finishing
     */
    public static AlertDialog.Builder getChangeIssueConfirmDialog(Context context) {
        if (((Activity) context).isFinishing()) {
            return null;
        }
        return new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.change_issue)
                .setMessage(R.string.change_issue_message)
                .setNegativeButton(R.string.no_thanks, null);
    }

    public static void showDownloadConfirmDialog(final Context context, final Issue issue) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.issue_grid_download)
                .setMessage(R.string.download_issue_confirm_message)
                .setPositiveButton(R.string.issue_grid_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppStudioCore.getInstance().requestInstall(issue.identifier);
                        Toast.makeText(context, R.string.downloading, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
