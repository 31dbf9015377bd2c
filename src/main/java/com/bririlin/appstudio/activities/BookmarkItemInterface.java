package com.bririlin.appstudio.activities;

import android.graphics.Bitmap;

import com.bririlin.appstudio.db.BookMarks;
import com.bririlin.appstudio.db.Page;

import java.util.List;

/**
 * An entry of the phone bookmark list: either a bookmark of a page or a
 * folder holding bookmarks.
 */
public interface BookmarkItemInterface {

    public String getLabel();

    public Bitmap getImage();

    /**
     * @return the bookmarks within a folder, an empty list for a bookmark
     */
    public List<BookmarkItemInterface> getSubBookmarks();

    public boolean isFolder();

    public boolean isSelected();

    public void setSelected(boolean isSelected);

    /**
     * @return the bookmarked page, null for a folder
     */
    public Page getPage();

    /**
     * @return the bookmark record, null for a folder
     */
    public BookMarks getBookmarks();
}
