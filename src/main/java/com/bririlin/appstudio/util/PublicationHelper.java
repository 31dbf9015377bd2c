/*
 * Reads publications (ApplicationConfig rows) and their issues from the app's SQLite database and
 * turns them into FeaturedItem or Issue lists, purchase checks and a reset of entitled issues.
 * Each query method opens a raw cursor, fills model objects through populateFromCursor, logs any
 * Throwable and closes the cursor in finally, so callers get an empty or partial list, null or
 * false instead of an exception. getFeaturedItems chains getApplicationConfigs and
 * lastPublishedForPublication to pair each publication with its newest issue. removeEntitledIssues
 * writes to the database, sends an event and then starts one background deletion task per affected
 * issue.
 */
package com.bririlin.appstudio.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.issues.DeleteIssueTask;
import com.bririlin.appstudio.view.FeaturedItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class PublicationHelper {
    private static final String TAG = PublicationHelper.class.getSimpleName();

    /**
     * 公刊列表
     * 查询ApplicationConfig绑定的Issue
     */
    public static List<FeaturedItem> getFeaturedItems() {
        List<FeaturedItem> items = new ArrayList<>();
        // sqlite数据库信息
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        // 获取ApplicationConfig(公刊)基础信息
        List<ApplicationConfig> configs = getApplicationConfigs(db);
        // 封装到FeaturedItem
        for (ApplicationConfig config : configs) {
            // A publication with no issues yields null and is left out, so the returned list can
            // be shorter than the config list.
            Issue issue = lastPublishedForPublication(db, config);
            if (issue == null) {
                continue;
            }
            FeaturedItem item = new FeaturedItem(issue, config);
            items.add(item);
        }
        return items;
    }

    /**
     * 获取issue列表页面
     *
     * @param config        ApplicationConfig
     * @param downloadedOnly 是否只下载了的
     */
    public static List<FeaturedItem> getPublicationItems(ApplicationConfig config, boolean downloadedOnly) {
        List<FeaturedItem> items = new ArrayList<>();
        // A null config returns the empty list without opening the database.
        if (config == null) {
            return items;
        }
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Cursor c = null;
        // Get all the issues sorted by publish date
        try {
            String orderBy = "publishedDate DESC";
            // With downloadedOnly, issues whose downloadedDate is NULL are filtered out in SQL.
            // The config id is bound as a string, so a config with _id 7 binds "7".
            String sql = downloadedOnly ? "SELECT * FROM Issue WHERE downloadedDate IS NOT NULL AND config=? ORDER BY " + orderBy : "SELECT * FROM Issue WHERE config=? ORDER BY " + orderBy;
            c = db.rawQuery(sql, new String[]{"" + config._id});
            while (c.moveToNext()) {
                Issue issue = new Issue();
                issue.populateFromCursor(db, c);
                // Deleted issues are dropped here in Java, not in the query.
                // lastPublishedForPublication makes no isDeleted check.
                if (issue.isDeleted()) {
                    continue;
                }
                FeaturedItem item = new FeaturedItem(issue, config);
                items.add(item);
            }
        } catch (Throwable t) {
            // A failure part-way through is only logged, and the items already added are still
            // returned.
            Log.w(TAG, "Failed to query issues", t);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return items;
    }

    /**
     * 获取第一条期刊
     */
    public static Issue lastPublishedForPublication(SQLiteDatabase db, ApplicationConfig config) {
        Cursor c = null;
        Issue issue = null;
        // Find the last issue for this config sorted by publish date
        try {
            String orderBy = "publishedDate DESC";
            // Descending publishedDate with LIMIT 1 picks the newest issue. A null config throws
            // inside the try, is logged, and the method returns null.
            String sql = "SELECT * FROM Issue WHERE config=? ORDER BY " + orderBy + " LIMIT 1";
            c = db.rawQuery(sql, new String[]{"" + config._id});
            // With no rows the method returns null, and the finally block still closes the cursor.
            if (!c.moveToFirst()) {
                return null;
            }
            issue = new Issue();
            // If populating throws, the catch only logs it and this partly filled Issue is
            // returned, not null.
            issue.populateFromCursor(db, c);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to query issues", t);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return issue;
    }

    /**
     * 获取ApplicationConfig公刊采编软件基础信息
     */
    public static List<ApplicationConfig> getApplicationConfigs(SQLiteDatabase db) {
        // The query has no ORDER BY, so configs come back in whatever order SQLite returns them.
        // On failure, the rows read so far are returned.
        ArrayList<ApplicationConfig> configs = new ArrayList<>();
        Cursor c = null;
        try {
            String sql = "SELECT * FROM ApplicationConfig";
            c = db.rawQuery(sql, null);
            while (c.moveToNext()) {
                ApplicationConfig config = new ApplicationConfig();
                config.populateFromCursor(db, c);
                configs.add(config);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to query configs", t);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return configs;
    }

    /**
     * 获取purchaseId非空的Issue
     */
    public static List<Issue> getPurchasableItemsFromPublication(ApplicationConfig config) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Cursor c = null;
        List<Issue> purchasableIssues = new ArrayList<>();  // 该公刊的收费期刊
        try {
            // An issue counts as purchasable when purchaseId holds anything besides spaces. NULL,
            // '' and '   ' are all excluded.
            String sql =
                    "SELECT * FROM Issue WHERE config=? AND purchaseId IS NOT NULL AND TRIM(purchaseId) <> '' ";
            // A null config throws here, is caught and logged, and the empty list is returned.
            c = db.rawQuery(sql, new String[]{"" + config._id});
            while (c.moveToNext()) {
                Issue issue = new Issue();
                issue.populateFromCursor(db, c);
                purchasableIssues.add(issue);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to check if the publication is free", t);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return purchasableIssues;
    }

    /**
     *
     * @return true 收费公刊， false 免费公刊
     *
     * PurchaseId为空或者null,期刊为免费期刊
     */
    public static boolean isPublicationPurchasable(ApplicationConfig config) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Cursor c = null;
        // Starts as false, so a failed query reports the publication as free.
        boolean result = false;  // 该公刊是否收费
        try {
            String sql =
                    "SELECT * FROM Issue WHERE config=? AND purchaseId IS NOT NULL AND TRIM(purchaseId) <> '' ";
            c = db.rawQuery(sql, new String[]{"" + config._id});
            // Only the row count is used and the rows are never read. The filter is the same as in
            // getPurchasableItemsFromPublication.
            if (c.getCount() > 0) {
                result = true;
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to check if the publication is free", t);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Clears purchaseDate and downloadedDate on every issue bought with the given method. It then
     * sends AUTHORISE_ISSUES_END and starts a DeleteIssueTask for each of those issues that also
     * removes its bookmarks and notes.
     */
    public static void removeEntitledIssues(PurchaseMethods purchaseMethod) {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();

        Cursor c = null;
        try {
            ContentValues cv = new ContentValues();
            cv.putNull("purchaseDate");
            cv.putNull("downloadedDate");
            // The update runs before the select. The select filters only on purchaseMethod, so it
            // still finds the same rows after their dates are cleared.
            db.update("Issue", cv, "purchaseMethod=?",
                    new String[]{"" + purchaseMethod.getCode()});
            // Sent as soon as the update finishes, before any deletion task has started.
            AppStudioCore.getEventCentre().send("AUTHORISE_ISSUES_END", null);

            // Remove the bookmarks and notes of the affected issues
            String sql =
                    "SELECT * FROM Issue WHERE purchaseMethod=? ";
            c = db.rawQuery(sql, new String[]{"" + purchaseMethod.getCode()});
            while (c.moveToNext()) {
                Issue issue = new Issue();
                issue.populateFromCursor(db, c);
                DeleteIssueTask task = new DeleteIssueTask(false) {

                    @Override
                    protected Boolean doInBackground(Issue... issues) {
                        // Each task is executed with exactly one issue, so index 0 is the only
                        // element.
                        Issue oissue = issues[0];
                        // db is captured from the enclosing method. Bookmarks and notes are
                        // removed before the superclass's own doInBackground runs.
                        oissue.deleteUserBookmarks(db);
                        oissue.deleteUserNotes(db);
                        return super.doInBackground(issues);
                    }
                };
                // Each issue gets its own new single-thread executor, so deletions for different
                // issues can run at the same time.
                task.executeOnExecutor(Executors.newSingleThreadExecutor(), issue);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to remove issues", t);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }
}
