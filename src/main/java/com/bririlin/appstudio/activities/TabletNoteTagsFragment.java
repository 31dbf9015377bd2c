/*
 * Note counterpart of the bookmark tag fragment: it fills the shared tag list with the note tags,
 * the untagged note count, the favourites note count and each tag's note total.
 */
package com.bririlin.appstudio.activities;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.db.UserTag;

import java.util.List;

public class TabletNoteTagsFragment extends TabletTagsFragment {
	
    protected List<UserTag> getAllUserDefinedTags(){
		return UserTag.getAllUserDefinedTags("note");
	}
	
	protected int getNoCategoryNumber(){
		return UserNote.getNoteNumberWithoutTag(db);
	}
	
	protected int getFavoritesNumber(){
		// Gets or creates the favourites tag by its localized name; a null result counts as 0
		// notes.
		UserTag tag = UserTag.getOrCreateTag(db, getString(R.string.favourites_tag), "");
		int number = 0;
		if (tag != null) {
			number = tag.getNoteNumberUnderSameTag(db);
		}
		return number;

	}
	
	protected int getTagNumber(UserTag userTag){
		return userTag.getNoteNumberUnderSameTag(db);
	}

	public void setTagProperty()
	{
		tagCreatedView.setTagProperty("note");
	}
}
