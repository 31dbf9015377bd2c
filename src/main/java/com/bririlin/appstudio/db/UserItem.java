package com.bririlin.appstudio.db;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

/**
 * The columns shared by the things a user keeps on a page of an issue
 * (bookmarks and notes). The issue key has no cascade: Issue removes these
 * rows itself when it is deleted.
 */
public abstract class UserItem extends ActiveRecord {

	/** The title the user gave the item. */
	@DbColumn
	public String name;

	/** The identifier of the page the item belongs to. */
	@DbColumn
	public String pageIdentifier;

	@DbColumn
	public Issue issue;
}
