/* Replacement for ActionBar-PullToRefresh's uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher,
 * which no registry reachable here serves. A small working version written from BaseFeaturedManagerActivity:
 * one attacher per activity keeps the refreshing state; a pull on a PullToRefreshLayout starts a refresh
 * (the listener's onRefreshStarted) unless one is running, and setRefreshComplete ends it. No header bar. */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public class PullToRefreshAttacher {

    /**
     * Told when the user has pulled a refreshable view to refresh it.
     */
    public interface OnRefreshListener {
        void onRefreshStarted(View view);
    }

    private static final Map<Activity, PullToRefreshAttacher> sAttachers = new WeakHashMap<Activity, PullToRefreshAttacher>();

    private boolean mRefreshing;

    private PullToRefreshAttacher() {
    }

    /**
     * @return the activity's attacher, made on the first call.
     */
    public static PullToRefreshAttacher get(Activity activity) {
        PullToRefreshAttacher attacher = sAttachers.get(activity);
        if (attacher == null) {
            attacher = new PullToRefreshAttacher();
            sAttachers.put(activity, attacher);
        }
        return attacher;
    }

    /**
     * Ends the running refresh, so that the next pull starts another.
     */
    public void setRefreshComplete() {
        mRefreshing = false;
    }

    void onPulled(View view, OnRefreshListener listener) {
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        if (listener != null) {
            listener.onRefreshStarted(view);
        }
    }
}
