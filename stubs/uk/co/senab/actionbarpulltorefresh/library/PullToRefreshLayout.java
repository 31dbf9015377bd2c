/* Replacement for ActionBar-PullToRefresh's uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout,
 * which no registry reachable here serves. A small working version written from BaseFeaturedManagerActivity
 * and the featured_page layout: a FrameLayout around the list; a downward drag, longer than PULL_DISTANCE_DIP,
 * while nothing inside can scroll further up (the list is at its top), starts a refresh through the
 * attacher. */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout {

    private static final int PULL_DISTANCE_DIP = 48;

    private PullToRefreshAttacher mAttacher;
    private PullToRefreshAttacher.OnRefreshListener mListener;
    private float mPullStartY;
    private boolean mPulled;

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Makes this layout refreshable: a pull calls the listener through the attacher.
     */
    public void setPullToRefreshAttacher(PullToRefreshAttacher attacher, PullToRefreshAttacher.OnRefreshListener listener) {
        mAttacher = attacher;
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Watched here rather than in onInterceptTouchEvent: a scrolling list stops its parents intercepting.
        if (mAttacher != null) {
            switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPullStartY = ev.getY();
                mPulled = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (canScrollUp(this)) {
                    // the pull counts from where the list reached its top
                    mPullStartY = ev.getY();
                } else if (!mPulled && ev.getY() - mPullStartY > PULL_DISTANCE_DIP * getResources().getDisplayMetrics().density) {
                    mPulled = true;
                    mAttacher.onPulled(this, mListener);
                }
                break;
            default:
                break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private static boolean canScrollUp(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            if (child.canScrollVertically(-1)
                    || (child instanceof ViewGroup && canScrollUp((ViewGroup) child))) {
                return true;
            }
        }
        return false;
    }
}
