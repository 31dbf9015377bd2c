/*
 * Stores one Atom feed entry as a database record: its identifier, text, author, links and three
 * dates are columns, set one by one through the setters, and only the identifier has a getter. The
 * entry has no field for its feed or its categories; OrderedFeedEntry and OrderedCategoryEntry
 * records point at it instead and give its place in the feed and each category's place in it.
 */
package com.selvevio.android.atom.db;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

import java.util.Date;

public class AtomEntry extends ActiveRecord {
	@DbColumn public String identifier;
	@DbColumn public String title;
	@DbColumn public String summary;
	@DbColumn public String content;
	@DbColumn public String dcCreator;
	@DbColumn public String alternateUrl;
	@DbColumn public String thumbnailUrl;
	@DbColumn public Date dcDate;
	@DbColumn public Date published;
	@DbColumn public Date updated;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setDcCreator(String dcCreator) {
		this.dcCreator = dcCreator;
	}

	public void setAlternateUrl(String alternateUrl) {
		this.alternateUrl = alternateUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public void setDcDate(Date dcDate) {
		this.dcDate = dcDate;
	}

	public void setPublished(Date published) {
		this.published = published;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}
}
