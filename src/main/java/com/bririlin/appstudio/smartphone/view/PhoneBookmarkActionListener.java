/*
 * Receives the bookmark pop-up's two choices: toggle this page's bookmark, or list bookmarks.
 */
package com.bririlin.appstudio.smartphone.view;

public interface PhoneBookmarkActionListener {

	public void addOrRemoveBookmark();
	
	public void showBookmarks();
	
}
