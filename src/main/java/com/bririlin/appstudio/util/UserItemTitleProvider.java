package com.bririlin.appstudio.util;

import com.bririlin.appstudio.db.Page;

/**
 * Gives the default title of a bookmark or note made on a page.
 */
public interface UserItemTitleProvider {

    public String getUserItemTitle(Page page);
}
