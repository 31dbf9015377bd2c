package com.bririlin.appstudio.tracking;

import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.db.Content;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.Section;
import com.bririlin.appstudio.util.Log;

/**
 * Read-only lookups that turn a Page into parts of a tracking label. Each method opens the
 * readable database from AppStudioCore.
 */
public class AppStudioGAHelper {

	public static final String TAG = AppStudioGAHelper.class.getSimpleName();
	
	public AppStudioGAHelper(){
		
	}
	/**
	 * get Page section title
	 * @param dbPage
	 * @return section title of the page 
	 */
	public String getPageSection(Page dbPage) {
		// "na" is returned when the page has no section, the section has no title, or loading
		// fails.
		String title = "na";
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		try {
			// dbPage must not be null here. Unlike the other lookups, this one does not check it.
			dbPage.refreshIfLazy(db);

			Section section = dbPage.getSection();
			if (section != null) {
				section.refreshIfLazy(db);
				if (section.getTitle() != null) {
					title = section.getTitle();
				}
			}
		} catch (DatabaseException e) {
			Log.e(TAG, "getActionBarTitle " + e);
		}
		
		return title;
	}

	/**
	 * get Content type of the page -- Articles, advert or what ever else yet to be defined
	 * @param dbPage
	 * @return String content type name
	 */
	public String getContentType(Page dbPage) {
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		
		// Stays null when the page is null, has no first content, or loading fails.
		String action = null;
        try {
            
            if (dbPage != null) {
            dbPage.refreshIfLazy(db);
            Content firstContent = dbPage.getFirstContent(db);

            if (firstContent != null) {

                firstContent.refreshIfLazy(db);

                ContentType content = firstContent.getContentType();

                // Any type other than ADVERT, including a null type, is reported as "Article".
                if (ContentType.ADVERT == content) {
                    action = "Advert";
                } else {
                    action = "Article";
                }

            }
        }

        } catch (DatabaseException e) {
            Log.e(TAG, "fail to get content type" + e);
        }
		return action;
	}
	

	/**
	 * @param key The page identifier value
	 * @return The page associated with the passed in page identifier
	 */
	public Page getPage(String key) {
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		return Page.pageForIdentifier(db, key);
	}

	/**
	 * returns the identifier for the issue that is linked to this page
	 * 
     * @param page The page
	 * @return The identifier for the issue that is linked to this page
	 */
	public String getIssueIdByPage(Page page) {
		// Neither the page nor its issue is checked, so a null page or a page without an issue
		// throws NullPointerException to the caller.
		String id = page.getIssue().getIdentifier();
		return id;
	}

	/**
	 * Returns the article ID of the first article on that page
	 * 
	 * @param page
	 * @return the article ID of the first article on that page. we dont track
	 *         apart page ID which in many cases will be the same as article ID
	 *         anyway. But if it is different,for example in the case of
	 *         Inspiration The absence of article id should be ok. If needed we
	 *         can track the page id
	 */
	public String getArticleId(Page page) {
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		try {
			if (page != null) {
			Content content = page.getFirstContent(db);
			if (content != null) {
				content.refreshIfLazy(db);
				return content.getIdentifier();
			}}
			
		} catch (DatabaseException e) {
			Log.e(TAG, "getArticleId refresh error" + e);
		}
		// Null covers a null page, a page without content and a failed refresh.
		return null;

	}

	
}
