/*
 * Supplies a page's user-item title by asking the page for its first content title, read through
 * the shared core's readable database.
 */
package com.bririlin.appstudio.util;

import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Page;

public class AppStudioUserItemTitleProvider implements UserItemTitleProvider {

    @Override
    public String getUserItemTitle(Page page) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        return page.getFirstContentTitle(db);
    }
}
