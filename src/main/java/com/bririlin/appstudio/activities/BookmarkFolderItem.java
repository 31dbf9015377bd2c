/*
 * A bookmark folder entry whose label is its folder path and whose image is always the fixed
 * folder drawable. Its children come from a new BookmarkManager on each call.
 */
package com.bririlin.appstudio.activities;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.BookMarks;
import com.bririlin.appstudio.db.Page;

import java.util.List;

/**
 * a class representing a bookmark folder item.
 */
public class BookmarkFolderItem implements BookmarkItemInterface {

    /**
     * Selection flag, false at creation and changed only through setSelected.
     */
    private boolean isSelected = false;
    private String folderPath;

    public BookmarkFolderItem(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getLabel() {
        return this.folderPath;
    }

    /**
     * Decodes a new bitmap from resources on every call; nothing is cached.
     */
    public Bitmap getImage() {
        AppStudioCore appStudioCore = AppStudioCore.getInstance();
        Resources resources = appStudioCore.getResources();
        
 		return BitmapFactory.decodeResource(resources, R.drawable.bookmark_folder_portrait);
    }

    /**
     * Queries the folder's contents again on each call using the stored path.
     */
    public List<BookmarkItemInterface> getSubBookmarks() {
        BookmarkManager bookmarkManager = new BookmarkManager();
        return bookmarkManager.getBookmarksWithinOneFolder(this.folderPath);
    }
    
    public boolean isFolder() {
        return true;
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

	/**
	 * A folder has no page or bookmark record, so getPage and getBookmarks return null.
	 */
	public Page getPage() {
		return null;
	}

	public BookMarks getBookmarks() {
		return null;
	}
}
