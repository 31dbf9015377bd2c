/*
 * Builds full-width web view pages for a view pager. The constructor stores the orientation, reads
 * the default display's width and then runs the configureViewPager hook. Each
 * instantiateWebViewPage call creates one web view that is as wide as the display and full height,
 * applies the shared settings and adds it to the container. The static configureWebView holds
 * those settings so they can be applied to any AppStudioWebView.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;

public class PhoneViewPageFactory {
	protected int mDisplayWidth;

	protected PageOrientation mOrientation;
	protected float mPageWidth = 1f;

	public PhoneViewPageFactory(AppStudioViewPager viewPager, PageOrientation orientation) {
		// The orientation is stored before the hooks run, so an override of initializeFactory or
		// configureViewPager can read it; mDisplayWidth is already set by the time
		// configureViewPager runs.
		mOrientation = orientation;
		this.initializeFactory(viewPager.getContext());
		this.configureViewPager(viewPager);
	}

	protected void initializeFactory(Context context) {
		final WindowManager wm = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE));
        final Display d = wm.getDefaultDisplay();
        final Point size = new Point();
        d.getSize(size);
        mDisplayWidth = size.x;
	}
	/**
	 * This hook is empty here; subclasses can adjust the pager in it once the display width is
	 * known.
	 */
	protected void configureViewPager(AppStudioViewPager viewPager) {
	}

	public AppStudioWebViewPage instantiateWebViewPage(Context context, ViewGroup container, String pageId, AppStudioViewPager pager, int position, int length) {
		final AppStudioWebView webView = new AppStudioWebView(context);
		webView.setTag(pageId);

			final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mDisplayWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			webView.setLayoutParams(layoutParams);

		// The pager acts as the web view's delegate.
		configureWebView(webView, pager);

		container.addView(webView);

		return webView;
	}

	/**
	 * Position and length are ignored, so every page reports mPageWidth, which is 1 unless a
	 * subclass changes it.
	 */
	public float getPageWidth(int position, int length) {
		return mPageWidth;
	}

		public static void configureWebView(final AppStudioWebView webview, AppStudioWebView.AppStudioWebViewDelegate delegate) {
		webview.setDelegate(delegate);
		webview.setFocusable(true);
		webview.setFocusableInTouchMode(true);
		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);
		final WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// Pinch zoom is enabled only when the core reports a smartphone, and the on-screen zoom
		// buttons stay hidden in both cases.
		final boolean shouldEnableZoom = AppStudioCore.getInstance().isSmartPhone();
		webSettings.setBuiltInZoomControls(shouldEnableZoom);
		webSettings.setSupportZoom(shouldEnableZoom);
		// Hide the on-screen zoom controls
		webSettings.setDisplayZoomControls(false);

		webSettings.setAllowFileAccess(true);
		webSettings.setLoadWithOverviewMode(true);
	}
}
