package com.bririlin.appstudio.db;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

/** Links a Content to one of its Tags. The row goes when either side is deleted. */
public class ContentTags extends ActiveRecord {

	@DbColumn(cascadeDelete = true)
	public Content content;

	@DbColumn(cascadeDelete = true)
	public Tag tag;

	public void setContent(Content content) {
		this.content = content;
	}

	public void setTag(Tag tag) {
		this.tag = tag;
	}
}
