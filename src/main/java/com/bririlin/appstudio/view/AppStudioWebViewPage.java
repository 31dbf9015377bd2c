package com.bririlin.appstudio.view;

/**
 * A page of the page view pager: the web view itself or a view holding it.
 */
public interface AppStudioWebViewPage {
	public AppStudioWebView getWebView();
}
