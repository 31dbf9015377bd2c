package com.bririlin.appstudio.db;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

/** A tag that an issue's content declares; ContentTags links it to the content. */
public class Tag extends ActiveRecord {

	@DbColumn
	public String title;

	public void setTitle(String title) {
		this.title = title;
	}
}
