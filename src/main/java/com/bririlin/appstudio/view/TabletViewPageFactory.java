/*
 * Builds tablet pages for the view pager, each a fixed-width web view centered on screen with
 * neighbors partly visible at the sides. initializeFactory derives the content width from
 * orientation and density, the side border from the leftover display width, and the fractional
 * page width. instantiateWebViewPage and configureViewPager then use these values, and the
 * inflater set in initializeFactory, so it has to run before them.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;

public class TabletViewPageFactory extends PhoneViewPageFactory {
    private LayoutInflater mInflater;
    private int mWidth;
    private int mBorderWidth;
    
    @SuppressWarnings({"UnusedDeclaration"})
    public TabletViewPageFactory(AppStudioViewPager viewPager, PageOrientation orientation) {
        super(viewPager, orientation);
    }
    
    @SuppressWarnings({"deprecation"})
    @Override
    public AppStudioWebViewPage instantiateWebViewPage(Context context, ViewGroup container, String pageId, AppStudioViewPager viewPager, int position, int count) {
        AppStudioWebView webView = new AppStudioWebView(context);
        // The web view is mWidth wide; the left margin offsets it by one border so it sits
        // centered, and the last of several pages also gets a right margin.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mWidth, RelativeLayout.LayoutParams.FILL_PARENT);
        if (count == 1) {
            layoutParams.leftMargin = mBorderWidth;
        } else if (position == count - 1) {
            layoutParams.rightMargin = mBorderWidth;
            layoutParams.leftMargin = mBorderWidth;
        } else {
            layoutParams.leftMargin = mBorderWidth;
        }
        configureWebView(webView, viewPager);
        TabletWebViewPage webViewPage = new TabletWebViewPage(context, mBorderWidth);
        // The overlay is inflated with the page as parent for its layout params but is not
        // attached; setAppStudioWebView adds it over the web view.
        View mTransparencyOverlay = mInflater.inflate(R.layout.transparency_overlay, webViewPage, false);
        webViewPage.setTag(pageId);
        webViewPage.setAppStudioWebView(webView, mTransparencyOverlay, layoutParams);
        ViewGroup.LayoutParams pageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        container.addView(webViewPage, pageParams);
        return webViewPage;
    }

    @Override
    protected void initializeFactory(Context context) {
        super.initializeFactory(context);
        mInflater = LayoutInflater.from(context);

        final DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // Content width is 768 or 1024 density-independent pixels, rounded up. For example,
        // density 2 in portrait gives 1536; on a 2048-pixel display the border is (2048 - 1536) /
        // 2 = 256, and the page width fraction is (1536 + 256) / 2048 = 0.875.
        float mDensity = metrics.density;
        if (mOrientation == PageOrientation.PORTRAIT) {
            mWidth = (int) Math.ceil(768.0f * mDensity);
        } else {
            mWidth = (int) Math.ceil(1024.0f * mDensity);
        }
        mBorderWidth = (mDisplayWidth - mWidth) / 2;
        mPageWidth = (mWidth + mBorderWidth) / (float) mDisplayWidth;
    }
    
    // Make last view always fill screen
    @Override
    public float getPageWidth(int position, int count) {
        // With more than one page, the last one claims the full screen width so no blank gap
        // follows it; a single page uses the superclass width.
        if (count != 1) {
            if (position == count - 1) return 1.0f;
        }
        return super.getPageWidth(position, count);
    }
    
    @Override
    protected void configureViewPager(AppStudioViewPager viewPager) {
        super.configureViewPager(viewPager);
        // The negative margin of one border width pulls adjacent pages closer, so neighboring
        // pages overlap by that amount.
        viewPager.setPageMargin(0 - mBorderWidth);
    }

}
