/*
 * Decides once per page whether its web view should use hardware acceleration and stores the
 * answer in the PageProperties table. If a row exists, every callback is told its value straight
 * away. If not, a test web view loads the page and reports a state through its delegate; that
 * state is then saved as a new row and passed to every callback. In that second case the callbacks
 * run whenever the delegate is called, not before the method returns.
 */
package com.bririlin.appstudio.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.view.AppStudioWebView;
import com.bririlin.appstudio.view.DefaultAppStudioWebViewDelegate;
import com.bririlin.appstudio.view.PhoneViewPageFactory;

public class PageProperties extends ActiveRecord {
    private static final String TAG = PageProperties.class.getSimpleName();

    @DbColumn(cascadeDelete = true)
    public Page page;
    @DbColumn
    public Boolean accelerated;

    /**
     * Loads the issue for the identifier and checks only its first page.
     */
    public static void shouldAccelerateIssue(final Context context, final SQLiteDatabase db,
            String issueIdentifier, final AccelerationCallback... callbacks) {
        Issue issue = Issue.issueForIdentifier(db, issueIdentifier, true);
                        
        // Retrieve page from issue.
        Page firstPage = issue.getFirstPage(db);
        
        shouldAcceleratePage(context, db, firstPage, callbacks);
    }
    
    
    public static void shouldAcceleratePage(final Context context, final SQLiteDatabase db,
            final Page page, final AccelerationCallback... callbacks) {

        String query;
        Cursor cursor = null;
        
        try {
            // A row here means the decision was made earlier, so no test view is built.
            query = "SELECT * FROM PageProperties WHERE page=? LIMIT 1";
            cursor = db.rawQuery(query, new String[] { page._id.toString() });
            if (cursor.moveToFirst()) {
                PageProperties pageProperties = new PageProperties();
                pageProperties.populateFromCursor(db, cursor);
                for (AccelerationCallback callback : callbacks) {
                    callback.notifyAcceleration(pageProperties.accelerated);
                }
            } else {
                // The callback saves a new row so the next lookup for this page takes the stored
                // branch; it writes through the app's writable database rather than db. A failed
                // save is logged, and the callbacks are still notified.
                determinePageAcceleration(context, db, page, new AccelerationCallback() {
                    @Override
                    public void notifyAcceleration(boolean shouldAccelerate) {
                        SQLiteDatabase writeableDb = AppStudioCore.getInstance().getWritableDatabase();
                        PageProperties pageProperties = new PageProperties();
                        pageProperties.page = page;
                        pageProperties.accelerated = shouldAccelerate;
                        
                        try {
                            pageProperties.save(writeableDb);
                        } catch (Throwable t) {
                            Log.w(TAG, "Failed to save page property", t);
                        }
                        
                        for (AccelerationCallback callback : callbacks) {
                            callback.notifyAcceleration(shouldAccelerate);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to get supported orientation " + e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
       
    }

    public static interface AccelerationCallback {
        public void notifyAcceleration(boolean shouldAccelerate);
    }

    /**
     * The callback fires from the delegate's setHardwareAccelerationState, not from this method.
     * If loading the page throws, the error is logged and the callback is never called.
     */
    public static void determinePageAcceleration(final Context context, final SQLiteDatabase db,
            final Page page, final AccelerationCallback callback) {
        final AppStudioWebView testView = new AppStudioWebView(context, true);
        PhoneViewPageFactory.configureWebView(testView, new DefaultAppStudioWebViewDelegate() {
            @Override
            public void setHardwareAccelerationState(boolean hardwareAccelerationState) {
                callback.notifyAcceleration(hardwareAccelerationState);
            }
        });
        try {
            testView.loadPage(page, page.getIssue(), db);

            // Bound to the main looper so work posted through it runs on the UI thread whatever
            // thread calls this.
            Handler uiThreadHandler = new Handler(Looper.getMainLooper());

            testView.determineHardwareAccelerationState(uiThreadHandler);
 
        } catch (Throwable t) {
            Log.w(TAG, "Failed to load test page.", t);
        }
    }
    
}
