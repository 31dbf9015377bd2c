/*
 * Supplies the bookmark-specific tag data to the shared tag fragment: the user-defined bookmark
 * tags, the untagged bookmark count, the favourites count and each tag's bookmark total.
 */
package com.bririlin.appstudio.activities;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.db.UserTag;

import java.util.List;

public class TabletBookmarkTagsFragment extends TabletTagsFragment {
	
	protected List<UserTag> getAllUserDefinedTags(){
		return UserTag.getAllUserDefinedTags("bookmark");
	}
	
	protected int getNoCategoryNumber(){
		return UserBookmark.getBookmarkNumberWithoutTag(db);
	}
	
	protected int getFavoritesNumber(){
		// Gets the favourites tag by its localized name, creating it if needed; a null result
		// counts as 0 bookmarks.
		UserTag tag = UserTag.getOrCreateTag(db, getString(R.string.favourites_tag), "");
		int number = 0;
		if (tag != null) {
			number = tag.getBookmarkNumberUnderSameTag(db);
		}
		return number;

	}
	
	protected int getTagNumber(UserTag userTag){
		return userTag.getBookmarkNumberUnderSameTag(db);
	}

	public void setTagProperty()
	{
		tagCreatedView.setTagProperty("bookmark");
	}
}
