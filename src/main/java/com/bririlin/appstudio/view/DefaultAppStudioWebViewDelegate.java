/*
 * No-op implementation of the web view delegate: every callback has an empty body, and
 * getArticleId and getIssue return null, so a subclass can override only the callbacks it needs.
 */
package com.bririlin.appstudio.view;

import com.bririlin.appstudio.db.Issue;

public class DefaultAppStudioWebViewDelegate implements AppStudioWebView.AppStudioWebViewDelegate {

	@Override
	public void receivedJavascriptNotification(String message) {

	}

	@Override
	public void handleShoppingList(String mode) {

	}

	@Override
	public void imageSlideShow(String images) {

	}

	@Override
	public void backToStorePage() {

	}

	@Override
	public void html5ReplacementVideo(String html5ReplacementDiv) {

	}

	@Override
	public void navigateTo(String item) {

	}
	
	@Override
	public void setHardwareAccelerationState(boolean state){
		
	}

	@Override
	public void handleTags(String tag) {

	}

	@Override
	public void geoLocation(AppStudioWebView webView, String item) {

	}

	@Override
	public void openImage(AppStudioWebView webView, String imagePath) {

	}

	@Override
	public void audio(AppStudioWebView webView, String audioPath) {

	}

	@Override
	public void pauseAudio(AppStudioWebView webView) {

	}

	@Override
	public void inlineAudio(String soundSource) {

	}

	@Override
	public void localResource(AppStudioWebView webView, String item) {

	}

	@Override
	public void hyperlink(AppStudioWebView webView, String url) {

	}

	@Override
	public void handleWebLink(String url) {

	}

	@Override
	public void handleMailTo(String url) {

	}

	@Override
	public String getArticleId() {
		// Callers get null, meaning no article is known.
		return null;
	}

	@Override
	public void nextPage() {
	}

	@Override
	public void previousPage() {
	}

	@Override
	public Issue getIssue() {
		// Callers get null, meaning no issue is attached.
		return null;
	}

	@Override
	public void handInlineVideo(String url) {
	}

	@Override
	public void takeScreenShot() {		
	}
}
