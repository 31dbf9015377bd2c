/*
 * Holds one web view with a touch-blocking overlay on top, and dims that overlay according to how
 * much of the web view is horizontally on screen. setAppStudioWebView adds both children with the
 * same layout params, then after the first layout registers this page for scroll-change callbacks.
 * Attaching to and detaching from the window re-register and unregister it. Each scroll callback
 * reads the web view's window position, minus the border, to compute the visible fraction.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class TabletWebViewPage extends RelativeLayout implements AppStudioWebViewPage, ViewTreeObserver.OnScrollChangedListener {
    private static final String TAG = TabletWebViewPage.class.getSimpleName();
    
    private AppStudioWebView mWebView;
    private View mTransparencyOverlay;
    
    /**
     * Horizontal border width subtracted from the web view's window x, so the centered position
     * counts as fully visible.
     */
    private int mBorder;

    public TabletWebViewPage(Context context, int border) {
        super(context);
        mBorder = border;
    }

    public AppStudioWebView getWebView() {
        return mWebView;
    }
    
    @SuppressWarnings("deprecation")
	public void setAppStudioWebView(AppStudioWebView webView, View transparencyOverlay, ViewGroup.LayoutParams layoutParams) {
        mWebView = webView;
        mTransparencyOverlay = transparencyOverlay;
        
        // Returning true stops touches that land on the overlay from reaching the web view beneath
        // while the overlay is shown.
        mTransparencyOverlay.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true; // consume all touches on the overlay
            }
        });
        
        // The overlay is added second with the same params, so it draws above the web view and
        // covers exactly its area.
        addView(webView, layoutParams);
        addView(mTransparencyOverlay, layoutParams);
        
        ViewTreeObserver vto = webView.getViewTreeObserver();
        if (vto != null) {
            // The listener removes itself on the first layout, then registers the scroll listener.
            // Removing before adding keeps a single registration if onAttachedToWindow already
            // added one.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    ViewTreeObserver vto = webView.getViewTreeObserver();
                    // API 16 renamed the removal method; older releases only have
                    // removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= 16) {
                        vto.removeOnGlobalLayoutListener(this);
                    } else {
                        vto.removeGlobalOnLayoutListener(this);
                    }
                    vto.removeOnScrollChangedListener(TabletWebViewPage.this);
                    vto.addOnScrollChangedListener(TabletWebViewPage.this);

                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is skipped until a web view has been set, because onScrollChanged reads it.
        if (mWebView != null) {
            ViewTreeObserver vto = getViewTreeObserver();
            vto.removeOnScrollChangedListener(this);
            vto.addOnScrollChangedListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(this);
        super.onDetachedFromWindow();
    }

    // Determine the percentage of the web view that is displayed on screen
    // and adjust the darkening of the view based on a certain visible percentage.
    public void onScrollChanged() {
        // Example with a 1000-pixel web view and a 100-pixel border: window x -600 gives startX
        // -700, 300 visible and fraction 0.3, so the overlay shows at alpha 0.25. Window x 900
        // gives startX 800, 200 visible and alpha 0.35. Any fraction above 0.55 hides the overlay.
        int[] coordinates = new int[2];
        mWebView.getLocationInWindow(coordinates);
        float startX = coordinates[0] - mBorder;
        float endX = startX + mWebView.getWidth();

        float visibleWidth = mWebView.getWidth();
        float alpha = 0;
        if (startX < 0) {
            visibleWidth = visibleWidth + startX;
        } else if (endX > mWebView.getWidth()) {
            visibleWidth = mWebView.getWidth() - startX;
        }
        if(visibleWidth > 0){
            alpha = visibleWidth / mWebView.getWidth();
        }

        if (alpha > 0.55) {
            mTransparencyOverlay.setVisibility(View.GONE);
        } else {
            alpha = 0.55f - alpha;
            if (alpha > 0) {
                mTransparencyOverlay.setVisibility(View.VISIBLE);
                mTransparencyOverlay.setAlpha(alpha);
            } else {
                mTransparencyOverlay.setVisibility(View.GONE);
            }
        }
    }
}
